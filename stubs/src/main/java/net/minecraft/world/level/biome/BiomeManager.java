// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeManager (host class; not the real source).
package net.minecraft.world.level.biome;

/** Biome look-up during world generation; this host generates no terrain. */
public class BiomeManager {
}
