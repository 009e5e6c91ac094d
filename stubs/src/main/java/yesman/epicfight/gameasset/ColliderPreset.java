// Stand-in for Epic Fight's yesman.epicfight.gameasset.ColliderPreset (host class; not the real source).
package yesman.epicfight.gameasset;

import yesman.epicfight.api.collider.Collider;
import yesman.epicfight.api.collider.OBBCollider;

/** The held colliders, in the tool joint's space (a blade runs along -Z from the grip). */
public final class ColliderPreset {
    public static final Collider FIST = new OBBCollider(0.15, 0.15, 0.2, 0, 0, 0);
    public static final Collider SWORD = new OBBCollider(0.05, 0.15, 0.5, 0, 0, -0.55);
    public static final Collider AXE = new OBBCollider(0.1, 0.25, 0.45, 0, 0, -0.45);
    public static final Collider SPEAR = new OBBCollider(0.05, 0.1, 0.85, 0, 0, -0.6);
    public static final Collider TOOLS = new OBBCollider(0.1, 0.2, 0.4, 0, 0, -0.4);

    private ColliderPreset() {}
}
