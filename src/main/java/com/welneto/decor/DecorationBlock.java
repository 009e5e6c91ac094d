/*
 * Defines one horizontally facing decoration block whose Kind picks the collision shape from a
 * north-facing model. The constructor precomputes the four facings by rotating that model a
 * quarter turn at a time, and the shape lookup reads from that array. Placement, survival and
 * neighbour updates share one support rule, wall-mounted kinds needing the block behind them and
 * the rest the block below. Only the candle stand emits particles, at points rotated the same way
 * as its shape.
 */
package com.welneto.decor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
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
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** One small shape-based decoration class shared by different textures, materials and behavior. */
public class DecorationBlock extends Block {
    /**
     * Every constant needs a case in shape(), because that switch expression has no default.
     */
    public enum Kind {
        SPRUCE_CUPBOARD, SUPPLY_CRATE, SPRUCE_WALL_SHELF, LANTERN_BRACKET, CANDLE_STAND
    }

    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    public final Kind kind;
    /**
     * Indexed 0 north, 1 east, 2 south, 3 west, matching the lookups in the shape method and the
     * particle method.
     */
    private final VoxelShape[] shapes = new VoxelShape[4];

    public DecorationBlock(BlockBehaviour.Properties properties, Kind kind) {
        super(properties);
        this.kind = kind;
        // Sets the default state to face north, the orientation the model coordinates are written
        // in.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
        VoxelShape north = shape(kind);
        shapes[0] = north;
        // Each pass rotates every box of the previous facing a quarter turn, mapping (x, z) to (1
        // - z, x), and merges it into next; next is a one-element array so the lambda can reassign
        // it. A north shelf box spanning x 0 to 1 and z 0.25 to 1 becomes x 0 to 0.75 and z 0 to
        // 1, against the west side and facing east.
        for (int i = 1; i < 4; i++) {
            VoxelShape[] next = {Shapes.m_83040_()};
            shapes[i - 1].m_83286_((x1, y1, z1, x2, y2, z2) ->
                next[0] = Shapes.m_83110_(next[0],
                    Shapes.m_83048_(1 - z2, y1, x1, 1 - z1, y2, x2)));
            shapes[i] = next[0].m_83296_();
        }
    }

