// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity (host class; not the real source).
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import org.slf4j.LoggerFactory;

/** Data kept at a block position: its type, level, state, and NBT save and load. */
public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    @Nullable protected Level f_58857_;
    protected final BlockPos f_58858_;
    protected boolean f_58859_;
    private BlockState blockState;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.f_58858_ = pos.m_7949_();
        this.blockState = state;
    }

    public BlockEntityType<?> m_58903_() { return type; }
    public BlockPos m_58899_() { return f_58858_; }
    public BlockState m_58900_() { return blockState; }
    public void m_155250_(BlockState state) { this.blockState = state; }
    public void m_142339_(Level level) { this.f_58857_ = level; }
    public boolean m_58901_() { return f_58859_; }
    public void m_7651_() { f_58859_ = true; }
    public void m_6339_() { f_58859_ = false; }

    /** setChanged: the level keeps everything in memory, so there is nothing to mark. */
    public void m_6596_() {}

    public void m_142466_(CompoundTag tag) {}

    protected void m_183515_(CompoundTag tag) {}

    /** saveWithFullMetadata: the data, the type's id and the position (SiteData snapshots with it and
     *  restores through loadStatic, which reads the id). */
    public CompoundTag m_187480_() {
        CompoundTag tag = m_187482_();
        tag.m_128405_("x", f_58858_.m_123341_());
        tag.m_128405_("y", f_58858_.m_123342_());
        tag.m_128405_("z", f_58858_.m_123343_());
        return tag;
    }

    /** saveWithId: the data plus the type's id under "id". */
    public CompoundTag m_187482_() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        ResourceLocation id = BuiltInRegistries.BLOCK_ENTITY_TYPE.m_7981_(type);
        if (id != null) tag.m_128359_("id", id.toString());
        return tag;
    }

    /** loadStatic: a block entity of the type named by "id", loaded from the tag; null when unknown. */
    @Nullable
    public static BlockEntity m_155241_(BlockPos pos, BlockState state, CompoundTag tag) {
        BlockEntityType.CHEST.getClass(); // the vanilla types register when their class loads
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("id"));
        BlockEntityType<?> type = id == null ? null : BuiltInRegistries.BLOCK_ENTITY_TYPE.m_6612_(id).orElse(null);
        if (type == null) {
            LoggerFactory.getLogger(BlockEntity.class).error("Skipping BlockEntity with id {}", tag.m_128461_("id"));
            return null;
        }
        try {
            BlockEntity be = type.m_155264_(pos, state);
            be.m_142466_(tag);
            return be;
        } catch (RuntimeException e) {
            LoggerFactory.getLogger(BlockEntity.class).error("Failed to load data for block entity {}", id, e);
            return null;
        }
    }
}
