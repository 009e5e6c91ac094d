// Stand-in for Minecraft's net.minecraft.world.level.ChunkPos (host class; not the real source).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** A 16 x 16 column of the world by chunk coordinates. */
public class ChunkPos {
    public final int f_45578_, f_45579_;

    public ChunkPos(int x, int z) { this.f_45578_ = x; this.f_45579_ = z; }

    public ChunkPos(BlockPos pos) { this(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }

    /** asLong: x in the low 32 bits, z in the high ones. */
    public static long m_45589_(int x, int z) { return (x & 0xffffffffL) | ((z & 0xffffffffL) << 32); }
    public static int m_45592_(long packed) { return (int) (packed & 0xffffffffL); }
    public static int m_45602_(long packed) { return (int) (packed >>> 32 & 0xffffffffL); }

    public int m_45604_() { return f_45578_ << 4; }
    public int m_45605_() { return f_45579_ << 4; }

    /** The region file (32 x 32 chunks) this chunk is saved in. */
    public int m_45610_() { return f_45578_ >> 5; }
    public int m_45612_() { return f_45579_ >> 5; }

    /** The block in the middle of the chunk at height y. */
    public BlockPos m_151394_(int y) { return new BlockPos(m_45604_() + 8, y, m_45605_() + 8); }

    @Override public boolean equals(Object o) { return o instanceof ChunkPos c && c.f_45578_ == f_45578_ && c.f_45579_ == f_45579_; }
    @Override public int hashCode() { return 1664525 * f_45578_ + 1013904223 ^ 1664525 * (f_45579_ ^ -559038737) + 1013904223; }
    @Override public String toString() { return "[" + f_45578_ + ", " + f_45579_ + "]"; }
}
