package com.welneto.event;

import com.welneto.invasion.Director;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Game-bus hooks of the invasion director. Registered by class in the mod constructor, so the
 * handlers are static and the class carries no subscriber annotation.
 */
public final class InvasionEvents {
    private InvasionEvents() {}

    /**
     * One call per server tick: only the END phase passes, and the director does its work on
     * every 20th call by itself.
     */
    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) Director.tick(event.getServer());
    }

    /** A leaving player's roll schedule and session observation are dropped. */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) Director.onLogout(player);
    }
}
