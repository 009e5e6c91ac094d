package com.welneto.site;

import com.welneto.registry.InvaderBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A chest that refills itself from its loot table every hour (see CampChestEntity). Broken, it
 * drops its contents and an ordinary chest (its loot table).
 */
public class CampChestBlock extends ChestBlock {
    public CampChestBlock(BlockBehaviour.Properties properties) {
        super(properties, InvaderBlockEntities.CAMP_CHEST::get);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new CampChestEntity(pos, state); }

    /** The refill timer on the server; the client keeps the chest's own lid ticker. */
    @Override
    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        if (level.f_46443_) return super.m_142354_(level, state, type);
        return type == InvaderBlockEntities.CAMP_CHEST.get()
                ? (BlockEntityTicker<T>) (BlockEntityTicker<CampChestEntity>) (l, p, s, chest) -> chest.tick()
                : null;
    }
}
