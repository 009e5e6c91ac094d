package com.welneto.colours;

import com.welneto.BksInvaders;
import com.welneto.colosseum.ColosseumRecords;
import com.welneto.colosseum.Crowns;
import com.welneto.colosseum.PlayerRecord;
import com.welneto.colosseum.Ranks;
import com.welneto.config.InvaderConfig;
import com.welneto.entity.InvaderEntity;
import com.welneto.invader.Arms;
import com.welneto.invader.InvaderIdentity;
import com.welneto.invader.Personality;
import com.welneto.invader.Tier;
import com.welneto.invasion.InvasionData;
import com.welneto.registry.InvaderEntities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * All fight state lives in these static maps and counters, so a fight survives only as long as the
 * server process does; reset() drops the maps but leaves serial and now running.
 */
public final class Fights
{
    public enum Kind
    {
        /** A red invades a host player. */
        INVASION,
        /** A blue hunter helps a host fight a red. */
        BLUE_CALL,
        /** A red player invades a host. */
        RED_CALL
    }

    /** One live fight between side A and side B. */
    public static final class Fight
    {
        /**
         * Used as the FIGHTS key, so it must stay unique while the fight is open.
         */
        final String id;
        final Kind kind;
        final ResourceKey<Level> dimension;
        final Set<UUID> sideA = new LinkedHashSet<>();
        final Set<UUID> sideB = new LinkedHashSet<>();
        /** The member whose death ends the fight. */
        UUID key;
        /** The host player, if any. */
        @Nullable UUID hostPlayer;
        /** The host phantom, if any. */
        @Nullable UUID hostAi;
        /** The summoned player, who is sent back when the fight closes. */
        @Nullable UUID phantom;
        @Nullable Vec3 returnPos;
        @Nullable ResourceKey<Level> returnDim;
        Colour phantomColour = Colour.NONE;
        /**
         * The value of now when the fight opened; every age below is now - started, counted in
         * calls to tick(), not in world time.
         */
        final int started;
        /**
         * Set before the roll, so an invasion gets exactly one chance at a blue, whatever the roll
         * or the spawn gives.
         */
        boolean blueRolled;
        /**
         * One-shot guard: after the first decisive or phantom death, later deaths settle nothing.
         */
        boolean rewarded;
        /** Sweeps each unfindable member has been missing - closure only after sustained absence. */
        final Map<UUID, Integer> missing = new HashMap<>();

        Fight(final String id, final Kind kind, final ResourceKey<Level> dimension, final int started)
        {
            this.id = id;
            this.kind = kind;
            this.dimension = dimension;
            this.started = started;
        }

        /**
         * False for any id on neither side, so outsiders are never allies.
         */
        boolean sameSide(final UUID a, final UUID b)
        {
            return (this.sideA.contains(a) && this.sideA.contains(b))
                    || (this.sideB.contains(a) && this.sideB.contains(b));
        }

        /**
         * Returns the fight's own set, not a copy, so callers must not change it; a non-member
         * gets an empty set.
         */
        Set<UUID> enemiesOf(final UUID id)
        {
            return this.sideA.contains(id) ? this.sideB : (!this.sideA.contains(id) && this.sideB.contains(id)) ? this.sideA : Set.of();
        }
    }

    private static final Map<String, Fight> FIGHTS = new HashMap<>();
    /**
     * Must always agree with the side sets: join() writes both, and close() removes every member
     * of the closed fight.
     */
    private static final Map<UUID, Fight> OF = new HashMap<>();
    /**
     * Not cleared by reset(), so ids such as "fight1", "fight2" are never reused in one run.
     */
    private static int serial;
    /**
     * Also not reset, and it keeps counting with no fights open.
     */
    private static int now;
    private static final int BLUE_DELAY = 15 * 20;

    private Fights()
    {
    }

    @Nullable
    public static Fight of(final UUID id)
    {
        return OF.get(id);
    }

    public static boolean isMember(final UUID id)
    {
        return OF.containsKey(id);
    }

    /** Same fight and same side. */
    public static boolean allied(final Entity a, final Entity b)
    {
        final Fight f = OF.get(a.m_20148_());

        // Both members must map to the very same Fight instance, not merely to fights of the same
        // kind.
        return f != null && f == OF.get(b.m_20148_()) && f.sameSide(a.m_20148_(), b.m_20148_());
    }

    private static Fight open(final Kind kind, final ServerLevel level)
    {
        final Fight f = new Fight("fight" + (++serial), kind, level.m_46472_(), now);

        FIGHTS.put(f.id, f);

        return f;
    }

