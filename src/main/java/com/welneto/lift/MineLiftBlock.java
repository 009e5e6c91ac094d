package com.welneto.lift;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A mine lift control. Two of them in one column, facing the same way, pair into a shaft whose
 * platform runs two blocks in front of them; using either calls the lift.
 */
public class MineLiftBlock extends Block {
  public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

  public MineLiftBlock(BlockBehaviour.Properties properties) {
    super(properties);
    m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
  }

  @Override
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    builder.m_61104_(FACING);
  }

  /** Faces the placer, so the platform runs on the placer's side. */
  @Override
  public BlockState m_5573_(BlockPlaceContext context) {
    return m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
  }

  @Override
  public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                   InteractionHand hand, BlockHitResult hit) {
    // The call runs only on the server. The client just reports success.
    if (!level.f_46443_) MineLiftEntity.call(level, pos, player);
    return InteractionResult.m_19078_(level.f_46443_);
  }
}
