// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGeneratorStructureState (host class; not the real source).
package net.minecraft.world.level.chunk;

/** The seed structure placement is planned with. */
public record ChunkGeneratorStructureState(long seed) {}
