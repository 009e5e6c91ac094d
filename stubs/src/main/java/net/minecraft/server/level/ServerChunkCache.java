// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache (host class; not the real source).
package net.minecraft.server.level;

import javax.annotation.Nullable;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.ChunkScanAccess;
import net.minecraft.world.level.levelgen.RandomState;

/** A server level's chunks: every chunk inside the world border is loaded. */
public class ServerChunkCache {
    private static final ChunkGenerator GENERATOR = new ChunkGenerator();
    private final ServerLevel level;
    private final RandomState randomState = new RandomState();
    private final ChunkScanAccess scanner = new ChunkScanAccess() {};

    public ServerChunkCache(ServerLevel level) { this.level = level; }

    /** getChunkNow: the loaded chunk, or null outside the world. */
    @Nullable public LevelChunk m_7131_(int x, int z) { return level.m_7232_(x, z) ? new LevelChunk(level, new ChunkPos(x, z)) : null; }

    public ChunkGenerator m_8481_() { return GENERATOR; }
    public RandomState m_214994_() { return randomState; }
    public ChunkScanAccess m_196555_() { return scanner; }
}
