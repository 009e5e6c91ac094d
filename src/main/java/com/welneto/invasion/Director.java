/*
 * Drives automatic invasions: tick does its work once every CADENCE calls and runs tickPlayer for
 * each online player. tickPlayer expires apple and tongue effects, sends invaders home near
 * bosses, and tracks which structure the player stands in. It then either rolls a structure-entry
 * invasion or counts down a per-player open-air interval before rolling an ambient one. Cooldowns,
 * effect timers and the last invasion live in each player's InvasionData clock, while the open-air
 * countdown lives only in NEXT_ROLL. eatApple, taunt and status read or change the same clock
 * outside the tick.
 */
package com.welneto.invasion;

import com.welneto.BksInvaders;
import com.welneto.colosseum.Matches;
import com.welneto.config.InvaderConfig;
import com.welneto.entity.InvaderEntity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;

/**
 * Automatic invasions. Once a second each online player may be invaded on
 * entering a structure, or on a rolled interval while in the open;
 * cooldowns are counted in game ticks. A structure the player is already
 * inside at login is remembered but does not invade until the player
 * enters a structure again.
 */
public final class Director {
    /**
     * tick acts only on every twentieth call, and every per-player countdown subtracts this same
     * amount.
     */
    private static final int CADENCE = 20;
    private static final long LOGIN_GRACE_TICKS = 1_200L;
    private static final long TICKS_PER_MINUTE = 1_200L;
    /**
     * structureAt returns this marker when a blacklisted structure covers the player; it blocks
     * both the structure roll and the open-air roll.
     */
    private static final String BLACKLISTED = "-";
    private static final TagKey<EntityType<?>> FORGE_BOSSES =
            TagKey.m_203882_(Registries.f_256939_, ResourceLocation.m_135820_("forge:bosses"));
    private static final TagKey<EntityType<?>> C_BOSSES =
            TagKey.m_203882_(Registries.f_256939_, ResourceLocation.m_135820_("c:bosses"));

    /** Per-player ambient roll schedule, in ticks until the next roll
     *  (entry absent = a fresh interval is rolled on the next eligible tick). */
    private static final Map<UUID, Integer> NEXT_ROLL = new HashMap<>();
    /**
     * One counter shared by all players, so every player is handled on the same cycle.
     */
    private static int cadence;

    private Director() {
    }

    public static void tick(MinecraftServer server) {
        if (++cadence < CADENCE) return;
        cadence = 0;
        var data = InvasionData.of(server);
        // now is read once per cycle and shared by every player, so all cooldown comparisons in a
        // cycle use one time.
        long now = server.m_129783_().m_46467_();
        for (var player : server.m_6846_().m_11314_()) {
            try {
                tickPlayer(player, data, now);
            } catch (RuntimeException e) {
                // One player's failure must not stop the director for everyone else.
                BksInvaders.LOGGER.error("[invaders] the invasion director threw for {}",
                        player.m_7755_().getString(), e);
            }
        }
    }

    /** A player's roll schedule and session observation end with the session. */
    public static void onLogout(ServerPlayer player) {
        // Dropping the entry makes the next session wait a full fresh interval before its first
        // open-air roll.
        NEXT_ROLL.remove(player.m_20148_());
        // The next login starts a fresh observation and grace period.
        var clock = InvasionData.of(player.f_8924_).clock(player.m_20148_());
        clock.observedThisSession = false;
        clock.loginGraceUntil = 0L;
        clock.inside = "";
    }

