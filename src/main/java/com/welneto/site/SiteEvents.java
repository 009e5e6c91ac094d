/*
 * Forwards Forge server events to per-level SiteData. It registers the site commands, ticks each
 * server level's data, and reports chest menus that server players open. On login, every level
 * from m_129785_ gets a chance to reward the player. Joining entities that carry the reset tag are
 * cancelled when that level's data calls them stale.
 */
package com.welneto.site;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "bks_invaders")
public final class SiteEvents {
    @SubscribeEvent public static void commands(RegisterCommandsEvent e){SiteCommands.register(e.getDispatcher());}
    /**
     * LevelTickEvent fires in both START and END phases, so the END filter makes SiteData tick
     * once per level tick, and only on server levels.
     */
    @SubscribeEvent public static void tick(TickEvent.LevelTickEvent e){if(e.phase==TickEvent.Phase.END&&e.level instanceof ServerLevel l)SiteData.of(l).tick(l);}
    /**
     * Only ChestMenu containers reach SiteData, together with the m_39261_ result; any other menu
     * is ignored.
     */
    @SubscribeEvent public static void chestOpen(PlayerContainerEvent.Open e){if(e.getEntity() instanceof ServerPlayer p&&e.getContainer() instanceof ChestMenu m)SiteData.of(p.m_284548_()).chestOpened(p,m.m_39261_());}
    /**
     * Clears completed while a contributor was offline are awarded when they next log in.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e){if(e.getEntity() instanceof ServerPlayer p)for(ServerLevel l:p.m_284548_().m_7654_().m_129785_())SiteData.of(l).rewardClears(p);}
    // Cancels joining entities tagged by a site reset once the site data marks them stale
    @SubscribeEvent public static void join(EntityJoinLevelEvent e){if(e.getLevel() instanceof ServerLevel l&&e.getEntity().getPersistentData().m_128441_("bks_reset_site")&&SiteData.of(l).stale(e.getEntity()))e.setCanceled(true);}
}
