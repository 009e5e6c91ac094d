package com.welneto.pvp;

import com.welneto.colosseum.Matches;
import com.welneto.colours.Fights;
import com.welneto.entity.InvaderEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Forge event hooks for invader duels: escape-pearl impacts, hit
 * bookkeeping, client-side unstacking and server shutdown cleanup.
 */
@Mod.EventBusSubscriber(modid = "bks_invaders")
public final class DuelEvents {

    /** Escape pearls thrown by invaders resolve their own landing. */
    @SubscribeEvent
    public static void pearlImpact(ProjectileImpactEvent event) {
        // Only marked invader pearls on the server make impact() return true; every other
        // projectile keeps its normal impact.
        if (InvaderPearls.impact(event.getProjectile(), event.getRayTraceResult())) {
            event.setCanceled(true);
        }
    }

    /**
     * Server-side damage bookkeeping: fight noise for bandits, duel-goal
     * hit timing and the invader's tally.
     */
    @SubscribeEvent
    public static void onDamage(LivingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().f_46443_) return;

        // May be null; every check below tolerates that.
        Entity attacker = event.getSource().m_7639_();

        // Any living attacker makes noise, whether or not it is an invader.
        if (attacker instanceof LivingEntity a) BanditLife.fightNoise(victim, a);

        // Only hits on the invader's own target count as delivered.
        if (attacker instanceof InvaderEntity inv && victim == inv.m_5448_()) {
            inv.duelGoal().onWeHit(inv.f_19797_);
            inv.tally().dealtHit(victim, event.getAmount());
        }
        // The null check matters: with no attacker and no target, null == null would otherwise
        // count as a hit from the target.
        if (victim instanceof InvaderEntity vic
                && attacker != null && attacker == vic.m_5448_()) {
            vic.duelGoal().onTheyHit(vic.f_19797_);
        }

        if (!(victim instanceof InvaderEntity invader)) return;
        if (attacker instanceof LivingEntity a) {
            invader.duelGoal().damageFrom(a, event.getAmount());
        }
        // Recorded for every hit on an invader, including hits with no living attacker.
        invader.tally().tookHit(event.getSource(), event.getAmount());
    }

    /**
     * On the local client, at the end of the player tick, pushes stacked
     * invaders off a live, non-spectating, unmounted player and fixes the
     * player's pose.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        Player player = event.player;
        // Only the END phase, so this runs after the player's own update for the tick.
        if (event.phase != TickEvent.Phase.END
                || !player.m_9236_().m_5776_() || !player.m_7578_()) return;
        if (!player.m_6084_() || player.m_5833_()
                || player.m_20159_()) return;
        InvaderEntity.unstack(player, e -> e instanceof InvaderEntity && e.m_6084_());
        InvaderEntity.fixPose(player);
    }

    /**
     * Marks every loaded invader as removed before the levels are torn
     * down, then stops the census.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Runs while the levels still hold their entities, so removal reasons are written before
        // the census stops.
        for (ServerLevel level : event.getServer().m_129785_()) {
            for (Entity e : level.m_8583_()) {
                if (e instanceof InvaderEntity i) i.tally().removed("server stopping");
            }
        }
        Census.stop();
    }

    /** Resets match and fight state and flushes the tally once the server is gone. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        Matches.reset();
        Fights.reset();
        Tally.flush();
    }

    private DuelEvents() {}
}