    private static void tickPlayer(ServerPlayer player, InvasionData data, long now) {
        var clock = data.clock(player.m_20148_());
        // Expiry is noticed only on a director cycle, so an effect can outlive its deadline by up
        // to CADENCE ticks; zeroing the field makes the message appear once.
        if (clock.apple != 0 && now >= clock.appleUntil) {
            clock.apple = 0;
            data.changed();
            player.m_213846_(Component.m_237113_("Your apple's effect on invasions has faded.")
                    .m_130940_(ChatFormatting.GRAY));
        }
        if (clock.tongueUntil != 0 && now >= clock.tongueUntil) {
            clock.tongueUntil = 0;
            data.changed();
            player.m_213846_(Component.m_237113_("The Taunter's Tongue falls silent.")
                    .m_130940_(ChatFormatting.GRAY));
        }
        // A nearby boss removes this player's invaders and, through the check below, also blocks
        // any new invasion this cycle.
        boolean boss = bossNear(player);
        if (boss) sendHome(player);

        var here = structureAt(player);
        // Observation runs before the early return so that clock.inside stays current during
        // grace, near bosses or while ineligible. A structure entered in that state and still
        // occupied later never counts as entered.
        boolean entered = observeStructure(clock, here, now);
        if (now < clock.loginGraceUntil || !InvaderConfig.AMBIENT_INVASIONS.get() || boss
                || !eligible(player)) {
            return;
        }
        var random = player.m_217043_();
        boolean tongue = now < clock.tongueUntil;
        if (entered && !BLACKLISTED.equals(here)) {
            // The chance doubles under the tongue and is then capped, so a STRUCTURE_CHANCE of 0.6
            // becomes 1.2 and then 1.0.
            if (ready(clock, here, now) && random.m_188500_() < Math.min(1.0,
                    InvaderConfig.STRUCTURE_CHANCE.get() * (tongue ? 2 : 1))) {
                // Strips the position, turning ns:path@3,-2 into ns:path for the theme lookup.
                var id = here.substring(0, here.indexOf('@'));
                if (Invasions.invade(player.m_284548_(), player, true, Themes.of(id)) != null) {
                    record(data, clock, here, now);
                }
            }
            // Entering a structure ends the cycle even when the roll fails, so no open-air roll
            // happens on the same cycle.
            return;
        }
        // Staying inside a structure, or standing under a blacklisted one, freezes the open-air
        // countdown.
        if (here != null) return;

        var id = player.m_20148_();
        var remaining = NEXT_ROLL.get(id);
        if (remaining == null) {
            // Session's first eligible tick: roll the next interval, do NOT
            // fire — the first chance always comes after a FULL interval.
            NEXT_ROLL.put(id, rollInterval(random));
            return;
        }
        // With an interval of 600 ticks, 30 cycles of 20 bring remaining to 0, and that cycle
        // rolls.
        remaining -= CADENCE;
        if (remaining > 0) {
            NEXT_ROLL.put(id, remaining);
            return;
        }
        // A fresh interval is rolled whether or not this roll goes on to fire.
        NEXT_ROLL.put(id, rollInterval(random));
        if (InvaderConfig.REQUIRE_SURFACE.get()
                && !player.m_284548_().m_45527_(player.m_20183_())) {
            return;
        }
        // Shifting each coordinate right by 7 groups positions into 128-wide cells: 300 and 383
        // both give 2, so nearby spots share one cooldown place.
        String place = "open:" + player.m_284548_().m_46472_().m_135782_()
                + "@" + (player.m_146903_() >> 7) + "," + (player.m_146907_() >> 7);
        if (ready(clock, place, now) && random.m_188500_() < Math.min(1.0,
                InvaderConfig.AMBIENT_CHANCE.get() * (tongue ? 3 : 1))) {
            // When invade returns null, nothing is recorded and the cooldown does not restart.
            if (Invasions.invade(player.m_284548_(), player, true, null) != null) {
                record(data, clock, place, now);
            }
        }
    }

    /** Records the current location; the first observation starts login grace.
     *  Only moving into a different structure counts as entering. */
    private static boolean observeStructure(InvasionData.Clock clock, @Nullable String here, long now) {
        // The first cycle of a session starts the grace window and never reports an entry.
        boolean first = !clock.observedThisSession;
        if (first) {
            clock.observedThisSession = true;
            clock.loginGraceUntil = now + LOGIN_GRACE_TICKS;
        }
        // Leaving to the open resets inside to the empty string, so walking back into the same
        // structure counts as entering. The start position in the id also makes two starts of one
        // structure type distinct.
        boolean entered = !first && here != null && !here.equals(clock.inside);
        clock.inside = here == null ? "" : here;
        return entered;
    }

    private static boolean ready(InvasionData.Clock clock, String place, long now) {
        // Never invaded means ready; this also avoids overflowing now - Long.MIN_VALUE.
        if (clock.lastAt == Long.MIN_VALUE) return true;
        return now - clock.lastAt >= cooldownTicks(clock, place, now);
    }

    private static long cooldownTicks(InvasionData.Clock clock, String place, long now) {
        // Returning to the last invaded place uses the same-place cooldown; anywhere else uses the
        // new-place one.
        int minutes = place.equals(clock.lastPlace)
                ? InvaderConfig.COOLDOWN_SAME_PLACE.get()
                : InvaderConfig.COOLDOWN_NEW_PLACE.get();
        double factor = clock.apple == 1 ? InvaderConfig.APPLE_LONGER.get()
                : clock.apple == 2 ? InvaderConfig.APPLE_SHORTER.get() : 1.0;
        if (now < clock.tongueUntil) factor *= 0.25;
        // 30 minutes with an apple factor of 2.0 and an active tongue gives 30 * 1200 * 0.5 =
        // 18000 ticks.
        return Math.round(minutes * TICKS_PER_MINUTE * factor);
    }

