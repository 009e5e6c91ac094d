// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator (host class; not the real source).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.chunk.ChunkGenerator;

/** The noise terrain generator; this host's world is flat, so it is never made. */
public class NoiseBasedChunkGenerator extends ChunkGenerator {
}
