/*
 * Skins normals of vertices bound wholly to one joint, sharing each result among vertices with the
 * same normal direction and joint. The constructor gives each normal a dense id by exact bit
 * pattern and records each vertex's only joint, or -1. skin maps (id, joint) to one slot in epochs
 * and results, calling getVertexNormal only when that slot's epoch differs from the caller's. Slot
 * arrays are created on the first rigid call and rebuilt whenever the pose count changes;
 * invalidate zeroes the epochs.
 */
package com.welneto.client;

import java.util.Arrays;
import java.util.HashMap;

import org.joml.Vector3f;

import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

/**
 * Caches skinned normals of rigidly bound vertices. Normals are reduced to a small palette keyed by
 * distinct normal direction and joint, and each entry is reused while its epoch matches.
 */
public final class ArmourNormalCache {
private final int[] normalIds;
private final int[] rigidJoints;
private final int normalCount;
private int paletteSize;
private int[] epochs;
private float[] results;

public ArmourNormalCache(SkinnedMesh body) {
    float[] normals = body.normals();
    this.normalIds = new int[normals.length / 3];
    HashMap<Normal, Integer> ids = new HashMap<>();
    for (int i = 0; i < this.normalIds.length; i++) {
        int j = i * 3;
        Normal key = new Normal(
                Float.floatToRawIntBits(normals[j]),
                Float.floatToRawIntBits(normals[j + 1]),
                Float.floatToRawIntBits(normals[j + 2]));
        // Raw bits make 0.0 and -0.0 different keys; ids follow first appearance, so normals A, B,
        // A get 0, 1, 0.
        this.normalIds[i] = ids.computeIfAbsent(key, ignored -> ids.size());
    }
    this.normalCount = ids.size();

    this.rigidJoints = new int[body.positions().length / 3];
    Arrays.fill(this.rigidJoints, -1);
    int[] counts = body.affectingJointCounts();
    int[][] weightIndices = body.affectingWeightIndices();
    int[][] jointIndices = body.affectingJointIndices();
    float[] weights = body.weights();
    for (int i = 0; i < this.rigidJoints.length; i++) {
        // Only a single influence with weight exactly 1.0 is rigid; any blend keeps -1, so skin
        // returns false for that vertex.
        if (counts[i] == 1 && weights[weightIndices[i][0]] == 1.0F) {
            this.rigidJoints[i] = jointIndices[i][0];
        }
    }
}

public boolean skin(SkinnedMesh body, int vertex, int normal, Vector3f out, OpenMatrix4f[] poses, int epoch) {
    int joint = this.rigidJoints[vertex];
    if (joint < 0) {
        return false;
    }
    if (this.epochs == null || this.paletteSize != poses.length) {
        this.paletteSize = poses.length;
        this.epochs = new int[this.normalCount * this.paletteSize];
        this.results = new float[this.epochs.length * 3];
    }
    // The joint must be below poses.length. Example: normal id 2, 40 poses and joint 5 give key 85
    // and offset 255.
    int key = this.normalIds[normal] * this.paletteSize + joint;
    int offset = key * 3;
    // Fresh or invalidated slots hold epoch 0, so an epoch of 0 is read as a hit.
    if (this.epochs[key] == epoch) {
        out.set(this.results[offset], this.results[offset + 1], this.results[offset + 2]);
    } else {
        body.getVertexNormal(vertex, normal, out, poses);
        this.results[offset] = out.x;
        this.results[offset + 1] = out.y;
        this.results[offset + 2] = out.z;
        this.epochs[key] = epoch;
    }
    return true;
}

public void invalidate() {
    if (this.epochs != null) {
        Arrays.fill(this.epochs, 0);
    }
}

private record Normal(int x, int y, int z) { }
}