    private static void record(InvasionData data, InvasionData.Clock clock, String place, long now) {
        clock.lastAt = now;
        clock.lastPlace = place;
        data.changed();
    }

    /** Ambient eligibility without consuming a roll. */
    private static boolean eligible(ServerPlayer player) {
        // Fails on any of the first three player checks, or while the player is in a colosseum
        // match.
        if (player.m_7500_() || player.m_5833_() || !player.m_6084_()
                || Matches.inMatch(player.m_20148_()))
            return false;
        ServerLevel level = player.m_284548_();
        // The dimension is matched by its full id string against the configured list.
        if (!InvaderConfig.DIMENSIONS.get().contains(level.m_46472_().m_135782_().toString()))
            return false;
        int minimum = InvaderConfig.MIN_DISTANCE_FROM_SPAWN.get();
        // The comparison uses the squared minimum, so 500 tests against 250000; a minimum of 0 or
        // less disables the check.
        if (minimum > 0 && player.m_20183_().m_123331_(level.m_220360_()) < (double) minimum * minimum)
            return false;
        // One invasion at a time per player.
        return !InvaderEntity.isInvading(level, player);
    }

    private static int rollInterval(RandomSource random) {
        int min = InvaderConfig.AMBIENT_MIN_INTERVAL.get();
        // max is raised to min when configured lower, and equal bounds return min without touching
        // the random source.
        int max = Math.max(min, InvaderConfig.AMBIENT_MAX_INTERVAL.get());
        return min == max ? min : min + random.m_188503_(max - min);
    }

    /** The "namespace:path@x,z" of the first structure holding the player,
     *  "-" when a blacklisted one covers them; null = in the open. */
    @Nullable
    private static String structureAt(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        var pos = player.m_20183_();
        var registry = level.m_9598_().m_175515_(Registries.f_256944_);
        String found = null;
        // Every structure at the position is checked. A blacklisted one wins even after another
        // was found; otherwise the first usable one supplies the id and start coordinates.
        for (var structure : level.m_215010_().m_220522_(pos).keySet()) {
            var key = registry.m_7981_(structure);
            if (key == null) continue;
            var id = key.toString();
            // The colosseum never counts as an invasion zone.
            if (id.equals("bks_invaders:colosseum")) continue;
            var start = level.m_215010_().m_220494_(pos, structure);
            // Starts that are missing or fail the start check are skipped, just like unknown
            // registry keys.
            if (start == null || !start.m_73603_()) continue;
            if (blacklisted(id)) return BLACKLISTED;
            if (found == null) {
                found = id + "@" + start.m_163625_().f_45578_ + "," + start.m_163625_().f_45579_;
            }
        }
        return found;
    }

