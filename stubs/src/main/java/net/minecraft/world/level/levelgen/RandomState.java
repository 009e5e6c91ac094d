// Stand-in for Minecraft's net.minecraft.world.level.levelgen.RandomState (host class; not the real source).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

/** The noises of a world; the flat world has none, only a climate sampler that biomes are asked with. */
public class RandomState {
    private final Climate.Sampler sampler = new Climate.Sampler();

    public Climate.Sampler m_224579_() { return sampler; }
}
