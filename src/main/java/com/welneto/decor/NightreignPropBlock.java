/*
 * Defines a block type for a prop spread over a width-by-height-by-depth grid of cells, each cell
 * a state carrying FACING and a PART index. offset maps a part index and facing to a position
 * relative to the part-0 origin, and origin goes back from a cell's state to that origin.
 * Placement, support, removal and the whole-prop check all go through this mapping. Placement
 * tests every cell before returning the origin state, then fills parts 1 onwards once placed.
 * Removal and scheduled checks break the remaining cells when one goes, and collision shapes are
 * built once per part and facing in the constructor.
 */
package com.welneto.decor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A part of a multi-block Nightreign prop.
 *
 * PART is the cell's index on the prop's grid: localX + localZ*width + localY*width*depth,
 * with the local coordinates rotated into the world by FACING. Part 0 is the origin.
 */
public class NightreignPropBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    /**
     * PART ranges 0 to 11, so a prop can have at most twelve cells; parts() above that has indices
     * no state can hold.
     */
    public static final IntegerProperty PART = IntegerProperty.m_61631_("part", 0, 11);

    public final String name;
    public final int width;
    public final int height;
    public final int depth;

    /** Per-part collision, indexed [part][rotation], rotation 0 being north, then east, south, west. */
    private final VoxelShape[][] shapes;

    public NightreignPropBlock(BlockBehaviour.Properties properties, String name, int width, int height, int depth) {
        super(properties.m_278166_(PushReaction.BLOCK));
        this.name = name;
        this.width = width;
        this.height = height;
        this.depth = depth;
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(PART, 0));

        // Shapes are indexed by part, then by rotation 0 to 3; the base shape from
        // NightreignPropShapes fills rotation 0 and each later rotation is derived from the one
        // before it.
        shapes = new VoxelShape[width * height * depth][4];
        for (int part = 0; part < parts(); ++part) {
            shapes[part][0] = NightreignPropShapes.shape(name, part).m_83296_();
            for (int rotation = 1; rotation < 4; ++rotation) {
                /* Rotate every box of the previous facing a quarter turn clockwise. */
                VoxelShape[] next = new VoxelShape[] { Shapes.m_83040_() };
                // Each box is mapped (x, z) to (1 - z, x) and unioned into next; the one-element
                // array is needed because the lambda may only capture effectively final locals.
                // For example a box spanning x 0 to 0.25, z 0 to 0.5 becomes x 0.5 to 1, z 0 to
                // 0.25.
                shapes[part][rotation - 1].m_83286_((minX, minY, minZ, maxX, maxY, maxZ) -> {
                    next[0] = Shapes.m_83110_(next[0], Shapes.m_83048_(
                            1 - maxZ, minY, minX,
                            1 - minZ, maxY, maxX));
                });
                shapes[part][rotation] = next[0].m_83296_();
            }
        }
    }

    /**
     * Total cell count, also the bound for every part loop and for the shapes array.
     */
    public int parts() {
        return width * height * depth;
    }

    /** Wall-mounted props face away from the clicked wall and hang on it instead of standing on the ground. */
    public boolean wallMounted() {
        return name.equals("nightreign_wall_torch");
    }

    /**
     * The grid offset of a part from the part-0 origin, for a given facing.
     * East is north rotated a quarter turn clockwise.
     */
    public BlockPos offset(int part, Direction facing) {
        // The part index decodes x first, then z, then the layer y. With width 2 and depth 3, part
        // 7 gives x 1, z 0, y 1, and EAST turns that into (0, 1, 1).
        int x = part % width;
        int z = (part / width) % depth;
        int y = part / (width * depth);
        return switch (facing) {
            case EAST -> new BlockPos(-z, y, x);
            case SOUTH -> new BlockPos(-x, y, -z);
            case WEST -> new BlockPos(z, y, -x);
            // Any other facing, NORTH included, uses the grid coordinates unchanged.
            default -> new BlockPos(x, y, z);
        };
    }

    /**
     * Relies only on this cell's own PART and FACING, so it gives the origin the cell claims, not
     * one it has checked.
     */
    public BlockPos origin(BlockState state, BlockPos pos) {
        return pos.m_121996_(offset(state.m_61143_(PART), state.m_61143_(FACING)));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(new Property[]{FACING, PART});
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Wall-mounted props take the clicked face as facing; others take the opposite of the
        // context's m_8125_ direction.
        Direction facing = wallMounted() ? context.m_43719_() : context.m_8125_().m_122424_();
        if (facing.m_122434_().m_122478_()) return null;
        BlockState state = m_49966_().m_61124_(FACING, facing);

        Level level = context.m_43725_();
        BlockPos origin = context.m_8083_();
        if (!state.m_60710_(level, origin)) return null;

        // Every cell of the grid, origin included, must pass each test for the chosen facing; the
        // first failure returns null and nothing is placed, so a partly blocked footprint never
        // yields a state.
        for (int part = 0; part < parts(); ++part) {
            BlockPos cell = origin.m_121955_(offset(part, facing));
            if (!level.m_46739_(cell) || !level.m_6857_().m_61937_(cell)) return null;
            if (!level.m_8055_(cell).m_60629_(context)) return null;
            if (!level.m_6425_(cell).m_76178_()) return null;
            if (context.m_43723_() != null && !level.m_7966_(context.m_43723_(), cell)) return null;
            if (context.m_43723_() != null && !context.m_43723_().m_36204_(cell, context.m_43719_(), context.m_43722_())) return null;
            if (!level.m_45752_(state.m_61124_(PART, part), cell, CollisionContext.m_82749_())) return null;
        }
        return state;
    }

    /** Every other cell is placed along with the one the player placed, like a bed or door. */
    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // Extra cells are written only when f_46443_ is false, with flag 3; the origin itself is
        // the part-0 state returned at placement.
        if (level.f_46443_) return;
        for (int part = 1; part < parts(); ++part) {
            level.m_7731_(pos.m_121955_(offset(part, state.m_61143_(FACING))), state.m_61124_(PART, part), 3);
        }
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        // PART values at or past parts() belong to no cell of this prop and never survive.
        if (state.m_61143_(PART) >= parts()) return false;
        BlockPos origin = origin(state, pos);
        Direction facing = state.m_61143_(FACING);
        // Non-origin parts survive only while the origin cell holds part 0 of this block with the
        // same facing; support itself is always judged at the origin.
        if (state.m_61143_(PART) != 0) {
            BlockState originState = level.m_8055_(origin);
            if (!originState.m_60713_(this) || originState.m_61143_(PART) != 0 || originState.m_61143_(FACING) != facing) return false;
        }
        return supported(level, origin, facing);
    }

    private boolean supported(LevelReader level, BlockPos origin, Direction facing) {
        // A wall-mounted prop needs the block one step behind its origin, against facing, to pass
        // m_49863_ on the face pointing along facing.
        if (wallMounted()) {
            return Block.m_49863_(level, origin.m_121945_(facing.m_122424_()), facing);
        }
        // Indices below width*depth are exactly the bottom layer, since y is part / (width*depth);
        // each of those cells needs the block under it to pass m_49863_ on its upper face.
        for (int part = 0; part < width * depth; ++part) {
            if (!Block.m_49863_(level, origin.m_121955_(offset(part, facing)).m_7495_(), Direction.UP)) return false;
        }
        return true;
    }

    /**
     * Turns into air when the prop loses its support; otherwise schedules a check
     * if this part can no longer survive.
     */
    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Support is rechecked from the origin on every neighbour update, so losing support under
        // any one bottom cell turns whichever part gets updated into Blocks.f_50016_'s default
        // state.
        if (!supported(level, origin(state, pos), state.m_61143_(FACING))) {
            return Blocks.f_50016_.m_49966_();
        }
        // Other failures, such as a missing origin, are left to the scheduled tick one step later
        // rather than handled here.
        if (!state.m_60710_(level, pos)) {
            level.m_186460_(pos, this, 1);
        }
        return state;
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.m_6807_(state, level, pos, oldState, movedByPiston);
        // Each newly set part schedules its own check in m_213897_ one tick later, so it runs
        // after the other cells have had a chance to be set.
        if (!level.f_46443_) level.m_186460_(pos, this, 1);
    }

    /** Breaks this part if the prop is no longer whole. */
    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        BlockPos origin = origin(state, pos);
        Direction facing = state.m_61143_(FACING);
        // The prop counts as whole only if this cell survives and every grid cell from the origin
        // holds this block with the matching PART and FACING; the loop stops at the first
        // mismatch.
        boolean intact = state.m_60710_(level, pos);
        for (int part = 0; part < parts() && intact; ++part) {
            BlockState other = level.m_8055_(origin.m_121955_(offset(part, facing)));
            intact = other.m_60713_(this) && other.m_61143_(PART) == part && other.m_61143_(FACING) == facing;
        }
        if (!intact) {
            level.m_46961_(pos, true);
        }
    }

    /** Removing the origin removes the other parts; removing any other part breaks the origin. */
    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Nothing happens when the replacement is this same block, so state changes within a prop
        // do not cascade.
        if (!level.f_46443_ && !newState.m_60713_(this)) {
            BlockPos origin = origin(state, pos);
            // Removing the origin clears only cells whose own origin resolves back here, leaving a
            // different prop that overlaps the grid untouched; those cells go with flag false.
            if (origin.equals(pos)) {
                for (int part = 1; part < parts(); ++part) {
                    BlockPos cell = origin.m_121955_(offset(part, state.m_61143_(FACING)));
                    BlockState cellState = level.m_8055_(cell);
                    if (cellState.m_60713_(this) && origin(cellState, cell).equals(origin)) {
                        level.m_46961_(cell, false);
                    }
                }
            } else if (level.m_8055_(origin).m_60713_(this)) {
                // Breaking a non-origin part breaks the origin with true, and that removal then
                // clears the remaining cells through the branch above.
                level.m_46961_(origin, true);
            }
        }
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    /** In creative, breaking a part other than the origin removes the origin without drops. */
    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // For a non-origin part the origin is removed with flag false before the default handling,
        // and the origin's removal then clears the rest.
        if (!level.f_46443_ && player.m_150110_().f_35937_ && state.m_61143_(PART) != 0) {
            level.m_46961_(origin(state, pos), false);
        }
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Shapes exist only for parts below parts(), so out-of-range PART values get
        // Shapes.m_83040_() instead of an index error.
        if (state.m_61143_(PART) >= parts()) {
            return Shapes.m_83040_();
        }
        // Rotation indices follow the constructor's order: NORTH 0, EAST 1, SOUTH 2, anything else
        // 3.
        int facing = switch (state.m_61143_(FACING)) {
            case EAST -> 1;
            case SOUTH -> 2;
            case NORTH -> 0;
            default -> 3;
        };
        return shapes[state.m_61143_(PART)][facing];
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Only FACING changes; PART stays, since offset already turns the grid with the facing.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    /** Mirrors the facing and flips the part across the prop's width axis. */
    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        if (mirror == Mirror.NONE) return state;
        // Y and z are kept and only x is reflected: with width 3, part 3 (x 0) becomes part 5 and
        // part 4 (x 1) stays 4.
        int part = state.m_61143_(PART);
        int x = part % width;
        int mirrored = part - x + (width - 1 - x);
        return state.m_61124_(FACING, mirror.m_54848_(state.m_61143_(FACING))).m_61124_(PART, mirrored);
    }

    /** Wall torches give off flame and smoke particles. */
    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (!wallMounted()) return;

        /* Flame position for a north-facing torch, rotated to the block's facing. */
        double x = 0.5;
        double z = 0.625;
        // Each turn maps (x, z) to (1 - z, x), the same quarter turn as the shapes; EAST moves the
        // flame from (0.5, 0.625) to (0.375, 0.5) and SOUTH to (0.5, 0.375).
        for (int turns = switch (state.m_61143_(FACING)) {
            case EAST -> 1;
            case SOUTH -> 2;
            case NORTH -> 0;
            default -> 3;
        }; turns > 0; --turns) {
            double swap = x;
            x = 1 - z;
            z = swap;
        }

        // Both particles spawn at the same point near the top of the block with zero velocity.
        level.m_7106_(ParticleTypes.f_123744_, pos.m_123341_() + x, pos.m_123342_() + 0.98, pos.m_123343_() + z, 0, 0, 0);
        level.m_7106_(ParticleTypes.f_123762_, pos.m_123341_() + x, pos.m_123342_() + 0.98, pos.m_123343_() + z, 0, 0, 0);
    }
}
