// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.TreeFeature (host class; not the real source).
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;

/** The tree feature; the flat world grows no trees. */
public class TreeFeature {
    /** place: whether a tree was grown at the context's origin (never here). */
    public boolean place(FeaturePlaceContext<TreeConfiguration> context) { return false; }
}