    /**
     * When the member is already in f, it is only added again; nothing is removed from f's other
     * side.
     */
    private static void join(final Fight f, final Entity e, final boolean sideA)
    {
        // a member belongs to at most one fight: joining another moves it
        final Fight was = OF.get(e.m_20148_());

        if (was != null && was != f)
        {
            was.sideA.remove(e.m_20148_());
            was.sideB.remove(e.m_20148_());
        }

        (sideA ? f.sideA : f.sideB).add(e.m_20148_());
        OF.put(e.m_20148_(), f);
    }

    /** A player's cooperators within 64 blocks join on the player's side. */
    private static void bringCooperators(final Fight f, final ServerPlayer player, final boolean sideA)
    {
        for (final InvaderEntity inv : player.m_284548_().m_6443_(InvaderEntity.class,
                player.m_20191_().m_82400_(64), i -> i.m_6084_() && player.m_20148_().equals(i.allyOf())))
        {
            join(f, inv, sideA);
        }
    }
    // ----- the four summon flows ----------------------------------------------------------------

    /** Opens an invasion fight: the host player and their cooperators against the given red. */
    public static void invasion(final ServerPlayer host, final InvaderEntity red)
    {
        // The red is coloured before it joins, and it becomes the key, so the fight ends on its
        // death.
        final Fight f = open(Kind.INVASION, host.m_284548_());

        red.setColour(Colour.RED);
        join(f, host, true);
        bringCooperators(f, host, true);
        join(f, red, false);
        f.key = red.m_20148_();
        f.hostPlayer = host.m_20148_();
    }

    /** Summons the player's personal orange cooperator. */
    public static boolean orange(final ServerPlayer player)
    {
        final ServerLevel level = player.m_284548_();

        // Only one live cooperator per player, searched in a wide box so one left behind still
        // counts.
        if (!level.m_6443_(InvaderEntity.class, player.m_20191_().m_82400_(256),
                i -> i.m_6084_() && player.m_20148_().equals(i.allyOf())).isEmpty())
        {
            player.m_213846_(Component.m_237113_("Your cooperator is already with you.").m_130940_(ChatFormatting.GRAY));

            return false;
        }

        final InvaderEntity orange = phantom(level, spotNear(level, player.m_20182_(), 5, player.m_217043_()),
                Colour.ORANGE, player.m_217043_());

        if (orange == null)
        {
            return false;
        }

        // Expiry on the same clock steer() compares with allyUntil(); for example, 5 minutes gives
        // 5 * 60 * 20 = 6000 ticks. The 60L makes the product long.
        orange.setAlly(player.m_20148_(), level.m_7654_().m_129783_().m_46467_()
                + InvaderConfig.ORANGE_MINUTES.get() * 60L * 20L);

        // late to a war: it joins whatever side the player is on
        @Nullable final Fight f = OF.get(player.m_20148_());

        if (f != null)
        {
            // A player on side B gets the cooperator on side B.
            join(f, orange, f.sideA.contains(player.m_20148_()));
        }

        player.m_213846_(orange.summonDescription().m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_(" has been summoned to help you.").m_130940_(ChatFormatting.GRAY)));

