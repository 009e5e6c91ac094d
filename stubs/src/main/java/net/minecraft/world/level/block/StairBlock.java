// Stand-in for Minecraft's net.minecraft.world.level.block.StairBlock (host class; not the real source).
package net.minecraft.world.level.block;

import java.util.function.Supplier;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/** Stairs of another block; they face the way the placer looked (their shape is kept as a full block). */
public class StairBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    public StairBlock(Supplier<BlockState> base, BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(FACING); }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) { return m_49966_().m_61124_(FACING, context.m_8125_()); }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) { return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING))); }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) { return state.m_61124_(FACING, mirror.m_54848_(state.m_61143_(FACING))); }
}
