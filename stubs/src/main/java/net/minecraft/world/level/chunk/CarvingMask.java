// Stand-in for Minecraft's net.minecraft.world.level.chunk.CarvingMask (host class; not the real source).
package net.minecraft.world.level.chunk;

import java.util.HashSet;
import java.util.Set;

/** The cells of a chunk that carvers treat as already carved. */
public class CarvingMask {
    private final Set<Long> cells = new HashSet<>();

    /** set: marks a chunk-local cell. */
    public void m_187585_(int x, int y, int z) { cells.add(((long) y << 8) | ((x & 15) << 4) | (z & 15)); }

}
