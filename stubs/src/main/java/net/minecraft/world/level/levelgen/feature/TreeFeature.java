// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.TreeFeature (host class; not the real source).
package net.minecraft.world.level.levelgen.feature;

/** The tree feature; the flat world grows no trees. */
public class TreeFeature {
}