    // Coordinates describe the default north-facing model in a 16px unit cell.
    private static VoxelShape shape(Kind kind) {
        return switch (kind) {
            case SPRUCE_CUPBOARD -> Shapes.m_83124_(Shapes.m_83040_(),
                Block.m_49796_(4, 1, 6, 12, 3, 16),
                Block.m_49796_(0, 14, 5, 16, 16, 16),
                Block.m_49796_(4, 3, 14, 12, 14, 16),
                Block.m_49796_(1, 0, 6, 4, 14, 16),
                Block.m_49796_(12, 0, 6, 15, 14, 16),
                Block.m_49796_(4, 3, 7, 8, 14, 9),
                Block.m_49796_(8, 3, 7, 12, 14, 9),
                Block.m_49796_(6, 7, 6, 7, 9, 7),
                Block.m_49796_(9, 7, 6, 10, 9, 7),
                Block.m_49796_(4, 7, 9, 12, 9, 14));
            case SUPPLY_CRATE -> Shapes.m_83124_(Shapes.m_83040_(),
                Block.m_49796_(1, 1, 1, 15, 15, 15),
                Block.m_49796_(0, 0, 0, 3, 16, 3), Block.m_49796_(0, 0, 13, 3, 16, 16),
                Block.m_49796_(13, 0, 0, 16, 16, 3), Block.m_49796_(13, 0, 13, 16, 16, 16),
                Block.m_49796_(3, 1, 0, 13, 4, 1), Block.m_49796_(3, 1, 15, 13, 4, 16),
                Block.m_49796_(0, 1, 3, 1, 4, 13), Block.m_49796_(15, 1, 3, 16, 4, 13),
                Block.m_49796_(3, 12, 0, 13, 15, 1), Block.m_49796_(3, 12, 15, 13, 15, 16),
                Block.m_49796_(0, 12, 3, 1, 15, 13), Block.m_49796_(15, 12, 3, 16, 15, 13),
                Block.m_49796_(3, 15, 3, 13, 16, 13), Block.m_49796_(0, 15, 3, 3, 16, 13),
                Block.m_49796_(13, 15, 3, 16, 16, 13), Block.m_49796_(3, 15, 0, 13, 16, 3),
                Block.m_49796_(3, 15, 13, 13, 16, 16));
            case SPRUCE_WALL_SHELF -> Shapes.m_83124_(Shapes.m_83040_(),
                Block.m_49796_(0, 14, 4, 16, 16, 16),
                Block.m_49796_(0, 12, 14, 16, 14, 16),
                Block.m_49796_(2, 6, 14, 4, 14, 16),
                Block.m_49796_(2, 10, 10, 4, 14, 14),
                Block.m_49796_(2, 12, 6, 4, 14, 10),
                Block.m_49796_(12, 6, 14, 14, 14, 16),
                Block.m_49796_(12, 10, 10, 14, 14, 14),
                Block.m_49796_(12, 12, 6, 14, 14, 10));
            case LANTERN_BRACKET -> Shapes.m_83124_(Shapes.m_83040_(),
                Block.m_49796_(6, 6, 12, 10, 16, 16),
                Block.m_49796_(6, 12, 4, 10, 16, 12),
                Block.m_49796_(5, 1, 3, 11, 8, 9),
                Block.m_49796_(6, 8, 4, 10, 10, 8));
            case CANDLE_STAND -> Shapes.m_83124_(Shapes.m_83040_(),
                Block.m_49796_(3, 0, 3, 13, 2, 13),
                Block.m_49796_(6, 2, 6, 10, 6, 10),
                Block.m_49796_(3, 6, 3, 13, 8, 13),
                Block.m_49796_(7, 8, 9, 9, 11, 11),
                Block.m_49796_(5, 8, 7, 7, 13, 9),
                Block.m_49796_(8, 8, 6, 10, 14, 8));
        };
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    public BlockState m_5573_(BlockPlaceContext context) {
        // Wall-mounted kinds take the clicked face, and the rest face back toward the placing
        // player.
        Direction facing = isWallMounted() ? context.m_43719_() : context.m_8125_().m_122424_();
        // A vertical facing, such as a wall-mounted kind clicked onto a floor or ceiling, cancels
        // placement.
        if (facing.m_122434_().m_122478_()) return null;
        BlockState placed = this.m_49966_().m_61124_(FACING, facing);
        // Placement also requires the same support test that m_7898_ applies afterwards.
        return placed.m_60710_(context.m_43725_(), context.m_8083_()) ? placed : null;
    }

    public boolean isWallMounted() {
        return kind == Kind.SPRUCE_WALL_SHELF || kind == Kind.LANTERN_BRACKET;
    }

    /**
     * Wall-mounted kinds need the block behind their front, and the others need the block below,
     * in each case on the face pointing back at this block.
     */
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        Direction direction = isWallMounted()
            ? state.m_61143_(FACING).m_122424_() : Direction.DOWN;
        BlockPos support = pos.m_121945_(direction);
        return Block.m_49863_(level, support, direction.m_122424_());
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState,
                              LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Rechecking survival on every neighbour change replaces the block with the default state
        // of Blocks.f_50016_ as soon as its support is gone.
        return state.m_60710_(level, pos)
            ? super.m_7417_(state, direction, neighborState, level, pos, neighborPos)
            : Blocks.f_50016_.m_49966_();
    }

    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        VoxelShape[] shapes = this.shapes;
        // Any facing other than north, east or south falls to index 3; vertical facings cannot
        // occur because placement rejects them.
        return shapes[switch (state.m_61143_(FACING)) {
            case NORTH -> 0;
            case EAST -> 1;
            case SOUTH -> 2;
            default -> 3;
        }];
    }

    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // The mirror is turned into a rotation of the current facing, so both transforms share one
        // path.
        return m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    /** Spawns a particle above each of the three candles. */
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (kind != Kind.CANDLE_STAND) return;
        // Each entry is an x, top-y, z point in sixteenths at the centre top of one candle box in
        // the north model; for example, (8, 11, 10) sits on the box spanning x 7 to 9, z 9 to 11,
        // up to 11.
        double[][] candles = {{8, 11, 10}, {6, 13, 8}, {9, 14, 7}};
        int turns = switch (state.m_61143_(FACING)) {
            case NORTH -> 0; case EAST -> 1; case SOUTH -> 2; default -> 3;
        };
        for (double[] c : candles) {
            double x = c[0] / 16, z = c[2] / 16;
            // Rotate this shared north-facing coordinate into the current facing.
            for (int i = 0; i < turns; i++) {
                double old = x;
                x = 1 - z;
                z = old;
            }
            // The extra 0.04 lifts the particle just above the candle top.
            level.m_7106_(ParticleTypes.f_175834_,
                pos.m_123341_() + x, pos.m_123342_() + c[1] / 16.0 + 0.04,
                pos.m_123343_() + z, 0.0, 0.0, 0.0);
        }
    }
}
