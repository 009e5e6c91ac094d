package com.welneto.colosseum;

import com.welneto.BksInvaders;
import com.welneto.registry.InvaderBlockEntities;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Block entity of a Colosseum stone: tidies the old template once and shows the arena's border
 * to nearby players as red dust.
 */
public class ColosseumStoneEntity extends BlockEntity {
	private static final DustParticleOptions RED = new DustParticleOptions(new Vector3f(0.85F, 0.12F, 0.12F), 1.4F);
	/** Players within this distance see the outline. */
	private static final double NEAR = 64.0;
	/** Refresh cadence for the cached outline, in ticks. */
	private static final long KEEP = 100L;
	@Nullable
	private List<Vec3> border;
	private long borderAt;
	private boolean swept;
	private CompoundTag authoredBounds = new CompoundTag();

	public CompoundTag authoredBounds() {
		return authoredBounds.m_6426_();
	}

	public void setAuthoredBounds(CompoundTag bounds) {
		authoredBounds = bounds.m_6426_();
		border = null;
		m_6596_();
	}

	public ColosseumStoneEntity(BlockPos pos, BlockState state) {
		super(InvaderBlockEntities.COLOSSEUM_STONE.get(), pos, state);
	}

	@Override
	public void m_155250_(BlockState state) {
		super.m_155250_(state);
		border = null; // invalidate the cached outline
	}

	/** One-time tidy: clears the structure void blocks an old template left around the stone. */
	private static void sweep(ServerLevel level, BlockPos pos) {
		int n = 0;
		for (BlockPos q : BlockPos.m_121940_(pos.m_7918_(-34, -1, -34), pos.m_7918_(34, 2, 34)))
			if (level.m_8055_(q).m_60713_(Blocks.f_50454_)) {
				level.m_7731_(q, Blocks.f_50016_.m_49966_(), 2);
				n++;
			}
		if (n > 0)
			BksInvaders.LOGGER.info("[invaders] the colosseum at {}: {} structure void blocks of the old template cleared", pos, n);
	}

	public static void serverTick(Level level, BlockPos pos, BlockState state, ColosseumStoneEntity stone) {
		if (!(level instanceof ServerLevel server) || Math.floorMod(level.m_46467_() + pos.m_121878_(), 20) != 0)
			return;
		// The structure-void tidy runs once, when the chunks around the stone are loaded, and only
		// for a closed arena.
		if (!stone.swept && level.m_46832_(pos.m_7918_(-73, 0, -73), pos.m_7918_(73, 0, 73))) {
			stone.swept = true;
			Arena ring = Arena.find(level, pos);
			if (ring != null && !ring.open)
				sweep(server, pos);
		}
		List<ServerPlayer> near = new ArrayList<>();
		for (ServerPlayer p : server.m_6907_())
			if (p.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5) < NEAR * NEAR)
				near.add(p);
		if (near.isEmpty())
			return;
		long now = level.m_46467_();
		if ((stone.border == null || now - stone.borderAt > KEEP) && level.m_46832_(pos.m_7918_(-73, 0, -73), pos.m_7918_(73, 0, 73))) {
			// Rebuild the cached outline once the surrounding chunks are loaded; an arena that is
			// neither open nor authored gets an empty one.
			Arena arena = Arena.find(level, pos);
			stone.border = arena != null && (arena.open || arena.authored) ? arena.border(level) : List.of();
			stone.borderAt = now;
		}
		if (stone.border == null)
			return;
		// `force` = true lets the outline show beyond the normal particle range.
		for (Vec3 v : stone.border)
			for (ServerPlayer p : near)
				server.m_8624_(p, RED, true, v.f_82479_, v.f_82480_, v.f_82481_, 1, 0, 0.15, 0, 0);
	}

	@Override
	public void m_142466_(CompoundTag tag) {
		super.m_142466_(tag);
		authoredBounds = tag.m_128469_("AuthoredArena").m_6426_();
		border = null;
	}

	@Override
	protected void m_183515_(CompoundTag tag) {
		super.m_183515_(tag);
		if (!authoredBounds.m_128456_())
			tag.m_128365_("AuthoredArena", authoredBounds.m_6426_());
	}
}
