// Stand-in for Minecraft's net.minecraft.core.QuartPos (host class; not the real source).
package net.minecraft.core;

/** Quarter-chunk (biome cell, 4 blocks) coordinates. */
public final class QuartPos {
    private QuartPos() {}

    public static int m_175400_(int block) { return block >> 2; }
}
