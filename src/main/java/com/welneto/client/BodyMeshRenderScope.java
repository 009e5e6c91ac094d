package com.welneto.client;

import yesman.epicfight.api.client.model.SkinnedMesh;

/** Narrows player-mesh model replacement to the invader's own body render call. */
public final class BodyMeshRenderScope {
/**
 * Set only around PInvaderRenderer.render and restored afterwards; owns() compares by identity.
 */
public static SkinnedMesh current;

private BodyMeshRenderScope() { }

public static boolean owns(SkinnedMesh mesh) {
    return current == mesh;
}
}
