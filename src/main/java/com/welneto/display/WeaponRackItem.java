/*
 * Places a weapon rack on a clicked top face: it turns the rack toward the player, centres it
 * between the two cells above the floor, checks the player may build in both and that the rack
 * fits, then spawns it on the server and uses one item unless the player builds instantly.
 */
package com.welneto.display;

import com.welneto.registry.InvaderEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;

/**
 * Places a weapon rack on the top face of a block, spanning two cells and
 * facing the player.
 */
public final class WeaponRackItem extends Item {
    public WeaponRackItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        if (context.m_43719_() != Direction.UP) {
            return InteractionResult.FAIL;
        }
        Player player = context.m_43723_();
        Level level = context.m_43725_();
        ItemStack stack = context.m_43722_();
        BlockPos floor = context.m_8083_();

        WeaponRackEntity rack = new WeaponRackEntity(InvaderEntities.WEAPON_RACK.get(), level);
        // A player looking north gives facing south and sideways east; with no player the rack
        // faces south.
        Direction facing = player == null ? Direction.SOUTH : player.m_6350_().m_122424_();
        Direction sideways = facing.m_122428_();
        // Floor x 10 with sideways east gives x 11.0, the edge the two cells share.
        rack.m_7678_(floor.m_123341_() + 0.5 + sideways.m_122429_() * 0.5, floor.m_123342_() + 1,
                floor.m_123343_() + 0.5 + sideways.m_122431_() * 0.5, facing.m_122435_(), 0.0f);

        // Each of the two cells above the floor must be buildable by the player.
        for (int i = 0; i < 2; i++) {
            BlockPos cell = floor.m_7494_().m_5484_(sideways, i);
            if (player != null && !player.m_36204_(cell, Direction.UP, stack)) {
                return InteractionResult.FAIL;
            }
        }

        if (!rack.canPlace()) {
            return InteractionResult.FAIL;
        }
        // Only the server spawns the rack; the client just reports success.
        if (!level.f_46443_) {
            if (!level.m_7967_(rack)) {
                return InteractionResult.FAIL;
            }
            level.m_220400_(player, GameEvent.f_157810_, rack.m_20182_());
            rack.m_5496_(SoundEvents.f_12635_, 1.0f, 1.0f);
            if (player == null || !player.m_150110_().f_35937_) {
                stack.m_41774_(1);
            }
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
