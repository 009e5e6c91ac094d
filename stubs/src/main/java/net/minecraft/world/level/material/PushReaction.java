// Stand-in for Minecraft's net.minecraft.world.level.material.PushReaction (host enum; not the real source).
package net.minecraft.world.level.material;

public enum PushReaction {
    NORMAL, DESTROY, BLOCK, IGNORE, PUSH_ONLY
}
