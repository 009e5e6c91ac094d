// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.FeaturePlaceContext (host class; not the real source).
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;

/** Where a feature is placed and into which level. */
public class FeaturePlaceContext<FC> {
    private final WorldGenLevel level;
    private final BlockPos origin;

    public FeaturePlaceContext(WorldGenLevel level, BlockPos origin, FC config) {
        this.level = level;
        this.origin = origin;
    }

    public WorldGenLevel m_159774_() { return level; }
    public BlockPos m_159777_() { return origin; }
}
