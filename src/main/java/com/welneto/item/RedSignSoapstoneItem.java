/*
 * Server-side use of the soapstone first refuses a host who is already being invaded, then asks
 * Invasions.invade for a duel and treats a null result as no room. The stone is spent only after a
 * duel is actually offered, and is kept on every refusal.
 */
package com.welneto.item;

import com.welneto.entity.InvaderEntity;
import com.welneto.invasion.Invasions;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Red-Sign Soapstone — use it to call an invader out to duel you. Refused while someone is already invading; if
 * there is no room for a duel, the soapstone is not spent.
 */
public class RedSignSoapstoneItem extends Item {

    public RedSignSoapstoneItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        // On the client the use just passes; the server decides every outcome, so the stack is
        // left alone here.
        if (level.f_46443_) return InteractionResultHolder.m_19090_(held);
        if (player instanceof ServerPlayer host && level instanceof ServerLevel serverLevel) {
            // This check runs before any invasion is requested, so an occupied host gets a message
            // and keeps the stone.
            if (InvaderEntity.isInvading(serverLevel, host)) {
                host.m_5661_(Component.m_237113_("Someone is already here.").m_130940_(ChatFormatting.DARK_RED), true);
                return InteractionResultHolder.m_19100_(held);
            }

            var offered = Invasions.invade(serverLevel, host, true);
            // A null offer means invade found no room; returning fail leaves the stack unchanged.
            if (offered == null) {
                host.m_5661_(Component.m_237113_("No room here for a duel.").m_130940_(ChatFormatting.GRAY), true);
                return InteractionResultHolder.m_19100_(held);
            }
            level.m_5594_(null, host.m_20183_(), SoundEvents.f_12376_, SoundSource.PLAYERS, 0.6F, 1.4F);
            // The stone is taken only after the sound plays for a successful offer, and not at all
            // when the abilities flag is set.
            if (!host.m_150110_().f_35937_) held.m_41774_(1);
            return InteractionResultHolder.m_19096_(held);
        }
        // Reached when the user is not a server player or the level is not a server level.
        return InteractionResultHolder.m_19098_(held);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.bks_invaders.red_sign_soapstone.tip").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
