// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator (host class; not the real source).
package net.minecraft.world.level.levelgen;

import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** The noise terrain generator; this host's world is flat, so it is never made. */
public class NoiseBasedChunkGenerator extends ChunkGenerator {
    /** applyCarvers: cuts caves and ravines into the chunk for one carving step (none in a flat world). */
    public void applyCarvers(WorldGenRegion region, long seed, RandomState random, BiomeManager biomes,
                             StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step) {}
}
