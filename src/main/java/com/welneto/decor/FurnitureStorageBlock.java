/*
 * Adds storage to the decoration block: each placed block creates a FurnitureStorageEntity, which
 * also serves as its menu provider. A right-click opens that menu on the server unless the access
 * side is blocked. When the block is replaced by a different block, its contents are dropped.
 * Comparators read the contents through the same entity.
 */
package com.welneto.decor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Storage furniture with a menu, comparator output and item drops when broken. */
public class FurnitureStorageBlock extends DecorationBlock implements EntityBlock {
    public FurnitureStorageBlock(BlockBehaviour.Properties properties, Kind kind) { super(properties, kind); }

    public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new FurnitureStorageEntity(pos, state); }

    // The menu is unavailable while the opening side is blocked by a solid block.
    public MenuProvider m_7246_(BlockState state, Level level, BlockPos pos) {
        // The supply crate opens through its top and the other kinds through their facing side, so
        // that neighbour is the one checked for blocking.
        Direction access = kind == Kind.SUPPLY_CRATE ? Direction.UP : state.m_61143_(FACING);
        BlockPos front = pos.m_121945_(access);
        // Also yields null when the block entity at this position is missing or of another type.
        return level.m_8055_(front).m_60796_(level, front) ? null
            : level.m_7702_(pos) instanceof FurnitureStorageEntity e ? e : null;
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // The menu is only opened when f_46443_ is false, and the returned result depends on that
        // same flag.
        if (!level.f_46443_) {
            MenuProvider provider = m_7246_(state, level, pos);
            if (provider != null) player.m_5893_(provider);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // Runs only when the block becomes a different block, so a change of facing on the same
        // block keeps the contents. The items are dropped and neighbours are notified before super
        // removes the block entity.
        if (!state.m_60713_(next.m_60734_())) {
            if (level.m_7702_(pos) instanceof FurnitureStorageEntity e) {
                Containers.m_19002_(level, pos, e);
                level.m_46717_(pos, this);
            }
            super.m_6810_(state, level, pos, next, moving);
        }
    }

    /**
     * Enables the comparator output that m_6782_ computes from the block entity's contents.
     */
    public boolean m_7278_(BlockState state) { return true; }

    public int m_6782_(BlockState state, Level level, BlockPos pos) {
        return AbstractContainerMenu.m_38918_(level.m_7702_(pos));
    }
}
