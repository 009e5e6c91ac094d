// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate (host class; not the real source).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A saved scene of blocks. This host reads no template files, so a template holds what it is given. */
public class StructureTemplate {
    private final List<Palette> f_74482_ = new ArrayList<>();
    /** The saved entities (their NBT); this host's templates are given none. */
    private final List<CompoundTag> entities = new ArrayList<>();
    private Vec3i size = new Vec3i(0, 0, 0);

    public Vec3i getSize() { return size; }

    /** calculateRelativePosition: a template position mirrored, then rotated around the pivot. */
    public static BlockPos m_74593_(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.m_123341_(), y = pos.m_123342_(), z = pos.m_123343_();
        if (mirror == Mirror.LEFT_RIGHT) z = -z; else if (mirror == Mirror.FRONT_BACK) x = -x;
        int px = pivot.m_123341_(), pz = pivot.m_123343_();
        return switch (rotation) {
            case NONE -> new BlockPos(x, y, z);
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, y, pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, y, pz + pz - z);
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, y, px + pz - x);
        };
    }

    private List<StructureBlockInfo> placed(BlockPos origin, StructurePlaceSettings settings) {
        List<StructureBlockInfo> out = new ArrayList<>();
        if (f_74482_.isEmpty()) return out;
        for (StructureBlockInfo info : f_74482_.get(0).m_74652_()) {
            BlockPos at = m_74593_(info.f_74675_(), settings.m_74401_(), settings.m_74404_(), settings.m_74407_()).m_121955_(origin);
            if (settings.m_74409_() != null && !settings.m_74409_().m_71051_(at)) continue;
            BlockState state = info.f_74676_().m_60715_(settings.m_74401_()).m_60717_(settings.m_74404_());
            out.add(new StructureBlockInfo(at, state, info.f_74677_()));
        }
        return out;
    }

    /** filterBlocks: where the blocks of one kind land when placed with these settings. */
    public List<StructureBlockInfo> m_74603_(BlockPos origin, StructurePlaceSettings settings, Block block) {
        List<StructureBlockInfo> out = new ArrayList<>();
        for (StructureBlockInfo info : placed(origin, settings)) if (info.f_74676_().m_60713_(block)) out.add(info);
        return out;
    }

    /** placeInWorld: sets each block, then loads its block entity data; false when the template is empty. */
    public boolean m_230328_(ServerLevelAccessor level, BlockPos origin, BlockPos pivot, StructurePlaceSettings settings,
                             RandomSource random, int flags) {
        List<StructureBlockInfo> blocks = placed(origin, settings.m_74374_().pivot(pivot));
        if (blocks.isEmpty()) return false;
        for (StructureBlockInfo info : blocks) {
            level.m_7731_(info.f_74675_(), info.f_74676_(), flags);
            BlockEntity be = level.m_7702_(info.f_74675_());
            if (be != null && info.f_74677_() != null) be.m_142466_(info.f_74677_());
        }
        addEntitiesToWorld(level, origin, settings);
        return true;
    }
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos origin, BlockPos pivot, StructurePlaceSettings settings,
                                RandomSource random, int flags) {
        return m_230328_(level, origin, pivot, settings, random, flags);
    }

    /** addEntitiesToWorld: makes each saved entity and adds it to the level. */
    private void addEntitiesToWorld(ServerLevelAccessor level, BlockPos origin, StructurePlaceSettings settings) {
        for (CompoundTag tag : entities) createEntityIgnoreException(level, tag.m_6426_()).ifPresent(level::m_7967_);
    }

    /** createEntityIgnoreException: the entity a saved tag describes (no entity is read from a tag here). */
    private static Optional<Entity> createEntityIgnoreException(ServerLevelAccessor level, CompoundTag tag) { return Optional.empty(); }

    public record StructureBlockInfo(BlockPos f_74675_, BlockState f_74676_, @Nullable CompoundTag f_74677_) {}

    public static final class Palette {
        private final List<StructureBlockInfo> blocks = new ArrayList<>();

        public List<StructureBlockInfo> m_74652_() { return blocks; }
    }
}
