package com.welneto.colosseum;

import com.welneto.registry.InvaderBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

/**
 * The colosseum stone: using it opens the colosseum menu for the ring it stands by. FACING points
 * from the stone into the arena; LARGE picks the 48-block square over the 32-block one for an
 * open ring.
 */
public class ColosseumStoneBlock extends Block implements EntityBlock {
	public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
	public static final BooleanProperty LARGE = BooleanProperty.m_61465_("large");

	public ColosseumStoneBlock(BlockBehaviour.Properties properties) {
		super(properties);
		m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(LARGE, false));
	}

	/** Side of the plain square in front of the stone: 32, or 48 when LARGE. */
	public static int size(BlockState state) {
		return state.m_61143_(LARGE) ? 48 : 32;
	}

	/**
	 * Opens the menu. The client reads the stone's position and then the screen data, in that
	 * order (ColosseumMenu's buffer constructor).
	 */
	public static void open(ServerPlayer player, BlockPos stone) {
		CompoundTag data = Matches.screenData(player, Arena.find(player.m_9236_(), stone));
		NetworkHooks.openScreen(player, new SimpleMenuProvider(
				(id, inventory, p) -> new ColosseumMenu(id, inventory, stone, data),
				Component.m_237115_("block.bks_invaders.colosseum_stone")), buf -> {
			buf.m_130064_(stone);
			buf.m_130079_(data);
		});
	}

	@Override
	protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
		builder.m_61104_(FACING, LARGE);
	}

	/** The square lies toward where the stone was placed from. */
	@Override
	public BlockState m_5573_(BlockPlaceContext context) {
		return m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
	}

	@Override
	public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
									 InteractionHand hand, BlockHitResult hit) {
		// The menu is opened only on the server. The client just reports success.
		if (!level.f_46443_ && player instanceof ServerPlayer server) open(server, pos);
		return InteractionResult.m_19078_(level.f_46443_);
	}

	@Override
	public BlockEntity m_142194_(BlockPos pos, BlockState state) {
		return new ColosseumStoneEntity(pos, state);
	}

	/** The outline and tidy run on the server only. */
	@Override
	@Nullable
	@SuppressWarnings("unchecked")
	public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
		return !level.f_46443_ && type == InvaderBlockEntities.COLOSSEUM_STONE.get()
				? (BlockEntityTicker<T>) (BlockEntityTicker<ColosseumStoneEntity>) ColosseumStoneEntity::serverTick
				: null;
	}
}
