package com.welneto.invader;

import com.welneto.config.InvaderConfig;

import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Every handler below works on the shared ModEquipment cache.
 */
@Mod.EventBusSubscriber(modid = "bks_invaders")
public final class EquipmentEvents {

    private EquipmentEvents() {}

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        // The cache is cleared before rebuilding, so nothing carries over from a previous server
        // run. Outfits are only rebuilt when MODDED_OUTFITS is on.
        ModEquipment.clear();
        if (InvaderConfig.MODDED_OUTFITS.get()) ModEquipment.outfits();
    }

    @SubscribeEvent
    public static void reload(OnDatapackSyncEvent event) {
        // no player means a full datapack reload rather than a single join
        if (event.getPlayer() == null) ModEquipment.clear();
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Drop the cached equipment when the server stops; it is rebuilt on the next start.
        ModEquipment.clear();
    }
}
