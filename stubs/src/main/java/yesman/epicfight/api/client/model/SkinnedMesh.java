// Stand-in for Epic Fight's yesman.epicfight.api.client.model.SkinnedMesh (host class; not the real source).
package yesman.epicfight.api.client.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.joml.Vector3f;
import org.joml.Vector4f;

import yesman.epicfight.api.utils.math.OpenMatrix4f;

/**
 * A mesh skinned to an armature: positions, normals, per-vertex joint weights, and named parts.
 * Vertex positions and normals are blended by the joint matrices; drawing itself is not rebuilt.
 */
public class SkinnedMesh {
    /** A named group of the mesh's faces that can be hidden. */
    public static class SkinnedMeshPart {
        private boolean hidden;
        private OpenMatrix4f vanillaPartTransform;

        public boolean isHidden() { return hidden; }

        public void setHidden(boolean hidden) { this.hidden = hidden; }

        /** The transform of the vanilla model part this part follows (null when it follows none). */
        public OpenMatrix4f getVanillaPartTransform() { return vanillaPartTransform; }
    }

    protected final float[] positions, normals, weights;
    protected final int[] affectingJointCounts;
    protected final int[][] affectingWeightIndices, affectingJointIndices;
    protected final Map<String, SkinnedMeshPart> parts = new LinkedHashMap<>();

    public SkinnedMesh() {
        this(new float[0], new float[0], new float[0], new int[0], new int[0][], new int[0][]);
    }

    public SkinnedMesh(float[] positions, float[] normals, float[] weights, int[] counts, int[][] weightIndices, int[][] jointIndices) {
        this.positions = positions;
        this.normals = normals;
        this.weights = weights;
        this.affectingJointCounts = counts;
        this.affectingWeightIndices = weightIndices;
        this.affectingJointIndices = jointIndices;
    }

    public float[] positions() { return positions; }

    public float[] normals() { return normals; }

    public float[] weights() { return weights; }

    public int[] affectingJointCounts() { return affectingJointCounts; }

    public int[][] affectingWeightIndices() { return affectingWeightIndices; }

    public int[][] affectingJointIndices() { return affectingJointIndices; }

    public Set<Map.Entry<String, SkinnedMeshPart>> getPartEntry() { return parts.entrySet(); }

    /** The vertex's position blended by its joints' matrices. */
    public void getVertexPosition(int index, Vector4f dest, OpenMatrix4f[] poses) {
        Vector4f p = new Vector4f(positions[index * 3], positions[index * 3 + 1], positions[index * 3 + 2], 1.0F);
        dest.set(0, 0, 0, 0);
        for (int i = 0; i < affectingJointCounts[index]; i++) {
            float w = weights[affectingWeightIndices[index][i]];
            Vector4f t = poses[affectingJointIndices[index][i]].toJoml().transform(new Vector4f(p));
            dest.add(t.mul(w));
        }
    }

    /** The normal blended by the vertex's joints' rotations. */
    public void getVertexNormal(int index, int normal, Vector3f dest, OpenMatrix4f[] poses) {
        Vector3f n = new Vector3f(normals[normal * 3], normals[normal * 3 + 1], normals[normal * 3 + 2]);
        dest.set(0, 0, 0);
        for (int i = 0; i < affectingJointCounts[index]; i++) {
            float w = weights[affectingWeightIndices[index][i]];
            dest.add(poses[affectingJointIndices[index][i]].removeTranslation().toJoml().transformDirection(new Vector3f(n)).mul(w));
        }
    }

    /** Draws the posed mesh (the stand-in draws nothing). */
    public void drawPosed(com.mojang.blaze3d.vertex.PoseStack poseStack, com.mojang.blaze3d.vertex.VertexConsumer consumer,
            int packedLight, float r, float g, float b, float a, int overlay, OpenMatrix4f[] poses) {
        for (Map.Entry<String, SkinnedMeshPart> part : getPartEntry()) {
            if (part.getValue().isHidden()) continue;
            part.getValue().getVanillaPartTransform();
        }
    }
}
