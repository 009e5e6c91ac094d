/*
 * Caches skinned positions for vertices driven wholly by one joint, sharing one slot among
 * vertices with identical raw coordinates and joint. skin returns false for any other vertex, so
 * the caller must skin it itself. For a cached vertex it reuses the slot's result when the slot's
 * epoch equals the given epoch, and otherwise computes through the mesh and stores the result.
 * invalidate zeroes every epoch, so it forces recomputation only for epochs other than zero.
 */
package com.welneto.client;

import java.util.Arrays;
import java.util.HashMap;

import org.joml.Vector4f;

import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

/**
 * Position-only cache for single-bone vertices. Skinned positions depend only on the model
 * position and a single bone. The constructor builds the compact mapping and vertices are cached
 * lazily.
 */
public final class ArmourPositionCache {
    /**
     * Keyed on raw float bits, so 0.0 and -0.0 get different slots.
     */
    private static final class Position {
        private final int x;
        private final int y;
        private final int z;
        private final int joint;

        private Position(int x, int y, int z, int joint) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.joint = joint;
        }

        @Override
        public int hashCode() {
            int result = x;
            result = 31 * result + y;
            result = 31 * result + z;
            return 31 * result + joint;
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof Position other)) return false;
            return x == other.x && y == other.y && z == other.z && joint == other.joint;
        }
    }

    /**
     * Slot id per vertex, or -1 when the vertex is not cached.
     */
    private final int[] ids;
    private final int[] epochs;
    private final float[] results;

    public ArmourPositionCache(SkinnedMesh mesh) {
        float[] source = mesh.positions();
        ids = new int[source.length / 3];
        Arrays.fill(ids, -1);
        HashMap<Position, Integer> unique = new HashMap<>();
        for (int vertex = 0; vertex < ids.length; vertex++) {
            // A vertex qualifies only with exactly one joint whose weight is exactly 1.0f, since a
            // blended vertex depends on several poses.
            if (mesh.affectingJointCounts()[vertex] != 1
                    || mesh.weights()[mesh.affectingWeightIndices()[vertex][0]] != 1.0f) continue;
            int index = vertex * 3;
            Position position = new Position(
                    Float.floatToRawIntBits(source[index]),
                    Float.floatToRawIntBits(source[index + 1]),
                    Float.floatToRawIntBits(source[index + 2]),
                    mesh.affectingJointIndices()[vertex][0]);
            // size() is read before insertion, so ids are dense in first-seen order (0, 1, 2), and
            // a repeated position and joint gets the earlier id.
            ids[vertex] = unique.computeIfAbsent(position, ignored -> unique.size());
        }
        epochs = new int[unique.size()];
        results = new float[epochs.length * 4];
    }

    public boolean skin(SkinnedMesh mesh, int vertex, Vector4f target, OpenMatrix4f[] poses, int epoch) {
        int id = ids[vertex];
        if (id < 0) return false;
        int result = id * 4;
        if (epochs[id] == epoch) {
            target.set(results[result], results[result + 1], results[result + 2], results[result + 3]);
        } else {
            mesh.getVertexPosition(vertex, target, poses);
            results[result] = target.x;
            results[result + 1] = target.y;
            results[result + 2] = target.z;
            results[result + 3] = target.w;
            epochs[id] = epoch;
        }
        return true;
    }

    public void invalidate() {
        Arrays.fill(epochs, 0);
    }
}
