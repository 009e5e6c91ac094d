package com.welneto.client;

/** Tangent lookup keyed by normal direction. */
public interface ArmourTangentCache {
    /**
     * Lookups and stores are keyed only by the three normal components.
     */
    long bks$findTangent(float nx, float ny, float nz);

    void bks$storeTangent(float nx, float ny, float nz, int tangent);
}
