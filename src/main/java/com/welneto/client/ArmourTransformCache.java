/*
 * Wraps a matrix supplier and calls it only when an input changed. Each get records the raw float
 * bits of every part along the path and of the inverse matrix, compares them with the previous
 * call, and rebuilds only on a difference. While nothing changes, the same cached result object is
 * returned.
 */
package com.welneto.client;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

import yesman.epicfight.api.utils.math.OpenMatrix4f;

/**
 * Equality cache for a ModelPart pose calculation. The matrix depends only on the selected part
 * hierarchy and the inverse transform, so unchanged model state reuses the previous matrix
 * instead of rebuilding it.
 */
public final class ArmourTransformCache implements Supplier<OpenMatrix4f> {
    private final ModelPart root;
    private final List<String> path;
    private final OpenMatrix4f inverse;
    private final Supplier<OpenMatrix4f> original;
    /**
     * Flat record of the last seen bits. cursor walks it in the same order on every get, so the
     * order of value calls must stay fixed.
     */
    private int[] state;
    private int cursor;
    private boolean valid;
    private boolean dirty;
    private OpenMatrix4f result;

    public ArmourTransformCache(ModelPart root, List<String> path, OpenMatrix4f inverse,
                         Supplier<OpenMatrix4f> original) {
        this.root = root;
        this.path = path;
        this.inverse = inverse;
        this.original = original;
    }

    @Override
    public OpenMatrix4f get() {
        // The record holds 15 values per part (the root plus each path entry) and 16 for the
        // inverse. A path of 2 names needs 3*15+16 = 61 ints.
        int length = (path.size() + 1) * 15 + 16;
        if (state == null || state.length != length) {
            state = new int[length];
            valid = false;
        }
        cursor = 0;
        dirty = !valid;

        ModelPart part = root;
        inspect(part);
        for (int i = 0; i < path.size(); i++) {
            part = part.m_171324_(path.get(i));
            inspect(part);
        }
        if (inverse != null) {
            value(inverse.m00); value(inverse.m01); value(inverse.m02); value(inverse.m03);
            value(inverse.m10); value(inverse.m11); value(inverse.m12); value(inverse.m13);
            value(inverse.m20); value(inverse.m21); value(inverse.m22); value(inverse.m23);
            value(inverse.m30); value(inverse.m31); value(inverse.m32); value(inverse.m33);
        }

        if (dirty) {
            valid = false; // stays invalid while the original supplier rebuilds the matrix
            // If the supplier throws, valid stays false and the next get rebuilds even with
            // unchanged inputs.
            result = original.get();
            valid = true;
        }
        return result;
    }

    private void inspect(ModelPart part) {
        // Position, rotation and scale, followed by the initial pose.
        value(part.f_104200_);
        value(part.f_104201_);
        value(part.f_104202_);
        value(part.f_104203_);
        value(part.f_104204_);
        value(part.f_104205_);
        value(part.f_233553_);
        value(part.f_233554_);
        value(part.f_233555_);
        PartPose pose = part.m_233566_();
        value(pose.f_171405_);
        value(pose.f_171406_);
        value(pose.f_171407_);
        value(pose.f_171408_);
        value(pose.f_171409_);
        value(pose.f_171410_);
    }

    private void value(float value) {
        int bits = Float.floatToRawIntBits(value);
        // Mismatched bits mark dirty and update the record at once, so the next call compares
        // against these values.
        if (state[cursor] != bits) {
            dirty = true;
            state[cursor] = bits;
        }
        cursor++;
    }
}
