// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkAccess (host class; not the real source).
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** A 16 x 16 column: here a window onto a getter that holds the blocks. No structure starts are kept (none are generated). */
public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    private final BlockGetter blocks;

    protected ChunkAccess(ChunkPos pos, BlockGetter blocks) {
        this.chunkPos = pos;
        this.blocks = blocks;
    }

    public ChunkPos m_7697_() { return chunkPos; }
    public ChunkPos getPos() { return m_7697_(); }

    @Override public BlockState m_8055_(BlockPos pos) { return blocks.m_8055_(pos); }
    @Override @Nullable public BlockEntity m_7702_(BlockPos pos) { return blocks.m_7702_(pos); }

    /** getHeight at a column given in chunk-local coordinates. */
    public int m_5885_(Heightmap.Types type, int localX, int localZ) {
        int x = chunkPos.m_45604_() + (localX & 15), z = chunkPos.m_45605_() + (localZ & 15);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = m_151558_() - 1; y >= m_141937_(); y--)
            if (type.m_64299_().test(m_8055_(p.m_122178_(x, y, z)))) return y;
        return m_141937_() - 1;
    }

    /** getBlockEntitiesPos: where this chunk's block entities are. */
    public Set<BlockPos> m_5928_() { return new HashSet<>(); }

    @Nullable public StructureStart m_213652_(Structure structure) { return null; }
    public LongSet m_213649_(Structure structure) { return LongSets.EMPTY_SET; }
    /** getAllReferences: the structures whose starts reach into this chunk. */
    public Map<Structure, LongSet> m_62769_() { return Map.of(); }
    public Map<Structure, StructureStart> m_6633_() { return Map.of(); }
    public Map<Structure, StructureStart> getAllStarts() { return m_6633_(); }
}
