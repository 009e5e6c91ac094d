package com.welneto.item;

import com.welneto.invasion.Director;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Taunter's Tongue: use it to draw invaders to you for a while (see {@link Director#taunt}). One
 * is used up outside creative.
 */
public class TauntersTongueItem extends Item {

    public TauntersTongueItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        // The client just reports success; the taunt runs on the server.
        if (level.f_46443_) return InteractionResultHolder.m_19090_(held);
        if (player instanceof ServerPlayer sp) {
            Director.taunt(sp);
            if (!sp.m_150110_().f_35937_) held.m_41774_(1);
            return InteractionResultHolder.m_19096_(held);
        }
        return InteractionResultHolder.m_19098_(held);
    }
}
