// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeSource (host class; not the real source).
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

/** Which biome is where: the plains everywhere in the flat world. */
public class BiomeSource {
    /** getNoiseBiome at quarter-block coordinates. */
    public Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler sampler) { return Biomes.holder(Biomes.PLAINS); }
}
