/*
 * Bootstraps the mod when the loader constructs it. It registers the common config, attaches the
 * deferred registers and network setup, then wires mod-bus lifecycle listeners and game-bus
 * listeners. Server start launches a series of test and census hooks, and each server tick then
 * drives Matches, Fights and those hooks in a fixed order. Death, damage, attack and logout events
 * are routed to Matches and Fights, and a death either of them claims is cancelled. Client
 * renderer, screen and colour listeners are added only on the client distribution.
 */
package com.welneto;

import com.welneto.client.InvaderClient;
import com.welneto.colosseum.Matches;
import com.welneto.colours.Fights;
import com.welneto.command.ArenaTest;
import com.welneto.command.ArtTest;
import com.welneto.command.ChaseTest;
import com.welneto.command.ClipSweepTest;
import com.welneto.command.ColosseumTest;
import com.welneto.command.HeldItemTest;
import com.welneto.command.InvaderCommand;
import com.welneto.command.MakerTest;
import com.welneto.command.PerfTest;
import com.welneto.command.ReachLab;
import com.welneto.command.SelfTest;
import com.welneto.command.ThreatTest;
import com.welneto.command.TrialTest;
import com.welneto.config.InvaderConfig;
import com.welneto.entity.InvaderEntity;
import com.welneto.event.InvasionEvents;
import com.welneto.lift.MineLifts;
import com.welneto.net.MakerNet;
import com.welneto.patch.InvaderPatches;
import com.welneto.pvp.BanditAnimations;
import com.welneto.pvp.Census;
import com.welneto.registry.InvaderBlockEntities;
import com.welneto.registry.InvaderBlocks;
import com.welneto.registry.InvaderEntities;
import com.welneto.registry.InvaderItems;
import com.welneto.registry.InvaderLooks;
import com.welneto.registry.InvaderMenus;
import com.welneto.registry.InvaderStructures;
import com.welneto.registry.StructureBlocks;
import com.mojang.logging.LogUtils;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

/** Mod bootstrap. Construction does config and registration, then hooks the mod-bus and
 *  game-bus listeners. */
@Mod(BksInvaders.MODID)
public class BksInvaders {
    public static final String MODID = "bks_invaders";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * All setup runs once here. The mod bus taken from ctx receives the registry and lifecycle
     * listeners, and the global Forge bus receives the gameplay listeners.
     */
    public BksInvaders(FMLJavaModLoadingContext ctx) {
        IEventBus bus = ctx.getModEventBus();
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, InvaderConfig.SPEC, MODID + ".toml");

        BanditAnimations.init(bus);
        StructureBlocks.register();
        // Deferred registers given the mod bus create their entries when the loader fires registry
        // events, not at this call.
        InvaderEntities.ENTITIES.register(bus);
        InvaderLooks.register();
        InvaderItems.ITEMS.register(bus);
        InvaderBlocks.BLOCKS.register(bus);
        MineLifts.register(bus);
        InvaderBlockEntities.TYPES.register(bus);
        InvaderStructures.TYPES.register(bus);
        InvaderItems.TABS.register(bus);
        InvaderMenus.MENUS.register(bus);

        MakerNet.register();

        // These are method-reference listeners, and the mod bus takes the event type from each
        // method's parameter.
        bus.addListener(InvaderEntities::createAttributes);
        bus.addListener(InvaderPatches::register);
        bus.addListener(InvaderPatches::commonSetup);

        // Registering the class, not an instance, subscribes its static annotated handler methods.
        MinecraftForge.EVENT_BUS.register(InvasionEvents.class);
        MinecraftForge.EVENT_BUS.addListener(InvaderCommand::register);
        // Runs once per server start. Every hook except Census is given the level from m_129783_,
        // while Census receives the whole server.
        MinecraftForge.EVENT_BUS.addListener((ServerStartedEvent e) -> {
            SelfTest.onServerStarted(e.getServer().m_129783_());
            SelfTest.startDuel(e.getServer().m_129783_());
            ReachLab.start(e.getServer().m_129783_());
            Census.onStarted(e.getServer());
            ThreatTest.start(e.getServer().m_129783_());
            ColosseumTest.start(e.getServer().m_129783_());
            MakerTest.start(e.getServer().m_129783_());
            ArenaTest.start(e.getServer().m_129783_());
            HeldItemTest.start(e.getServer().m_129783_());
            ChaseTest.start(e.getServer().m_129783_());
            TrialTest.start(e.getServer().m_129783_());
            ClipSweepTest.start(e.getServer().m_129783_());
            ArtTest.start(e.getServer().m_129783_());
            PerfTest.start(e.getServer().m_129783_());
        });

        // TrialTest.tickStart and PerfTest.tickStart run in the START phase. In each END phase, Matches
        // and Fights tick before the test hooks.
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent e) -> {
            // Both phases reach this listener every tick, so without the phase checks each hook
            // would run twice.
            if (e.phase == TickEvent.Phase.START) { TrialTest.tickStart(); PerfTest.tickStart(); }
            if (e.phase == TickEvent.Phase.END) {
                Matches.tick(e.getServer());
                Fights.tick(e.getServer());
                SelfTest.tickDuel();
                ReachLab.tick();
                Census.tick(e.getServer());
                ThreatTest.tick();
                ColosseumTest.tick();
                MakerTest.tick();
                ArenaTest.tick();
                HeldItemTest.tick();
                ChaseTest.tick();
                TrialTest.tick();
                ClipSweepTest.tick();
                ArtTest.tick();
                PerfTest.tick();
            }
        });
        // A death taken over by a Colosseum match or a fight is cancelled.
        MinecraftForge.EVENT_BUS.addListener((LivingDeathEvent e) -> {
            // Skipped when f_46443_ is set on the entity's m_9236_. The || short-circuits, so
            // Fights.onDeath is consulted only when Matches.onDeath returns false, and one death
            // is never claimed by both.
            if (!e.getEntity().m_9236_().f_46443_
                    && (Matches.onDeath(e.getEntity()) || Fights.onDeath(e.getEntity()))) {
                e.setCanceled(true);
            }
        });
        MinecraftForge.EVENT_BUS.addListener((LivingDamageEvent e) -> {
            // The return value of Matches.onDamage is not used here, so this listener only reports
            // the amount and the source's m_7639_ entity and never cancels the damage.
            if (!e.getEntity().m_9236_().f_46443_) Matches.onDamage(e.getEntity(), e.getSource().m_7639_(), e.getAmount());
        });
        // Attacks on an invader by one of its allies are cancelled.
        MinecraftForge.EVENT_BUS.addListener((LivingAttackEvent e) -> {
            // The null check keeps attacks with no m_7639_ entity from reaching m_7307_.
            if (e.getEntity() instanceof InvaderEntity inv && e.getSource().m_7639_() != null
                    && inv.m_7307_(e.getSource().m_7639_())) e.setCanceled(true);
        });
        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            // Only ServerPlayer instances are forwarded, so Matches.onLogout always receives a
            // server-side player.
            if (e.getEntity() instanceof ServerPlayer sp) Matches.onLogout(sp);
        });

        // InvaderClient method references are created only inside this branch, so a dedicated
        // server never needs that class.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            bus.addListener(InvaderClient::onClientSetup);
            bus.addListener(InvaderClient::onRegisterReloadListeners);
            bus.addListener(InvaderClient::onRegisterRenderers);
            bus.addListener(InvaderClient::onAddPatchedRenderers);
            bus.addListener(InvaderClient::onItemColors);
        }
    }
}
