// Stand-in for Minecraft's net.minecraft.world.level.WorldGenLevel (host interface; not the real source).
package net.minecraft.world.level;

/** A level that world generation writes into. */
public interface WorldGenLevel extends ServerLevelAccessor {
    long m_7328_();
}