        return true;
    }

    /** Blue call: joins a live invasion as a hunter, or stages a host and a red to fight near the player. */
    public static boolean blueCall(final ServerPlayer player)
    {
        // A player can be in only one fight, so any call is refused while they are a member.
        if (OF.containsKey(player.m_20148_()))
        {
            player.m_213846_(Component.m_237113_("You are in a fight already.").m_130940_(ChatFormatting.GRAY));

            return false;
        }

        final MinecraftServer server = player.f_8924_;

        // a host player fighting an invasion gets the caller as a blue hunter
        for (final Fight f : FIGHTS.values())
        {
            // Only invasions with a host player qualify, and never the caller's own.
            if (f.kind != Kind.INVASION || f.hostPlayer == null || f.hostPlayer.equals(player.m_20148_())
                    || f.phantom != null)
            {
                continue;
            }

            final ServerPlayer host = server.m_6846_().m_11259_(f.hostPlayer);

            if (host == null || !host.m_6084_())
            {
                continue;
            }

            // the caller goes to the host's world and joins the host's side
            f.phantom = player.m_20148_();
            f.phantomColour = Colour.BLUE;
            f.returnPos = player.m_20182_();
            f.returnDim = player.m_9236_().m_46472_();

            final Vec3 at = spotNear(host.m_284548_(), host.m_20182_(), 8, player.m_217043_());

            player.m_8999_(host.m_284548_(), at.f_82479_, at.f_82480_, at.f_82481_, player.m_146908_(), player.m_146909_());
            join(f, player, true);

            host.m_213846_(Component.m_237113_(player.m_7755_().getString()).m_130940_(ChatFormatting.BLUE)
                    .m_7220_(Component.m_237113_(", a hunter, has come to help you.").m_130940_(ChatFormatting.GRAY)));
            player.m_213846_(Component.m_237113_("You have been summoned to hunt the invader of "
                    + host.m_7755_().getString() + ".").m_130940_(ChatFormatting.BLUE));

            return true;
        }

        final ServerLevel level = player.m_284548_();
        final RandomSource random = player.m_217043_();
        // The host is spawned first so the red can be placed around it.
        final InvaderEntity host = phantom(level, spotNear(level, player.m_20182_(), 8, random), Colour.HOST, random);

        if (host == null)
        {
            return false;
        }

        final InvaderEntity red = phantom(level, spotNear(level, host.m_20182_(), 10, random), Colour.RED, random);

        if (red == null)
        {
            // Without a red there is no fight, so the lone host is removed at once.
            host.m_146870_();

            return false;
        }

        final Fight f = open(Kind.BLUE_CALL, level);

        join(f, host, true);
        join(f, player, true);
        bringCooperators(f, player, true);
        join(f, red, false);
        f.key = red.m_20148_();
        f.hostAi = host.m_20148_();
        // No returnPos is set in this flow, so close() leaves the player where they stand.
        f.phantom = player.m_20148_();
        f.phantomColour = Colour.BLUE;
        // Targets are set both ways so the two start fighting before steer() runs.
        red.m_6710_(host);
        host.m_6710_(red);

        player.m_213846_(Component.m_237113_("You answer as a hunter: ").m_130940_(ChatFormatting.BLUE)
                .m_7220_(red.summonDescription().m_130940_(ChatFormatting.RED))
                .m_7220_(Component.m_237113_(" has invaded " + host.m_7755_().getString() + ". Destroy the invader.")
                        .m_130940_(ChatFormatting.GRAY)));

        return true;
    }

    /** Red call: the player invades another player's world, or fights a summoned host and its
     *  cooperators. */
    public static boolean redCall(final ServerPlayer player)
    {
        if (OF.containsKey(player.m_20148_()))
        {
            player.m_213846_(Component.m_237113_("You are in a fight already.").m_130940_(ChatFormatting.GRAY));

            return false;
        }

        final MinecraftServer server = player.f_8924_;
        // Read once so every candidate's tongue clock is judged at the same instant.
        final long gameTime = server.m_129783_().m_46467_();
        final InvasionData data = InvasionData.of(server);

        // a player whose tongue clock is still running is invaded by the caller in their own world
        for (final ServerPlayer target : server.m_6846_().m_11314_())
        {
            if (target == player || !target.m_6084_() || target.m_7500_() || target.m_5833_()
                    || OF.containsKey(target.m_20148_())
                    || gameTime >= data.clock(target.m_20148_()).tongueUntil)
            {
                continue;
            }

            // The first eligible player in the list is invaded; the fight opens in that player's
            // level.
            final Fight f = open(Kind.RED_CALL, target.m_284548_());

            join(f, target, true);
            bringCooperators(f, target, true);
            f.phantom = player.m_20148_();
            f.phantomColour = Colour.RED;
            f.returnPos = player.m_20182_();
            f.returnDim = player.m_9236_().m_46472_();
            // The host player is the key, so their death, not the invader's, ends this fight.
            f.key = target.m_20148_();
            f.hostPlayer = target.m_20148_();

            final Vec3 at = spotNear(target.m_284548_(), target.m_20182_(),
                    InvaderConfig.SPAWN_DISTANCE.get(), player.m_217043_());

            player.m_8999_(target.m_284548_(), at.f_82479_, at.f_82480_, at.f_82481_, player.m_146908_(), player.m_146909_());
            join(f, player, false);

            // warn the host
            target.m_213846_(Component.m_237113_(player.m_7755_().getString()).m_130940_(ChatFormatting.RED)
                    .m_7220_(Component.m_237113_(" has invaded.").m_130940_(ChatFormatting.GRAY)));
            target.m_284548_().m_5594_(null, target.m_20183_(), SoundEvents.f_12563_,
                    SoundSource.HOSTILE, 0.35F, 1.8F);

            player.m_213846_(Component.m_237113_("You invade the world of " + target.m_7755_().getString()
                    + ". Defeat the host.").m_130940_(ChatFormatting.RED));

            return true;
        }

        final ServerLevel level = player.m_284548_();
        final RandomSource random = player.m_217043_();
        // no player to invade: a host phantom is summoned near the caller
        final InvaderEntity host = phantom(level, spotNear(level, player.m_20182_(), InvaderConfig.SPAWN_DISTANCE.get(),
                random), Colour.HOST, random);

        if (host == null)
        {
            return false;
        }

        final Fight f = open(Kind.RED_CALL, level);

        // Here the host phantom is both key and hostAi, and the sweep checks the key.
        join(f, host, true);
        f.key = host.m_20148_();
        f.hostAi = host.m_20148_();

        // zero to two orange cooperators for the host
        final double roll = random.m_188500_();
        // Rolls in [0, 0.5) give 0 cooperators (50%), [0.5, 0.85) give 1 (35%), and [0.85, 1) give
        // 2 (15%).
        final int coops = roll < 0.5 ? 0 : (roll < 0.85 ? 1 : 2);

        for (int i = 0; i < coops; i++)
        {
            final InvaderEntity coop = phantom(level, spotNear(level, host.m_20182_(), 4, random), Colour.ORANGE, random);

            // A failed spawn simply leaves the host with one fewer cooperator.
            if (coop != null)
            {
                join(f, coop, true);
            }
        }

        f.phantom = player.m_20148_();
        f.phantomColour = Colour.RED;
        // The caller takes side B with no return position, so close() does not move them.
        join(f, player, false);
        bringCooperators(f, player, false);

        // with two cooperators, a red helper joins the caller's side, spawned near them
        InvaderEntity helper = null;

        // The helper depends on the rolled count, not on how many cooperators actually spawned.
        if (coops >= 2)
        {
            helper = phantom(level, spotNear(level, player.m_20182_(), 4, random), Colour.RED, random);

            if (helper != null)
            {
                join(f, helper, false);
            }
        }

        player.m_213846_(Component.m_237113_("You invade: defeat ").m_130940_(ChatFormatting.RED)
                .m_7220_(host.summonDescription().m_6881_().m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_(coops == 0 ? ", alone." : (coops == 1 ? " and a cooperator."
                        : " and two cooperators - another red has come to help you.")).m_130940_(ChatFormatting.RED)));

        return true;
    }

    /** Drops all fight state. */
    public static void reset()
    {
        // Entities already in the world stay; only their fight membership is forgotten.
        FIGHTS.clear();
        OF.clear();
    }

    /** Failsafe sweep, every half second. */
    public static void tick(final MinecraftServer server)
    {
        now++;

        // Sweeps run on every tenth call, which is twice a second at 20 calls a second.
        if (FIGHTS.isEmpty() || now % 10 != 0)
        {
            return;
        }

        // Iterates over a copy because close() removes from FIGHTS inside the loop.
        for (final Fight f : new ArrayList<>(FIGHTS.values()))
        {
            final ServerLevel level = server.m_129880_(f.dimension);

            if (level == null)
            {
                // close() accepts a missing level; nobody is messaged and no invader is sent home.
                close(server, f, null);

                continue;
            }

            // Checks here use multiples of 10, so they fall on sweep calls: 200 gives every
            // twentieth sweep, and 20 below gives every second one.
            if (Boolean.getBoolean("bksinvaders.fighttest") && now % 200 == 0)
            {
                final StringBuilder sb = new StringBuilder();

                for (final UUID id : f.sideA)
                {
                    sb.append(state(level, id, "A"));
                }

                for (final UUID id : f.sideB)
                {
                    sb.append(state(level, id, "B"));
                }

                BksInvaders.LOGGER.info("[invaders fighttest] {} t={}s{}", f.id, (now - f.started) / 20, sb);
            }

            // the phantom player's body shows its colour
            if (f.phantom != null && now % 20 == 0)
            {
                final ServerPlayer p = server.m_6846_().m_11259_(f.phantom);

                if (p != null && f.phantomColour.dust != null)
                {
                    p.m_284548_().m_8767_(new DustParticleOptions(f.phantomColour.dust, 1.0F),
                            p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(), 6, 0.3, 0.6, 0.3, 0.0);
                }
            }

            // a phantom gone offline ends the fight
            if (f.phantom != null && server.m_6846_().m_11259_(f.phantom) == null)
            {
                // This check comes before the 40-call grace, so a fight ends at once if its
                // summoned player disconnects.
                close(server, f, "The phantom has left.");

                continue;
            }

            // For the first 40 calls (four sweeps), no liveness is checked, so members just
            // spawned are not counted missing.
            if (now - f.started < 40)
            {
                continue;
            }

            // The key is checked first, so its defeat message wins over the host checks below.
            if (!alive(server, level, f, f.key))
            {
                close(server, f, switch (f.kind)
                {
                    case INVASION -> "The invader has been defeated.";
                    case BLUE_CALL -> "The invader has been destroyed. Your duty is fulfilled.";
                    case RED_CALL -> "Host of fingers vanquished.";
                });

                continue;
            }

            // an invasion whose host player has fallen or left is over
            if (f.kind == Kind.INVASION && f.hostPlayer != null && !alive(server, level, f, f.hostPlayer))
            {
                close(server, f, null);

                continue;
            }

            // a blue call ends when the host phantom falls
            if (f.kind == Kind.BLUE_CALL && f.hostAi != null && !alive(server, level, f, f.hostAi))
            {
                close(server, f, "The host has fallen. You are sent home.");

                continue;
            }

            // a red call runs at most the configured minutes
            if (f.kind == Kind.RED_CALL && now - f.started > InvaderConfig.RED_CALL_MINUTES.get() * 60L * 20L)
            {
                close(server, f, "The invasion has run its time. You are sent home.");

                continue;
            }

            // once per invasion, 15 seconds in, a blue hunter may come to the host's aid
            if (f.kind == Kind.INVASION && !f.blueRolled && now - f.started >= BLUE_DELAY && f.hostPlayer != null)
            {
                f.blueRolled = true;

                final ServerPlayer host = server.m_6846_().m_11259_(f.hostPlayer);

                // The chance is compared with a double in [0, 1): 0.25 brings a blue to about one
                // invasion in four, and 0 never brings one.
                if (host != null && host.m_217043_().m_188500_() < InvaderConfig.BLUE_HELP_CHANCE.get())
                {
                    final InvaderEntity blue = phantom(level, spotNear(level, host.m_20182_(), 6, host.m_217043_()),
                            Colour.BLUE, host.m_217043_());

                    if (blue != null)
                    {
                        join(f, blue, true);
                        host.m_213846_(blue.summonDescription().m_130940_(ChatFormatting.BLUE)
                                .m_7220_(Component.m_237113_(", a hunter, has come to help you.").m_130940_(ChatFormatting.GRAY)));
                    }
                }
            }
        }
    }

    /** Debug: what a participant is doing - health and what it is fighting - for the diag line. */
    private static String state(final ServerLevel level, final UUID id, final String side)
    {
        // Looks only in the fight's level, so a member in another level shows as "gone".
        final Entity e = level.m_8791_(id);

        if (!(e instanceof LivingEntity l))
        {
            return " | " + side + " gone";
        }

        final LivingEntity target = l instanceof Mob m ? m.m_5448_() : null;

        return String.format(Locale.ROOT, " | %s %s hp %.0f target %s", side, l.m_7755_().getString(),
                l.m_21223_(), target == null ? "none" : target.m_7755_().getString()
                + String.format(Locale.ROOT, " at %.1f", target.m_20270_(l)));
    }

    /** Liveness of a member. An online player is alive while alive; a member the level can't find
     *  counts as defeated only after it has stayed missing for ten consecutive sweeps, so a
     *  transient chunk unload doesn't resolve the fight. */
    private static boolean alive(final MinecraftServer server, final ServerLevel level, final Fight f, @Nullable final UUID id)
    {
        // A fight without this id counts it as defeated at its first check.
        if (id == null)
        {
            return false;
        }

        final ServerPlayer p = server.m_6846_().m_11259_(id);

        // Players are found anywhere on the server and are never counted as missing. An offline
        // player falls through to the level lookup and starts the missing count.
        if (p != null)
        {
            return p.m_6084_();
        }

        final Entity e = level.m_8791_(id);

        if (e == null)
        {
            // gone this sweep (and it isn't a player): tolerate a few sweeps before declaring it defeated
            final int n = f.missing.merge(id, 1, Integer::sum);

            // Sweeps 1 to 9 still count as alive; the 10th consecutive miss, about five seconds at
            // two sweeps a second, counts as defeated.
            return n < 10;
        }

        // Being found again restarts the count, so only an unbroken absence ends the fight.
        f.missing.remove(id);

        return e instanceof LivingEntity l && l.m_6084_() && !e.m_213877_();
    }

    /** Ends a fight: players get the message, summoned invaders go home and the phantom player returns. */
    private static void close(final MinecraftServer server, final Fight f, @Nullable final String message)
    {
        // Removed before anything else, so a later sweep cannot close it again.
        FIGHTS.remove(f.id);
        BksInvaders.LOGGER.debug("[invaders fight] {} ({}) closed: {}", f.id, f.kind, message);

        if (Boolean.getBoolean("bksinvaders.fighttest"))
        {
            BksInvaders.LOGGER.info("[invaders fighttest] {} closed after {} ticks: {}", f.id, now - f.started, message);
        }

        final ServerLevel level = server.m_129880_(f.dimension);
        final List<UUID> all = new ArrayList<>(f.sideA);

        all.addAll(f.sideB);

        for (final UUID id : all)
        {
            OF.remove(id);

            final ServerPlayer p = server.m_6846_().m_11259_(id);

            if (p != null)
            {
                if (message != null)
                {
                    p.m_213846_(Component.m_237113_(message).m_130940_(ChatFormatting.GOLD));
                }
            }
            else
            {
                // Without the level, summoned invaders can't be found and are left where they are.
                final Entity e = level == null ? null : level.m_8791_(id);

                // summoned invaders go home; a player's own cooperator stays with them
                if (e instanceof final InvaderEntity inv && inv.m_6084_() && inv.allyOf() == null)
                {
                    goHome(level, inv);
                }
            }
        }

        // the phantom player returns to where they came from
        if (f.phantom != null && f.returnPos != null && f.returnDim != null)
        {
            final ServerPlayer p = server.m_6846_().m_11259_(f.phantom);
            final ServerLevel back = server.m_129880_(f.returnDim);

            // If the return level is gone, the player stays where they are.
            if (p != null && back != null)
            {
                p.m_8999_(back, f.returnPos.f_82479_, f.returnPos.f_82480_, f.returnPos.f_82481_, p.m_146908_(), p.m_146909_());
            }
        }
    }

    private static void goHome(final ServerLevel level, final InvaderEntity inv)
    {
        level.m_8767_(ParticleTypes.f_123755_, inv.m_20185_(), inv.m_20186_() + 1.0, inv.m_20189_(), 24, 0.3, 0.6, 0.3, 0.02);
        inv.m_146870_();
    }
    // ----- death settlement ---------------------------------------------------------------------

    /** Fight death hook. Returns {@code true} when the dead player was the fight's phantom, who is
     *  healed and sent home instead of dying; false otherwise, and for non-members. */
    public static boolean onDeath(final LivingEntity dead)
    {
        final Fight f = OF.get(dead.m_20148_());

        if (f == null)
        {
            return false;
        }

        // Settlement must run before close(), which empties OF; settleDeath() skips any player who
        // no longer maps to this fight.
        settleDeath(dead, f);

        // the phantom player doesn't die: a quarter of their health back, and home they go
        if (dead instanceof ServerPlayer p && dead.m_20148_().equals(f.phantom))
        {
            // For example, max health 20 gives 5. The floor of 1 covers a max health below 4.
            p.m_21153_(Math.max(1, p.m_21233_() * 0.25F));
            p.m_20095_();
            p.m_21219_();
            p.m_213846_(Component.m_237113_(f.phantomColour == Colour.RED ? "You have been defeated. You are sent home."
                    : "You have fallen. You are sent home.").m_130940_(ChatFormatting.GOLD));
            close(p.f_8924_, f, null);

            return true;
        }

        return false;
    }

    /** The first decisive death, or the phantom's own, settles the ratings of the host player and
     *  the phantom: a player wins a decisive death when the dead stood on the other side. */
    private static void settleDeath(final LivingEntity dead, final Fight f)
    {
        // Runs on the server only, and at most once per fight.
        if (f.rewarded || dead.m_20194_() == null)
        {
            return;
        }

        final UUID id = dead.m_20148_();
        // A blue phantom's death is not decisive. It still settles, but only for the phantom, as a
        // loss, because the host is added only for decisive deaths.
        final boolean decisive = id.equals(f.key) || id.equals(f.hostPlayer) || id.equals(f.hostAi)
                || (id.equals(f.phantom) && f.phantomColour == Colour.RED);

        if (!decisive && !id.equals(f.phantom))
        {
            return;
        }

        // Set before the payouts, so a second death in the same fight pays nothing.
        f.rewarded = true;

        final Set<UUID> players = new LinkedHashSet<>();

        if (decisive && f.hostPlayer != null)
        {
            players.add(f.hostPlayer);
        }

        if (f.phantom != null)
        {
            players.add(f.phantom);
        }

        for (final UUID player : players)
        {
            // Skips players who have left this fight, for example by joining another one.
            if (OF.get(player) != f)
            {
                continue;
            }

            // A win means the player and the dead stood on different sides. If the host on A dies,
            // a red phantom on B wins (false != true) and the host loses (true != true is false).
            final boolean won = decisive && (f.sideA.contains(player) != f.sideA.contains(id));
            final PlayerRecord record = ColosseumRecords.of(dead.m_20194_()).record(player);

            // The rank is taken from the rating as it stands before this result.
            Crowns.result(dead.m_20194_(), player, won, Ranks.rank(record.rating));
        }
    }
    // ----- steering -----------------------------------------------------------------------------

    /** Per-tick steering for fight members: ally/enemy targeting plus cooperator following. */
    public static void steer(final InvaderEntity self)
    {
        // Steering runs only in server levels.
        if (!(self.m_9236_() instanceof final ServerLevel level))
        {
            return;
        }

        final MinecraftServer server = level.m_7654_();
        @Nullable Fight f = OF.get(self.m_20148_());

        // a cooperator outside any fight goes home when its summoner is gone, out of time or in another
        // level; otherwise it joins the summoner's fight
        if (f == null && self.allyOf() != null)
        {
            @Nullable final ServerPlayer ally = server.m_6846_().m_11259_(self.allyOf());

            // Expiry is compared on the same clock orange() used to set allyUntil().
            if (ally == null || server.m_129783_().m_46467_() >= self.allyUntil() || ally.m_9236_() != level)
            {
                if (ally != null)
                {
                    ally.m_213846_(Component.m_237113_(self.m_7755_().getString()).m_130940_(ChatFormatting.GOLD)
                            .m_7220_(Component.m_237113_(" has returned to their world.").m_130940_(ChatFormatting.GRAY)));
                }

                goHome(level, self);

                return;
            }

            final Fight allyFight = OF.get(ally.m_20148_());

            if (allyFight == null)
            {
                // the ally isn't fighting: their cooperator fights what fights them, or follows
                @Nullable final LivingEntity mob = nearestMob(level, ally);

                self.m_6710_(mob);

                if (mob == null)
                {
                    follow(level, self, ally);
                }

                return;
            }

            // Joins on the summoner's side and carries on to targeting in this same call.
            join(allyFight, self, allyFight.sideA.contains(ally.m_20148_()));
            f = allyFight;
        }

        if (f == null)
        {
            return;
        }

        // nearest living enemy within 40 blocks in this level
        @Nullable LivingEntity best = null;
        // Compared with squared distances: 40 * 40 = 1600 is 40 blocks.
        double bestD = 40 * 40;

        for (final UUID id : f.enemiesOf(self.m_20148_()))
        {
            // Players are looked up server-wide first, then other entities in this level; both are
            // then limited to this level.
            @Nullable Entity e = server.m_6846_().m_11259_(id);

            if (e == null)
            {
                e = level.m_8791_(id);
            }

            if (e instanceof final LivingEntity l && l.m_6084_() && l.m_9236_() == level
                    && !(l instanceof Player p && (p.m_7500_() || p.m_5833_())))
            {
                final double d = l.m_20280_(self);

                if (d < bestD)
                {
                    bestD = d;
                    best = l;
                }
            }
        }

        // The target is set only when it changes; with no enemy in reach, best is null and the old
        // target is cleared.
        if (best != self.m_5448_())
        {
            self.m_6710_(best);
        }

        // no enemy in reach: a cooperator follows its summoner instead of standing alone
        if (best == null && self.allyOf() != null)
        {
            @Nullable final ServerPlayer ally = server.m_6846_().m_11259_(self.allyOf());

            if (ally != null)
            {
                follow(level, self, ally);
            }
        }
    }

    /** The nearest monster within 14 blocks of the ally that targets them or is closer than 10 blocks. */
    @Nullable
    private static LivingEntity nearestMob(final ServerLevel level, final ServerPlayer ally)
    {
        // Invaders are excluded, so a cooperator never turns on another invader outside a fight.
        return level.m_6443_(Monster.class, ally.m_20191_().m_82400_(14),
                m -> m.m_6084_() && !(m instanceof InvaderEntity)
                        && (m.m_5448_() == ally || m.m_20270_(ally) < 10.0F))
                .stream().min(Comparator.comparingDouble(m -> m.m_20280_(ally))).orElse(null);
    }

    /** Keeps a cooperator with its summoner: teleports near them past 24 blocks, walks past 5, stops otherwise. */
    private static void follow(final ServerLevel level, final InvaderEntity self, final ServerPlayer ally)
    {
        final double d = self.m_20270_(ally);

        if (d > 24)
        {
            // If no spot near the summoner qualifies, the cooperator stays where it is this tick.
            final Vec3 at = spotNearOrNull(level, ally.m_20182_(), 3, self.m_217043_());

            if (at != null)
            {
                level.m_8767_(ParticleTypes.f_123755_, self.m_20185_(), self.m_20186_() + 1.0, self.m_20189_(), 16, 0.3, 0.6, 0.3, 0.02);
                self.m_21573_().m_26573_();
                self.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
            }
        }
        else if (d > 5)
        {
            self.m_21573_().m_5624_(ally, 1.0D);
            self.body().follow(d > 10);
        }
        else
        {
            self.m_21573_().m_26573_();
        }
    }

    // ----- debug spawn --------------------------------------------------------------------------

    /** Debug: a host phantom and a red phantom eight blocks apart, set up as a blue-call fight. */
    public static void testFight(final ServerLevel level, final Vec3 at)
    {
        // No player is in this fight, so closing it messages no one and teleports no one.
        final RandomSource random = level.m_213780_();
        @Nullable final InvaderEntity host = phantom(level, at, Colour.HOST, random);
        @Nullable final InvaderEntity red = phantom(level, at.m_82520_(8, 0, 0), Colour.RED, random);

        if (host == null || red == null)
        {
            BksInvaders.LOGGER.info("[invaders fighttest] could not make the phantoms");

            return;
        }

        final Fight f = open(Kind.BLUE_CALL, level);

        join(f, host, true);
        join(f, red, false);
        f.key = red.m_20148_();
        f.hostAi = host.m_20148_();
        BksInvaders.LOGGER.info("[invaders fighttest] {} (host) vs {} (red) in {}",
                host.m_7755_().getString(), red.m_7755_().getString(), f.id);
    }

    /** Open fights, for reporting. */
    public static int open()
    {
        // Counts fights still in FIGHTS; closed ones are already removed.
        return FIGHTS.size();
    }

    // ----- shared helpers -----------------------------------------------------------------------

    /** A dressed phantom invader of a random tier and personality, spawned at the given spot. */
    @Nullable
    private static InvaderEntity phantom(final ServerLevel level, final Vec3 at, final Colour colour, final RandomSource random)
    {
        @Nullable final InvaderEntity inv = InvaderEntities.INVADER.get().m_20615_(level);

        if (inv == null)
        {
            return null;
        }

        inv.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, random.m_188501_() * 360.0F, 0.0F);

        // hi is raised to lo when configured below it, so the bound is at least 1. A range of 2 to
        // 5 gives four equally likely tiers.
        final int lo = InvaderConfig.PHANTOM_TIER_MIN.get(), hi = Math.max(lo, InvaderConfig.PHANTOM_TIER_MAX.get());
        final int tier = lo + random.m_188503_(hi - lo + 1);
        final Personality rolled = InvaderIdentity.rollPersonality(random);
        final Personality mind = new Personality(rolled.shares, new Tier(tier));
        final InvaderIdentity.Name who = InvaderIdentity.rollName(random);

        inv.dressAs(mind, Arms.rollWeapon(random, mind.tier.level()), who.name(), who.title(), random);
        inv.finishSpawn(level);
        inv.setColour(colour);
        level.m_7967_(inv);
        level.m_8767_(ParticleTypes.f_123755_, at.f_82479_, at.f_82480_ + 1.0, at.f_82481_, 24, 0.3, 0.6, 0.3, 0.02);

        return inv;
    }

    /** A standable spot near a point; falls back to the point itself. */
    public static Vec3 spotNear(final ServerLevel level, final Vec3 centre, final double radius, final RandomSource random)
    {
        final Vec3 v = spotNearOrNull(level, centre, radius, random);

        // The fallback is the centre itself, which may not be standable.
        return v == null ? centre : v;
    }

    /** A standable spot on a ring around a point, within the point's height band, or {@code null}
     *  when none of 24 candidates qualifies. */
    @Nullable
    public static Vec3 spotNearOrNull(final ServerLevel level, final Vec3 centre, final double radius, final RandomSource random)
    {
        // A random start angle, then 24 candidates 15 degrees apart, so one call covers the whole
        // ring.
        final float start = random.m_188501_() * ((float) Math.PI * 2.0F);

        for (int i = 0; i < 24; i++)
        {
            final float angle = start + ((float) Math.PI * 2.0F) * i / 24.0F;
            // the ring wanders up to 1 block in or out per spot
            final double r = Math.max(1.5D, radius + random.m_188500_() * 2.0D - 1.0D);
            final int x = Mth.m_14107_(centre.f_82479_ + Math.cos(angle) * r);
            final int z = Mth.m_14107_(centre.f_82481_ + Math.sin(angle) * r);
            // a surface more than 6 blocks off the centre's height is replaced by a search
            // within 3 blocks of the centre's height
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);

            // For example, with the centre at y 64, surfaces from 58 to 70 are kept, and anything
            // else is replaced by the search at 67 down to 61.
            if (Math.abs(y - centre.f_82480_) > 6)
            {
                // Sentinel meaning no standable height was found in the band.
                y = Integer.MIN_VALUE;

                // Searching from top to bottom, the highest standable block wins.
                for (int dy = 3; dy >= -3; dy--)
                {
                    if (standable(level, new BlockPos(x, Mth.m_14107_(centre.f_82480_) + dy, z)))
                    {
                        y = Mth.m_14107_(centre.f_82480_) + dy;

                        break;
                    }
                }

                if (y == Integer.MIN_VALUE)
                {
                    continue;
                }
            }

            if (standable(level, new BlockPos(x, y, z)))
            {
                // Block coordinates plus 0.5 place the spot in the middle of the block.
                return new Vec3(x + 0.5, y, z + 0.5);
            }
        }

        return null;
    }

    private static boolean standable(final ServerLevel level, final BlockPos pos)
    {
        // Tests pos with the block under it and the one over it, so the spot must fit a body two
        // blocks tall, with no fluid at either body block.
        return level.m_8055_(pos.m_7495_()).m_280555_() && !level.m_8055_(pos).m_280555_()
                && !level.m_8055_(pos.m_7494_()).m_280555_()
                && level.m_6425_(pos).m_76178_() && level.m_6425_(pos.m_7494_()).m_76178_();
    }
}
