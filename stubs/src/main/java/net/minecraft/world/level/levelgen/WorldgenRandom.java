// Stand-in for Minecraft's net.minecraft.world.level.levelgen.WorldgenRandom (host class; not the real source).
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

/** A random source that world generation reseeds per chunk. */
public class WorldgenRandom extends RandomSource.Simple {
    public WorldgenRandom(RandomSource seedSource) { super(seedSource.m_188505_()); }

    /** setLargeFeatureSeed: a seed mixed from the world seed and a chunk. */
    public void m_190068_(long seed, int chunkX, int chunkZ) {
        m_188584_(seed);
        long a = m_188505_(), b = m_188505_();
        m_188584_(chunkX * a ^ chunkZ * b ^ seed);
    }
}
