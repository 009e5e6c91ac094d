// Stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.PlacedFeature (host class; not the real source).
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** A configured feature with its placement; the flat world decorates nothing, so placing does nothing. */
public class PlacedFeature {
    /** place: whether anything was placed. */
    public boolean m_226377_(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) { return false; }
}
