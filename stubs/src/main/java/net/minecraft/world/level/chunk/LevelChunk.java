// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk (host class; not the real source).
package net.minecraft.world.level.chunk;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A loaded chunk of a level: a view of the level's blocks in its column. */
public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }


    @Override public Set<BlockPos> m_5928_() {
        Set<BlockPos> out = new HashSet<>();
        for (BlockEntity be : level.blockEntities())
            if (be.m_58899_().m_123341_() >> 4 == chunkPos.f_45578_ && be.m_58899_().m_123343_() >> 4 == chunkPos.f_45579_) out.add(be.m_58899_());
        return out;
    }
}
