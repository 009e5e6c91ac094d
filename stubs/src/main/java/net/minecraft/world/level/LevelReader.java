// Stand-in for Minecraft's net.minecraft.world.level.LevelReader (host interface; not the real source).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Read access to a level: blocks, loaded chunks, heights, collisions. */
public interface LevelReader extends BlockGetter {
    /** hasChunk: whether the chunk at chunk coordinates is loaded. */
    boolean m_7232_(int chunkX, int chunkZ);

    default boolean m_46805_(BlockPos pos) { return m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }

    /** hasChunksAt: every chunk between the two positions is loaded. */
    default boolean m_46832_(BlockPos from, BlockPos to) {
        for (int x = Math.min(from.m_123341_(), to.m_123341_()) >> 4; x <= Math.max(from.m_123341_(), to.m_123341_()) >> 4; x++)
            for (int z = Math.min(from.m_123343_(), to.m_123343_()) >> 4; z <= Math.max(from.m_123343_(), to.m_123343_()) >> 4; z++)
                if (!m_7232_(x, z)) return false;
        return true;
    }
    default boolean hasChunksAt(BlockPos from, BlockPos to) { return m_46832_(from, to); }

    boolean m_5776_();

    /** getChunk by chunk coordinates. */
    ChunkAccess m_6325_(int chunkX, int chunkZ);

    WorldBorder m_6857_();

    Holder<Biome> m_204166_(BlockPos pos);

    /** getHeight: one above the highest block in the column that the heightmap type counts. */
    default int m_6924_(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = topOfColumn(x, z); y >= m_141937_(); y--)
            if (type.m_64299_().test(m_8055_(p.m_122178_(x, y, z)))) return y + 1;
        return m_141937_();
    }
    default int getHeight(Heightmap.Types type, int x, int z) { return m_6924_(type, x, z); }

    /** Host use: the highest y worth scanning in a column. */
    default int topOfColumn(int x, int z) { return m_151558_() - 1; }

    /** canSeeSky: nothing that blocks motion stands above. */
    default boolean m_45527_(BlockPos pos) {
        return pos.m_123342_() >= m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_());
    }

    default boolean m_46859_(BlockPos pos) { return m_8055_(pos).m_60795_(); }

    /** getBlockCollisions: the collision shapes (in world coordinates) of the blocks the box touches. */
    default Iterable<VoxelShape> m_186434_(@Nullable Entity entity, AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        CollisionContext context = entity == null ? CollisionContext.m_82749_() : CollisionContext.m_82750_(entity);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = (int) Math.floor(box.f_82288_ - 1e-7) - 1; x <= (int) Math.floor(box.f_82291_ + 1e-7); x++)
            for (int y = (int) Math.floor(box.f_82289_ - 1e-7) - 1; y <= (int) Math.floor(box.f_82292_ + 1e-7); y++)
                for (int z = (int) Math.floor(box.f_82290_ - 1e-7) - 1; z <= (int) Math.floor(box.f_82293_ + 1e-7); z++) {
                    p.m_122178_(x, y, z);
                    BlockState state = m_8055_(p);
                    if (state.m_60795_()) continue;
                    VoxelShape shape = state.m_60742_(this, p, context);
                    if (shape.m_83281_()) continue;
                    VoxelShape moved = shape.m_83216_(x, y, z);
                    for (AABB b : moved.m_83299_()) if (b.m_82381_(box)) { out.add(moved); break; }
                }
        return out;
    }

    /** noCollision: no block collision shape overlaps the box. */
    default boolean m_45756_(@Nullable Entity entity, AABB box) { return !m_186434_(entity, box).iterator().hasNext(); }
    default boolean noCollision(@Nullable Entity entity, AABB box) { return m_45756_(entity, box); }

    default boolean m_45786_(Entity entity) { return m_45756_(entity, entity.m_20191_()); }
}
