// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration (host class; not the real source).
package net.minecraft.world.level.levelgen.feature.configurations;

/** A tree's settings. */
public class TreeConfiguration {
}
