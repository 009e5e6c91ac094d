// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState (host class; not the real source).
package net.minecraft.world.level.block.state;

import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** One state of a block; it answers through its block's behaviour. */
public class BlockState extends StateHolder<Block, BlockState> {
    /** A getter with nothing in it, for shapes asked without a level. */
    private static final BlockGetter EMPTY = new BlockGetter() {
        @Override public BlockEntity m_7702_(BlockPos pos) { return null; }
        @Override public BlockState m_8055_(BlockPos pos) { return Blocks.f_50016_.m_49966_(); }
    };
    private Boolean solid;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) { super(block, values); }

    public Block m_60734_() { return f_61112_; }
    public Block getBlock() { return m_60734_(); }

    public boolean m_60795_() { return f_61112_.properties().air; }

    public boolean m_60713_(Block block) { return f_61112_ == block; }

    public boolean m_204336_(TagKey<Block> tag) { return BuiltInRegistries.f_256975_.isIn(tag, f_61112_); }

    public boolean m_60710_(LevelReader level, BlockPos pos) { return f_61112_.m_7898_(this, level, pos); }

    public VoxelShape m_60808_(BlockGetter level, BlockPos pos) { return f_61112_.m_5940_(this, level, pos, CollisionContext.m_82749_()); }

    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return f_61112_.m_5939_(this, level, pos, CollisionContext.m_82749_()); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return m_60812_(level, pos); }

    public VoxelShape m_60742_(BlockGetter level, BlockPos pos, CollisionContext context) { return f_61112_.m_5939_(this, level, pos, context); }

    /** isFaceSturdy: the collision shape covers the whole face. */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) { return covers(m_60812_(level, pos), face, 0, 1); }
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) { return m_60783_(level, pos, face); }

    /** Forge: the slipperiness of the block under an entity. */
    public float getFriction(LevelReader level, BlockPos pos, @Nullable Entity entity) { return f_61112_.m_49961_(); }

    public boolean m_60804_(BlockGetter level, BlockPos pos) { return full(m_60812_(level, pos)); }

    public boolean m_60838_(BlockGetter level, BlockPos pos) { return f_61112_.properties().canOcclude && full(m_60808_(level, pos)); }

    /** isRedstoneConductor: an opaque full cube. */
    public boolean m_60796_(BlockGetter level, BlockPos pos) { return m_60838_(level, pos); }

    /** isSolid: a block whose shape fills most of its cell. */
    public boolean m_280555_() {
        if (solid == null) {
            // Minecraft decides from the collision shape and counts a mean side of 0.7291666… as
            // solid. This stub uses the outline and 0.73, so a 16×3×16 box, with mean side 35/48,
            // is solid there but not here.
            VoxelShape shape = f_61112_.m_5940_(this, EMPTY, BlockPos.f_121853_, CollisionContext.m_82749_());
            if (shape.m_83281_() || !f_61112_.properties().hasCollision) solid = false;
            else {
                AABB b = shape.m_83215_();
                solid = (b.m_82362_() + b.m_82376_() + b.m_82385_()) / 3 >= 0.73 || b.m_82376_() >= 1.0;
            }
        }
        return solid;
    }

    /**
     * This is always empty, unlike Minecraft, where the block supplies the state's fluid, for
     * example for water.
     */
    public FluidState m_60819_() { return FluidState.EMPTY; }

    public boolean m_247087_() { return f_61112_.properties().replaceable; }
    /**
     * The context is ignored here. Minecraft also refuses replacement when the item in hand is
     * this block's own item.
     */
    public boolean m_60629_(BlockPlaceContext context) { return m_247087_(); }

    public BlockState m_60717_(Rotation rotation) { return f_61112_.m_6843_(this, rotation); }
    public BlockState m_60715_(Mirror mirror) { return f_61112_.m_6943_(this, mirror); }

    public int m_60791_() { return f_61112_.properties().lightEmission.applyAsInt(this); }

    public PushReaction m_60811_() { return f_61112_.properties().pushReaction; }

    public boolean m_155947_() { return f_61112_ instanceof EntityBlock; }

    /** True when some box of the shape lies on the face and spans [lo, hi] of it in both directions. */
    public static boolean covers(VoxelShape shape, Direction face, double lo, double hi) {
        for (AABB b : shape.m_83299_()) {
            double[] min = {b.f_82288_, b.f_82289_, b.f_82290_}, max = {b.f_82291_, b.f_82292_, b.f_82293_};
            int axis = face.m_122434_().ordinal();
            boolean positive = face.m_122429_() + face.m_122430_() + face.m_122431_() > 0;
            if (positive ? max[axis] < 1 - 1e-7 : min[axis] > 1e-7) continue;
            boolean ok = true;
            for (int a = 0; a < 3; a++)
                if (a != axis && (min[a] > lo + 1e-7 || max[a] < hi - 1e-7)) ok = false;
            if (ok) return true;
        }
        return false;
    }

    /** True when the shape's boxes fill the whole cell. */
    public static boolean full(VoxelShape shape) {
        double volume = 0;
        for (AABB b : shape.m_83299_()) volume += b.m_82362_() * b.m_82376_() * b.m_82385_();
        return volume >= 1 - 1e-6;
    }
}