    private static boolean blacklisted(String id) {
        for (var part : InvaderConfig.STRUCTURE_BLACKLIST.get()) {
            // Entries are trimmed and lowercased but the id is not, and any substring hit counts;
            // blank entries are ignored.
            if (!part.isBlank() && id.contains(part.trim().toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    /** A vanilla or modded boss within the configured range protects its player. */
    private static boolean bossNear(ServerPlayer player) {
        double range = InvaderConfig.BOSS_RANGE.get();
        // The search box is built from the player's bounding box and BOSS_RANGE.
        return !player.m_284548_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(range),
                Director::isBoss).isEmpty();
    }

    private static boolean isBoss(LivingEntity entity) {
        // Dead entities and invaders are never treated as bosses.
        if (!entity.m_6084_() || entity instanceof InvaderEntity) return false;
        if (entity instanceof WitherBoss
                || entity instanceof EnderDragon
                || entity.m_6095_().m_204039_(FORGE_BOSSES)
                || entity.m_6095_().m_204039_(C_BOSSES)) {
            return true;
        }
        var configured = InvaderConfig.BOSS_ENTITIES.get();
        if (configured.isEmpty()) return false;
        // Entries match by substring, so a namespace covers a whole mod.
        var type = EntityType.m_20613_(entity.m_6095_());
        var id = type == null ? "" : type.toString();
        // Unlike the structure blacklist, these entries are trimmed but not lowercased before the
        // substring test.
        for (var part : configured) if (!part.isBlank() && id.contains(part.trim())) return true;
        return false;
    }

    /** Invaders targeting the player leave when a boss is near. */
    private static void sendHome(ServerPlayer player) {
        var level = player.m_284548_();
        // A fixed 96-block search is used regardless of BOSS_RANGE, and colosseum invaders are
        // left alone.
        var near = level.m_6443_(InvaderEntity.class, player.m_20191_().m_82400_(96),
                i -> !i.inColosseum() && i.m_5448_() == player);
        // Each matching invader gets 24 particles and a chat line naming it before the final call
        // on it.
        for (var invader : near) {
            level.m_8767_(ParticleTypes.f_123755_, invader.m_20185_(), invader.m_20186_() + 1,
                    invader.m_20189_(), 24, 0.3, 0.6, 0.3, 0.02);
            player.m_213846_(Component.m_237113_(invader.m_7755_().getString())
                    .m_130940_(ChatFormatting.RED)
                    .m_7220_(Component.m_237113_(" has returned home.").m_130940_(ChatFormatting.GRAY)));
            invader.m_146870_();
        }
    }

    /** Mode 1 lengthens cooldowns, mode 2 shortens them, mode 0 ends the effect. */
    public static void eatApple(ServerPlayer player, int mode) {
        var data = InvasionData.of(player.f_8924_);
        var clock = data.clock(player.m_20148_());
        long now = player.f_8924_.m_129783_().m_46467_();
        clock.apple = mode;
        // Mode 0 clears the deadline; otherwise an APPLE_HOURS of 2 gives 2 * 60 * 1200 = 144000
        // ticks from now. Modes other than 0 to 2 are stored as given, keep a cooldown factor of
        // 1.0 and still get the usual-pace message.
        clock.appleUntil = mode == 0 ? 0
                : now + (long) InvaderConfig.APPLE_HOURS.get() * 60 * TICKS_PER_MINUTE;
        data.changed();
        String hours = InvaderConfig.APPLE_HOURS.get() + " hours";
        String line = switch (mode) {
            case 1 -> "Invaders will come less often for " + hours + ".";
            case 2 -> "Invaders will come more often for " + hours + ".";
            default -> "Invasions are back to their usual pace.";
        };
        player.m_213846_(Component.m_237113_(line)
                .m_130940_(mode == 2 ? ChatFormatting.RED : ChatFormatting.GOLD));
    }

    /** The Taunter's Tongue: for a while invasion chances rise and cooldowns
     *  are quartered. */
    public static void taunt(ServerPlayer player) {
        var data = InvasionData.of(player.f_8924_);
        var clock = data.clock(player.m_20148_());
        // Sets rather than extends the deadline, so a second tongue restarts the full duration
        // from now.
        clock.tongueUntil = player.f_8924_.m_129783_().m_46467_()
                + (long) InvaderConfig.TONGUE_MINUTES.get() * TICKS_PER_MINUTE;
        data.changed();
        player.m_213846_(Component.m_237113_("Invaders are drawn to you for "
                        + InvaderConfig.TONGUE_MINUTES.get() + " minutes.")
                .m_130940_(ChatFormatting.DARK_RED));
    }

    /** Cooldown and effect countdowns, computed on demand. */
    public static Component status(ServerPlayer player) {
        var clock = InvasionData.of(player.f_8924_).clock(player.m_20148_());
        long now = player.f_8924_.m_129783_().m_46467_();
        var text = new StringBuilder();
        if (clock.lastAt == Long.MIN_VALUE) {
            text.append("No invader has come for you yet.");
        } else {
            // An empty place yields the new-place cooldown, because recorded places are never
            // empty.
            long newLeft = Math.max(0, clock.lastAt + cooldownTicks(clock, "", now) - now);
            long sameLeft = Math.max(0, clock.lastAt + cooldownTicks(clock, clock.lastPlace, now) - now);
            text.append("Next invasion: a new place ").append(minutes(newLeft))
                    .append(", the same place ").append(minutes(sameLeft)).append('.');
        }
        if (clock.apple != 0) {
            // appleUntil can already have passed before the next cycle clears it, in which case
            // minutes prints now.
            text.append(clock.apple == 1 ? " Apple of Respite: " : " Apple of Challenge: ")
                    .append(minutes(clock.appleUntil - now)).append(" left.");
        }
        if (now < clock.tongueUntil) {
            text.append(" Taunter's Tongue: ").append(minutes(clock.tongueUntil - now)).append(" left.");
        }
        return Component.m_237113_(text.toString()).m_130940_(ChatFormatting.GRAY);
    }

    private static String minutes(long ticks) {
        // Rounds up: 1 tick shows 1 min, 1201 ticks shows 2 min, and 90000 ticks (75 min) shows 1
        // h 15 min.
        long rounded = (ticks + TICKS_PER_MINUTE - 1) / TICKS_PER_MINUTE;
        return ticks <= 0 ? "now"
                : rounded >= 60 ? rounded / 60 + " h " + rounded % 60 + " min" : rounded + " min";
    }
}
