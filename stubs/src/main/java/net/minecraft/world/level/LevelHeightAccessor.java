// Stand-in for Minecraft's net.minecraft.world.level.LevelHeightAccessor (host interface; not the real source).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** The build height: y -64 to 319 in the one world this host makes. */
public interface LevelHeightAccessor {
    default int m_141928_() { return 384; }
    default int m_141937_() { return -64; }
    default int m_151558_() { return m_141937_() + m_141928_(); }
    /** create: an accessor with the given bottom and height. */
    static LevelHeightAccessor m_186487_(int minY, int height) {
        return new LevelHeightAccessor() {
            @Override public int m_141928_() { return height; }
            @Override public int m_141937_() { return minY; }
        };
    }

    default boolean m_151570_(BlockPos pos) { return pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_(); }
}
