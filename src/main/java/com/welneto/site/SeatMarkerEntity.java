/*
 * Block entity for a seat that one bandit at a time can hold for 60 ticks; claim takes or renews
 * the hold, and release frees it only for the holder.
 */
package com.welneto.site;

import com.welneto.registry.InvaderBlockEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class SeatMarkerEntity extends BlockEntity {
    private UUID occupant; private long until;
    public SeatMarkerEntity(BlockPos pos, BlockState state) { super((BlockEntityType<?>) InvaderBlockEntities.SEAT_MARKER.get(), pos, state); }
    /**
     * A claim succeeds if the seat is free, its hold has expired, or the same bandit renews it,
     * but never once m_58901_() is true.
     */
    public boolean claim(UUID invader, long now) { if (!m_58901_() && (occupant == null || until <= now || occupant.equals(invader))) { occupant = invader; until = now + 60; return true; } return false; }
    public boolean available(UUID invader, long now) { return occupant == null || until <= now || occupant.equals(invader); }
    public void release(UUID invader) { if (invader.equals(occupant)) { occupant = null; until = 0; } }
}
