/*
 * Forge handlers, registered statically for the bks_invaders mod id, that enforce arena rules.
 * Attacks are cancelled when ArenaBattles.blockDamage refuses them or Matches.allied pairs target
 * and attacker. While ArenaBattles.temporaryInventory holds for a player's UUID, tossing, pickup,
 * block and entity interaction and foreign containers are blocked. No state is kept here; each
 * decision is delegated to those two classes.
 */
package com.welneto.colosseum;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "bks_invaders")
public final class ArenaEvents {
    /**
     * HIGHEST priority lets the cancellation land before normal-priority listeners handle the
     * attack. blockDamage is asked even when the source's m_7639_() is null, but the allied check
     * is skipped in that case.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void damage(LivingAttackEvent e) {
        if (ArenaBattles.blockDamage(e.getEntity(), e.getSource().m_7639_())
                || e.getSource().m_7639_() != null && Matches.allied(e.getEntity(), e.getSource().m_7639_())) e.setCanceled(true);
    }

    @SubscribeEvent public static void toss(ItemTossEvent e) {
        if (!ArenaBattles.temporaryInventory(e.getPlayer().m_20148_())) return;
        // The stack held by the tossed item entity goes back into the player's m_150109_() before
        // the event is cancelled, so the item is kept rather than dropped; f_36095_ then gets
        // m_38946_().
        e.getPlayer().m_150109_().m_36054_(e.getEntity().m_32055_());
        e.setCanceled(true);
        e.getPlayer().f_36095_.m_38946_();
    }

    @SubscribeEvent public static void pickup(EntityItemPickupEvent e) {
        if (ArenaBattles.temporaryInventory(e.getEntity().m_20148_())) e.setCanceled(true);
    }

    @SubscribeEvent public static void block(PlayerInteractEvent.RightClickBlock e) {
        if (ArenaBattles.temporaryInventory(e.getEntity().m_20148_())) e.setCanceled(true);
    }

    @SubscribeEvent public static void entity(PlayerInteractEvent.EntityInteract e) {
        if (ArenaBattles.temporaryInventory(e.getEntity().m_20148_())) e.setCanceled(true);
    }

    @SubscribeEvent public static void entityAt(PlayerInteractEvent.EntityInteractSpecific e) {
        if (ArenaBattles.temporaryInventory(e.getEntity().m_20148_())) e.setCanceled(true);
    }

    // Any container other than the player's own inventory is closed while the temporary loadout is active.
    @SubscribeEvent public static void opened(PlayerContainerEvent.Open e) {
        // Only server players are checked, and the comparison is by identity, so only the player's
        // own f_36095_ stays open.
        if (e.getEntity() instanceof ServerPlayer player && ArenaBattles.temporaryInventory(player.m_20148_())
                && player.f_36096_ != player.f_36095_) player.m_6915_();
    }
}
