package com.welneto.colosseum;

import com.welneto.BksInvaders;
import com.welneto.entity.InvaderEntity;
import com.welneto.invader.Archetype;
import com.welneto.invader.Arms;
import com.welneto.invader.InvaderIdentity;
import com.welneto.invader.MadeInvader;
import com.welneto.invader.MadeInvaders;
import com.welneto.invader.Personality;
import com.welneto.invader.Tier;
import com.welneto.progression.MilestoneAwards;
import com.welneto.registry.InvaderEntities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Every fight in the colosseum, from a duel to a Trial of Seven.
 *
 * <p>{@link Spec#size} is the number of fighters a side, from 1 (a duel) to 7 (the Trial of Seven).
 * A ranked fight draws its opponent by your rank ({@link #startRanked(ServerPlayer, Arena, int)});
 * a custom fight lets you pick the opponent's style, weapon, grip, armour and size
 * ({@link #startCustom}).
 *
 * <p>Every match has a leader, and each player and invader in it maps to the same match, so a
 * fight is settled once, not once per fighter. A duel is simply a team of one.
 */
public final class Matches {

    /** Ticks of countdown before the fighters are released. */
    private static final int COUNTDOWN = 60;

    /**
     * Everything about a fight, reduced to one record.
     *
     * @param ranked   true for a fight drawn by rank; custom fights are labelled apart.
     * @param tier     opponent tier.
     * @param style    a fighting style to parse for a custom opponent, or null.
     * @param weaponId an item id to arm a custom opponent with, or null.
     * @param hold     which hand to wield it in.
     * @param armour   the gear a custom opponent wears.
     * @param size     fighters a side: 1 = a duel, 7 = a Trial of Seven.
     * @param made     made invaders to field as the enemy side, in order, or null.
     */
    public record Spec(boolean ranked, int tier, @Nullable String style,
                       @Nullable String weaponId, @Nullable Arms.Hold hold,
                       @Nullable Arms.Armour armour, int size,
                       @Nullable List<MadeInvader> made) {}

    /**
     * One player's record in a match. A duel has one; a team fight has one per player in the ring,
     * and the match is settled when a whole side is down.
     */
    private static final class Seat {
        float dealt, taken;
        int hitsLanded, hitsTaken;
        /**
         * Once set, it stays set for the rest of the match.
         */
        boolean out; // left the ring, left the game or fell; no longer in the fight
    }

    private static final class Match {
        /** The match is keyed by its leader, so a fight being broken up or ended runs once. */
        final UUID leader;
        /** Every PLAYER fighting, keyed by id. A singleton on a duel. */
        final Map<UUID, Seat> players = new LinkedHashMap<>();
        /** Invaders fighting on the players' side. */
        final Set<UUID> allies = new LinkedHashSet<>();
        /** The other side. */
        final Set<UUID> enemies = new LinkedHashSet<>();
        /** Who has already fallen this fight. */
        final Set<UUID> fallen = new LinkedHashSet<>();
        /** Private opposing-side duel assignments keyed by fighter. */
        final DuelAssignments opponents = new DuelAssignments();
        final ResourceKey<Level> dimension;
        final Arena arena;
        final boolean ranked;
        final int size;
        final int tier;
        final String style;
        final String weaponClass;
        /**
         * A reading of the tick counter, not wall time.
         */
        final int startedAt;
        boolean fighting;
        String outWhy = "you fell";

        Match(UUID leader, ResourceKey<Level> dimension, Arena arena, boolean ranked, int size,
              int tier, String style, String weaponClass, int startedAt) {
            this.leader = leader; this.dimension = dimension; this.arena = arena;
            this.ranked = ranked; this.size = size;
            this.tier = tier; this.style = style; this.weaponClass = weaponClass; this.startedAt = startedAt;
        }

        /**
         * Side A is every player plus the allied invaders; everyone else in the match is an enemy.
         */
        boolean sideA(UUID id) { return players.containsKey(id) || allies.contains(id); }
        /** A duel reads as a duel; anything bigger names its size. */
        String label() { return size == 1 ? "duel" : size + "v" + size; }
    }

    /**
     * Many keys point at one Match: one per player here, one per invader below.
     */
    private static final Map<UUID, Match> BY_PLAYER = new HashMap<>();
    private static final Map<UUID, Match> BY_INVADER = new HashMap<>();
    private static int now;

    private Matches() {}

    /** Test seam: match players without a live connection. */
    public static volatile Function<UUID, ServerPlayer> testPlayer;

    @Nullable
    static ServerPlayer player(MinecraftServer server, UUID id) {
        ServerPlayer p = server.m_6846_().m_11259_(id);
        // Falls back to the test seam only when no online player has that id.
        return p != null ? p : (testPlayer != null ? testPlayer.apply(id) : null);
    }

    public static boolean inMatch(UUID player) {
        // Counts arena battles too, so a player cannot be in both kinds of fight at once.
        return BY_PLAYER.containsKey(player) || ArenaBattles.contains(player);
    }

    public static boolean isMatchInvader(UUID invader) {
        return BY_INVADER.containsKey(invader) || ArenaBattles.contains(invader);
    }

    /** Whether two fighters are on the same side of a match. */
    public static boolean allied(Entity a, Entity b) {
        if (ArenaBattles.contains(a.m_20148_())) return ArenaBattles.allied(a, b);
        Match m = BY_INVADER.get(a.m_20148_());
        if (m == null) m = BY_PLAYER.get(a.m_20148_());
        // A fighter is never allied with itself, and a fighter in no match is allied with no one.
        if (m == null || a == b) return false;

        UUID x = a.m_20148_(), y = b.m_20148_();
        boolean inX = m.sideA(x) || m.enemies.contains(x);
        boolean inY = m.sideA(y) || m.enemies.contains(y);
        // Both must belong to this match; an outsider is never an ally.
        return inX && inY && (m.sideA(x) == m.sideA(y));
    }

    /** Start a ranked fight against opponents drawn by rank. */
    public static void startRanked(ServerPlayer player, Arena arena, int size) {
        PlayerRecord r = ColosseumRecords.of(player.f_8924_).record(player.m_20148_());
        // Ranked size is clamped to 1..7 whatever the caller passes.
        int tier = Ranks.opponentTier(r.rating, player.m_217043_());
        // Ranked draws the opponent by rank, not by choice.
        start(player, arena, new Spec(true, tier, null, null, null, null, Mth.m_14045_(size, 1, 7), null));
    }

    /**
     * Start a RANKED fight in one of the dial's modes. A two-sided fight that is not a deathmatch
     * runs here; every other format goes to {@link ArenaBattles}.
     */
    public static void startRankedFormat(ServerPlayer player, Arena arena, int mode,
                                         boolean deathmatch) {
        int tier = Ranks.opponentTier(ColosseumRecords.of(player.f_8924_)
                .record(player.m_20148_()).rating, player.m_217043_());
        Spec spec = new Spec(true, tier, null, null, null, null, ColosseumOptions.sizeOf(mode), null);
        // Only a two-team fight without deathmatch is run by this class.
        if (deathmatch || ColosseumOptions.teamsOf(mode) != 2) {
            ArenaBattles.start(player, arena, spec, mode, deathmatch);
        } else {
            start(player, arena, spec);
        }
    }

    /** Start a CUSTOM fight that is not a deathmatch. */
    public static void startCustom(ServerPlayer player, Arena arena, int[] choice) {
        startCustom(player, arena, choice, false);
    }

    /**
     * choice holds the mode, style, tier, class, item, grip and armour at indices 0 to 6. All
     * indices except the tier are clamped into range.
     */
    public static void startCustom(ServerPlayer player, Arena arena, int[] choice, boolean deathmatch) {
        List<String> styles = ColosseumOptions.styles();
        String style = styles.get(Mth.m_14045_(choice[1], 0, styles.size() - 1));
        String cls = ColosseumOptions.CLASSES[Mth.m_14045_(choice[3], 0, ColosseumOptions.CLASSES.length - 1)];
        List<String> items = Arms.itemsOf(cls);
        // A class with no listed items uses the class name itself as the weapon id.
        String item = items.isEmpty() ? cls : items.get(Mth.m_14045_(choice[4], 0, items.size() - 1));
        Spec spec = new Spec(false, choice[2], style, item,
                ColosseumOptions.grip(choice[5]), ColosseumOptions.armour(choice[6]),
                ColosseumOptions.sizeOf(choice[0]), null);
        // Two sides and no deathmatch run here; any other format is an arena battle.
        if (deathmatch || ColosseumOptions.teamsOf(choice[0]) != 2) {
            ArenaBattles.start(player, arena, spec, choice[0], deathmatch);
        } else {
            start(player, arena, spec);
        }
    }

    /**
     * Summon a fight of made invaders: the chosen one leads, and the rest of the side is filled
     * at random from the other made invaders, up to the mode's size.
     */
    public static void startMade(ServerPlayer player, Arena arena, MadeInvader chosen, int mode) {
        int size = ColosseumOptions.sizeOf(mode);
        List<MadeInvader> side = new ArrayList<>();
        side.add(chosen);
        List<MadeInvader> others = MadeInvaders.of(player.f_8924_).all();
        // Removed by key so the chosen invader is not drawn twice.
        others.removeIf(o -> o.key().equals(chosen.key()));
        // Seeded from the player's random so the shuffle follows from one draw.
        Collections.shuffle(others, new Random(player.m_217043_().m_188505_()));
        for (MadeInvader o : others) {
            // The chosen invader always leads. If there are fewer made invaders than seats,
            // dressed rolls the rest at the chosen tier.
            if (side.size() < size) side.add(o);
        }
        start(player, arena, new Spec(false, chosen.tier, null, null, null, null, size, side));
    }

    private static void start(ServerPlayer player, Arena arena, Spec spec) {
        if (inMatch(player.m_20148_())) {
            player.m_213846_(Component.m_237113_("You are in a fight already.")
                    .m_130940_(ChatFormatting.RED));
            return;
        }
        if (!arena.contains(player.m_20182_())) {
            player.m_213846_(Component.m_237113_("Step inside the ring first.")
                    .m_130940_(ChatFormatting.RED));
            return;
        }
        // A Trial of Seven refuses a ring narrower than 60 blocks either way.
        boolean trial = spec.size() == 7;
        // The narrower side of the ring decides, so 64 x 40 fails.
        if (trial && Math.min(arena.width(), arena.depth()) < 60) {
            player.m_213846_(Component.m_237113_(
                    "A Trial of Seven needs a ring of at least 60 x 60 - the big colosseum.")
                    .m_130940_(ChatFormatting.RED));
            return;
        }
        ServerLevel level = player.m_284548_();
        RandomSource random = level.m_213780_();

        // A team fight without made invaders rolls both lineups TOGETHER - weapons told apart by
        // class, styles cycled - enemies first, then the allies.
        List<Object[]> lineup = spec.size() > 1 && spec.made() == null
                ? trialLineup(random, spec.size() * 2 - 1, spec.tier()) : null;

        // The team: you first, then any free player standing in the ring, up to the side's size.
        List<ServerPlayer> team = new ArrayList<>();
        team.add(player);
        for (ServerPlayer other : level.m_6907_()) {
            // The team is capped at the side's size; players beyond it are simply not enrolled.
            if (team.size() >= spec.size()) break;
            if (other == player || inMatch(other.m_20148_()) || other.m_5833_()) continue;
            if (arena.contains(other.m_20182_())) team.add(other);
        }

        // A duel's opponent spawns at the point of the ring farthest from you.
        Vec3 far = arena.farthestFrom(level, player.m_20182_());
        List<Vec3> playerSpots = team.stream().map(ServerPlayer::m_20182_).toList();
        List<Vec3> occupied = new ArrayList<>();

        List<InvaderEntity> enemies = new ArrayList<>();
        List<InvaderEntity> allies = new ArrayList<>();
        String weaponClass = "", style = "";
        int tier = spec.tier();

        // A team fight lines the sides up: a red line for the enemies and a blue one for your side.
        List<Vec3> redLine = spec.size() > 1 ? arena.line(level, false, spec.size()) : null;
        List<Vec3> blueLine = spec.size() > 1 ? arena.line(level, true, spec.size()) : null;
        if (blueLine != null) {
            // You take the blue slot nearest you, so your allies take the others.
            blueLine.sort(Comparator.comparingDouble(v -> v.m_82557_(player.m_20182_())));
            // The blue slot nearest the leader is dropped, so allies spread over the rest of the
            // blue line.
            blueLine.remove(0);
        }

        for (int i = 0; i < spec.size(); i++) {
            InvaderEntity e = lineup != null
                    ? trialFighter(level, lineup.get(i), tier, random)
                    : dressed(level, spec, random, true, i);
            // Invaders are only added to the world further down, so returning here or at the spot
            // checks leaves nothing spawned and nothing registered.
            if (e == null) return;
            if (i == 0) { weaponClass = classOf(e.m_21205_()); style = e.personality().label(); }

            Vec3 at = redLine != null ? redLine.get(i) : far;
            if (spec.size() > 1) {
                // Enemies keep 8 blocks from the players and from each other; allies, below, keep
                // only 4.
                at = arena.spacedSpot(level, at, playerSpots, occupied, 8.0);
            }
            if (at == null) {
                player.m_213846_(Component.m_237113_(
                        "Not enough clear arena floor for separated teams. Move your team together or use a larger ring.")
                        .m_130940_(ChatFormatting.RED));
                return;
            }
            place(e, at, player.m_20182_());
            occupied.add(at);
            enemies.add(e);
        }
        // Seats already taken by players get no ally, so the ally count is size minus the team's
        // size.
        for (int i = team.size(); i < spec.size(); i++) {
            // Ally i takes entry size + i - 1. In a 3v3 with only the leader, i = 1 and 2 read
            // entries 3 and 4; with two players, i = 2 reads entry 4 and entry 3 goes unused.
            InvaderEntity a = lineup != null
                    ? trialFighter(level, lineup.get(spec.size() + i - 1), tier, random)
                    // Allies fill the seats no player took, rolled like ranked opponents.
                    : dressed(level, new Spec(true, tier, null, null, null, null,
                    spec.size(), null),
                    random, false, i);
            if (a == null) return;

            Vec3 at = blueLine != null && !blueLine.isEmpty()
                    ? blueLine.remove(0) : player.m_20182_();
            at = arena.spacedSpot(level, at, playerSpots, occupied, 4.0);
            if (at == null) {
                player.m_213846_(Component.m_237113_(
                        "Not enough clear arena floor for separated teams. Move your team together or use a larger ring.")
                        .m_130940_(ChatFormatting.RED));
                return;
            }
            place(a, at, far);
            occupied.add(at);
            allies.add(a);
        }

        // Every team fighter is marked with its side before it is added to the world: red across
        // the ring, blue on yours. A duel marks none.
        if (spec.size() > 1) {
            for (InvaderEntity e : enemies) e.markTeam("red");
            for (InvaderEntity a : allies) a.markTeam("blue");
        }

        // A team fight's style label carries its size, as in "3v3 " followed by the style.
        Match m = new Match(player.m_20148_(), level.m_46472_(), arena, spec.ranked(), spec.size(),
                tier, spec.size() == 1 ? style : spec.size() + "v" + spec.size() + " " + style,
                weaponClass, now);
        // Enrol the WHOLE team: every member fights, and every member can win or fall.
        for (ServerPlayer p : team) { m.players.put(p.m_20148_(), new Seat()); BY_PLAYER.put(p.m_20148_(), m); }
        for (InvaderEntity e : enemies) { m.enemies.add(e.m_20148_()); BY_INVADER.put(e.m_20148_(), m); }
        for (InvaderEntity a : allies) { m.allies.add(a.m_20148_()); BY_INVADER.put(a.m_20148_(), m); }

        for (InvaderEntity e : enemies) {
            e.tally().label(spec.ranked() ? "COLOSSEUM-R" : "COLOSSEUM-C",
                    (spec.ranked() ? "ranked " : "custom ") + m.label() + " | arena "
                            + arena.width() + "x" + arena.depth());
            // Enemies are registered in BY_INVADER before they join the world, so from their first
            // tick mayTarget finds the match and, with fighting still false, holds their aggro
            // through the countdown.
            level.m_7967_(e);
            smoke(level, e.m_20182_());
        }
        for (InvaderEntity a : allies) {
            level.m_7967_(a);
            smoke(level, a.m_20182_());
        }
        level.m_6263_(null, far.f_82479_, far.f_82480_, far.f_82481_, SoundEvents.f_11699_,
                SoundSource.PLAYERS, 1.0F, 0.8F);

        String kind = (spec.ranked() ? "Ranked " : "Custom ") + m.label();
        StringBuilder who = new StringBuilder();
        for (InvaderEntity e : enemies) {
            if (who.length() > 0) who.append(", ");
            who.append(e.summonDescription().getString());
        }
        // Only ranked duels and trials count for rank; otherwise say where the result goes.
        String note = spec.ranked() && (spec.size() == 1 || trial) ? ""
                : spec.size() > 1 ? " (team fights go into your record, not your rank)"
                : " (does not count for your rank)";
        for (ServerPlayer p : team) {
            p.m_213846_(Component.m_237113_(kind + ": " + who + note)
                    .m_130940_(ChatFormatting.GOLD));
            if (spec.size() > 1) {
                StringBuilder side = new StringBuilder("Your side: ");
                for (ServerPlayer q : team) side.append(q.m_7755_().getString()).append(", ");
                for (InvaderEntity a : allies) side.append(a.summonDescription().getString()).append(", ");
                p.m_213846_(Component.m_237113_(
                        side.substring(0, side.length() - 2)).m_130940_(ChatFormatting.BLUE));
            }
            title(p, "3", "", ChatFormatting.GOLD);
        }
    }

    // ----- Team lineups -----

    /**
     * Roll a team fight's lineups TOGETHER. Weapons are dealt from a DIFFERENT class before any
     * repeats, styles allowed at the tier cycle before repeating, and each entry is an array of
     * the weapon id and the {@link Archetype}.
     */
    static List<Object[]> trialLineup(RandomSource random, int n, int tier) {
        // A java.util.Random seeded from the level's random drives Collections.shuffle, so the
        // whole lineup follows from one draw.
        Random r = new Random(random.m_188505_());

        // Rotate across classes for variety, then FILL: every viable weapon, in a class-mixed
        // order, so no weapon is repeated while another is still unused.
        List<List<String>> byClass = new ArrayList<>();
        for (String cls : ColosseumOptions.CLASSES) {
            List<String> items = new ArrayList<>(Arms.itemsOf(cls));
            Collections.shuffle(items, r);
            if (!items.isEmpty()) byClass.add(items);
        }
        Collections.shuffle(byClass, r);
        List<String> weapons = new ArrayList<>();
        int round = 0;
        boolean more = true;
        // Round-robin over the shuffled classes: round k takes the k-th weapon of every class that
        // still has one. With classes [a1, a2] and [b1] and n = 4 this yields a1, b1, then a2, and
        // stops because no class has a third weapon.
        while (more && weapons.size() < n) {
            // more stays false once a whole round adds nothing, which ends the loop even when
            // fewer than n weapons exist.
            more = false;
            for (List<String> items : byClass) {
                if (round < items.size() && weapons.size() < n) {
                    weapons.add(items.get(round));
                    more = true;
                }
            }
            round++;
        }

        // Styles cycle too, so two invaders do not read as one mind.
        List<Archetype> styles = new ArrayList<>(Archetype.ALL);
        styles.removeIf(a -> a.minTier() > tier);
        Collections.shuffle(styles, r);

        List<Object[]> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // When no class lists any item, every fighter falls back to the iron sword.
            String weapon = weapons.isEmpty() ? "minecraft:iron_sword"
                    : weapons.get(i % weapons.size());
            // Needs at least one archetype whose minTier is at or below the tier, since the index
            // is taken modulo the list size.
            out.add(new Object[]{weapon, styles.get(i % styles.size())});
        }
        return out;
    }

    /** Draw and dress ONE team fighter from a pre-rolled lineup entry: the weapon named, the
     *  style from the entry's archetype at the tier, and a freshly rolled name and title. */
    @Nullable
    static InvaderEntity trialFighter(ServerLevel level, Object[] pick, int tier, RandomSource random) {
        InvaderEntity invader = InvaderEntities.INVADER.get().m_20615_(level);
        if (invader == null) return null;

        InvaderIdentity.Name who = InvaderIdentity.rollName(random);
        invader.dressAs(
                Personality.of((Archetype) pick[1], tier),
                InvaderEntity.weaponNamed((String) pick[0]),
                who.name(), who.title(), random);

        invader.setColosseum(true);
        invader.finishSpawn(level);
        return invader;
    }

    /**
     * Draw and dress one fighter for the spec: a made invader when the spec brings one for this
     * {@code index}, the player's chosen style and weapon for a custom enemy, or a rolled
     * personality and weapon at the spec's tier otherwise.
     */
    @Nullable
    static InvaderEntity dressed(ServerLevel level, Spec spec, RandomSource random,
                                 boolean enemy, int index) {
        InvaderEntity invader = InvaderEntities.INVADER.get().m_20615_(level);
        if (invader == null) return null;

        InvaderIdentity.Name who = InvaderIdentity.rollName(random);

        // A made invader is dressed as it was made.
        if (enemy && spec.made() != null && index < spec.made().size()) {
            spec.made().get(index).dress(invader, random);
        } else if (spec.ranked()) {
            // RANKED: a rolled personality and weapon at the drawn tier.
            Personality rolled = InvaderIdentity.rollPersonality(random);
            invader.dressAs(new Personality(rolled.shares, new Tier(spec.tier())),
                    Arms.rollWeapon(random, spec.tier()), who.name(), who.title(), random);
        } else if (enemy && spec.made() == null) {
            // A custom enemy: the chosen style, falling back to a duelist when it parses to nothing.
            List<Personality.Share> shares = Personality.parse(spec.style());
            // A style that parses to no shares falls back to a duelist, so the opponent is never
            // left without a mind.
            Personality mind = new Personality(shares.isEmpty()
                    ? Personality.parse("duelist") : shares, new Tier(spec.tier()));
            // The chosen weapon, grip and armour all go on the opponent.
            invader.dressAs(mind, InvaderEntity.weaponNamed(spec.weaponId()),
                    spec.hold(), spec.armour(), who.name(), who.title(), random);
        } else {
            // Anything else is rolled at the spec's tier.
            Personality rolled = InvaderIdentity.rollPersonality(random);
            invader.dressAs(new Personality(rolled.shares, new Tier(spec.tier())),
                    Arms.rollWeapon(random, spec.tier()), who.name(), who.title(), random);
        }

        invader.setColosseum(true);
        invader.finishSpawn(level);
        return invader;
    }

    /** Face the invader toward a point and set it down. */
    private static void place(InvaderEntity e, Vec3 at, Vec3 facing) {
        // atan2 of dz and dx in degrees, minus 90. A target straight along +z gives 90 - 90 = 0.
        float yaw = (float) (Mth.m_14136_(facing.f_82481_ - at.f_82481_, facing.f_82479_ - at.f_82479_)
                * (180.0 / Math.PI)) - 90.0F;
        e.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0.0F);
    }

    // ----- The loop -----

    public static void tick(MinecraftServer server) {
        // Arena battles are ticked before the early return, so they run even when no match is
        // active.
        ArenaBattles.tick(server);
        // The clock advances even when no match is running; startedAt and durations are read from
        // it.
        now++;
        if (BY_PLAYER.isEmpty()) return;
        // A team match sits in BY_PLAYER once per player, so the values are deduplicated to tick
        // each match once, then copied because close and end remove entries from BY_PLAYER while
        // this loop runs.
        for (Match m : new ArrayList<>(new LinkedHashSet<>(BY_PLAYER.values()))) {
            ServerLevel level = server.m_129880_(m.dimension);
            if (level == null) {
                close(m, "The ring's world is gone. No result.", server);
                continue;
            }

            // THE STONE IS LOAD-BEARING. Break it and the colosseum collapses: the fighters
            // vanish, and the fight is not scored either way - it was never finished.
            if (!(level.m_8055_(m.arena.stone).m_60734_() instanceof ColosseumStoneBlock)) {
                for (UUID id : all(m)) {
                    Entity e = level.m_8791_(id);
                    if (e instanceof InvaderEntity i) i.m_146870_();
                }
                close(m, "The colosseum stone is gone. No result.", server);
                continue;
            }

            int t = now - m.startedAt;
            if (!m.fighting) {
                // The countdown. If everyone has stepped back out when it runs, there is no fight.
                boolean anyIn = false;
                for (Map.Entry<UUID, Seat> s : m.players.entrySet()) {
                    ServerPlayer p = player(server, s.getKey());
                    if (p == null || p.m_9236_() != level || !m.arena.contains(p.m_20182_())) continue;
                    anyIn = true;
                    // The start sends "3", this sends "2" at 20 ticks and "1" at 40, and "Fight!"
                    // follows at COUNTDOWN = 60.
                    if (t == 20 || t == 40)
                        title(p, t == 20 ? "2" : "1", "", ChatFormatting.GOLD);
                }
                // Also calls off the match when the leader is offline, even if others are still in
                // the ring.
                if (!anyIn || player(server, m.leader) == null) {
                    // Nobody is in the ring, or the leader is gone: the fight is called off.
                    for (UUID id : all(m)) {
                        if (level.m_8791_(id) instanceof InvaderEntity i) vanish(i);
                    }
                    close(m, "You stepped out before the fight began. No result.", server);
                    continue;
                }
                if (t >= COUNTDOWN) {
                    m.fighting = true;
                    for (UUID id : m.players.keySet()) {
                        ServerPlayer p = player(server, id);
                        if (p != null) title(p, "Fight!", "", ChatFormatting.RED);
                    }
                    aim(m, level, server);
                }
                // Nothing below runs during the countdown; ring exits are only checked once the
                // fight is on.
                continue;
            }

            // A fighter who has left the ring has chosen to stop. On a duel that settles it
            // against them. On a team fight it only costs the walkaway: they are out of the
            // fight, and their side fights on.
            for (Map.Entry<UUID, Seat> s : m.players.entrySet()) {
                // out is never cleared, so a player who steps back into the ring stays out.
                if (s.getValue().out) continue;
                ServerPlayer p = player(server, s.getKey());
                if (p != null && p.m_9236_() == level && m.arena.contains(p.m_20182_())) continue;

                s.getValue().out = true;
                // Only the latest cause is kept; it is shown only when a duel is lost.
                m.outWhy = p == null ? "you left the game" : "you left the ring";
                if (p != null && m.size > 1) {
                    p.m_213846_(Component.m_237113_("You left the ring: you are out of the fight.")
                            .m_130940_(ChatFormatting.GRAY));
                }
            }

            // An invader that strays out of the ring is recalled to a random spot inside it;
            // any invader no longer alive counts as fallen.
            for (UUID id : all(m)) {
                if (level.m_8791_(id) instanceof InvaderEntity i && i.m_6084_()
                        && !m.arena.contains(i.m_20182_())) {
                    Vec3 back = m.arena.randomSpot(level, level.m_213780_());
                    smoke(level, i.m_20182_());
                    i.m_6021_(back.f_82479_, back.f_82480_, back.f_82481_);
                    smoke(level, back);
                }
                // Looked up again after the recall. A missing or dead invader is added to fallen;
                // because fallen is a set, repeat adds are harmless.
                if (level.m_8791_(id) instanceof InvaderEntity i && i.m_6084_()) continue;
                m.fallen.add(id);
            }

            // Aim runs once when the fighters are released and then every 10 ticks, not every
            // tick.
            if (t % 10 == 0) aim(m, level, server);
            if (!decide(m, server, level)) { /* ongoing */ }
        }
    }

    /**
     * Keep every invader coming for its assigned opponent. {@link DuelAssignments} pairs the
     * living fighters of both sides, each invader's duel goal may swap in a pressing target, and
     * the invader is retargeted only when its target changes.
     */
    private static void aim(Match m, ServerLevel level, MinecraftServer server) {
        List<LivingEntity> sideA = new ArrayList<>();
        List<LivingEntity> sideB = new ArrayList<>();
        for (Map.Entry<UUID, Seat> s : m.players.entrySet()) {
            ServerPlayer p = player(server, s.getKey());
            // Players who are out, dead or in another dimension are left out of the pairing.
            if (p != null && p.m_9236_() == level && !s.getValue().out && p.m_6084_()) sideA.add(p);
        }
        for (UUID id : m.allies) {
            if (m.fallen.contains(id)) continue;
            if (level.m_8791_(id) instanceof InvaderEntity i && i.m_6084_()) sideA.add(i);
        }
        for (UUID id : m.enemies) {
            if (m.fallen.contains(id)) continue;
            if (level.m_8791_(id) instanceof InvaderEntity i && i.m_6084_()) sideB.add(i);
        }
        m.opponents.update(sideA.stream().map(Matches::fighter).toList(),
                sideB.stream().map(Matches::fighter).toList());

        Map<UUID, LivingEntity> living = new HashMap<>();
        for (LivingEntity e : sideA) living.put(e.m_20148_(), e);
        for (LivingEntity e : sideB) living.put(e.m_20148_(), e);
        for (LivingEntity e : living.values()) {
            if (!(e instanceof InvaderEntity i)) continue;
            LivingEntity opponent = living.get(m.opponents.target(i.m_20148_()));
            // The duel goal may replace the assigned opponent, and that choice is written back
            // with prefer so the pairing keeps it.
            opponent = i.duelGoal().pressuredTarget(opponent, living.values());
            if (opponent != null) m.opponents.prefer(i.m_20148_(), opponent.m_20148_());
            // Retargets only when the target actually changes, so the reset below does not run on
            // every aim pass.
            if (i.m_5448_() != opponent) {
                i.m_21573_().m_26573_();
                i.m_6710_(opponent);
                i.tally().count("arena.opponent.assigned");
            }
        }
    }

    private static DuelAssignments.Fighter fighter(LivingEntity e) {
        return new DuelAssignments.Fighter(e.m_20148_(), e.m_20185_(), e.m_20189_());
    }

    /**
     * The last word on an invader's aggro inside a match: only its assigned opponent, only once
     * the fight is on, and never a fighter who has fallen or is out. An invader in no match may
     * target anything unless it is a colosseum invader.
     */
    public static boolean mayTarget(InvaderEntity self, LivingEntity target) {
        if (ArenaBattles.contains(self.m_20148_())) {
            return ArenaBattles.mayTarget(self, target);
        }

        Match m = BY_INVADER.get(self.m_20148_());
        // An invader in no match targets freely unless it is marked as a colosseum invader, which
        // then targets nothing.
        if (m == null) return !self.inColosseum();
        // While the countdown runs, fighting is false and nothing may be targeted. After that,
        // only the assigned opponent may be, and never a fallen fighter or a player who is out.
        return m.fighting && target.m_20148_().equals(m.opponents.target(self.m_20148_()))
                && !m.fallen.contains(target.m_20148_())
                && (!m.players.containsKey(target.m_20148_())
                || !m.players.get(target.m_20148_()).out);
    }

    /** Ends the match once a side has nobody left standing; returns whether it ended. */
    private static boolean decide(Match m, MinecraftServer server, ServerLevel level) {
        boolean aLeft = false;
        // Side A still stands while any player is not out or any ally has not fallen, so allies
        // can carry on and win after every player is out.
        for (Seat s : m.players.values()) aLeft |= !s.out;
        for (UUID id : m.allies) aLeft |= !m.fallen.contains(id);
        boolean bLeft = false;
        for (UUID id : m.enemies) bLeft |= !m.fallen.contains(id);

        if (bLeft && aLeft) return false;
        // won is !bLeft, so when both sides empty in the same pass, the players win.
        end(server, m, !bLeft, !bLeft
                ? (m.size == 1 ? "its fall" : "their side fell")
                : (m.size == 1 ? m.outWhy : "your side fell"));
        return true;
    }

    public static void reset() {
        ArenaBattles.reset();
        BY_PLAYER.clear();
        BY_INVADER.clear();
    }

    /** A fighter fell. Returns true when it was a player in a match, whose fall is handled here. */
    public static boolean onDeath(LivingEntity dead) {
        if (ArenaBattles.contains(dead.m_20148_())) return ArenaBattles.onDeath(dead);

        Match m = BY_INVADER.get(dead.m_20148_());
        if (m != null && dead.m_20194_() != null) {
            m.fallen.add(dead.m_20148_());
            if (dead.m_9236_() instanceof ServerLevel level) decide(m, dead.m_20194_(), level);
            // An invader's fall is recorded but returns false, so its ordinary death goes ahead.
            return false;
        }
        m = BY_PLAYER.get(dead.m_20148_());
        if (m == null || !(dead instanceof ServerPlayer player)) return false;

        // Falling in the ring is a loss, not a death: you are set back on your feet at a quarter
        // of your health.
        player.m_21153_(Math.max(1.0F, player.m_21233_() * 0.25F));
        player.m_20095_();
        player.m_21219_();

        Seat s = m.players.get(player.m_20148_());
        m.outWhy = "you fell";
        if (s != null) s.out = true;
        if (m.size > 1) {
            // A team fight only costs YOU: you are out, set down by the stone, and your side
            // goes on without you.
            player.m_213846_(Component.m_237113_("You fell: you are out of the fight.")
                    .m_130940_(ChatFormatting.GRAY));
            Vec3 out = Vec3.m_82539_(m.arena.stone.m_7494_());
            if (player.m_9236_().m_46472_() == m.dimension) {
                player.m_6021_(out.f_82479_, out.f_82480_, out.f_82481_);
            } else {
                ServerLevel target = player.f_8924_.m_129880_(m.dimension);
                // A cross-dimension move is queued as a server task rather than done inside the
                // death handling.
                if (target != null) player.f_8924_.m_6937_(new TickTask(
                        player.f_8924_.m_129921_(), () -> player.m_8999_(target,
                        out.f_82479_, out.f_82480_, out.f_82481_, player.m_146908_(), player.m_146909_())));
            }
        }
        decide(m, player.f_8924_, player.m_284548_());
        // True tells the caller this player's fall was handled here.
        return true;
    }

    /** Damage was dealt: count it on the player's seat. */
    public static void onDamage(LivingEntity target, @Nullable Entity attacker, float amount) {
        if (ArenaBattles.contains(target.m_20148_())) {
            ArenaBattles.onDamage(target, attacker, amount);
            return;
        }
        // Hits with no attacker, or with zero or negative damage, are ignored.
        if (attacker == null || amount <= 0.0F) return;

        Match m = BY_INVADER.get(target.m_20148_());
        // Only hits on enemy invaders count as dealt, and only when a seated player struck; hits
        // by allies are not counted.
        if (m != null && m.enemies.contains(target.m_20148_())) {
            // On a team fight any player of your side may have struck, so the hitter is looked
            // up rather than assumed to be the leader.
            Seat s = m.players.get(attacker.m_20148_());
            if (s != null) { s.dealt += amount; s.hitsLanded++; }
            return;
        }
        m = BY_PLAYER.get(target.m_20148_());
        // Damage taken is counted only when it comes from an enemy.
        if (m != null && m.enemies.contains(attacker.m_20148_())) {
            Seat s = m.players.get(target.m_20148_());
            if (s != null) { s.taken += amount; s.hitsTaken++; }
        }
    }

    public static void onLogout(ServerPlayer player) {
        if (ArenaBattles.contains(player.m_20148_())) { ArenaBattles.onLogout(player); return; }

        Match m = BY_PLAYER.get(player.m_20148_());
        if (m == null) return;
        m.outWhy = "you left the game";
        Seat s = m.players.get(player.m_20148_());
        if (s != null) s.out = true;

        // Before the fight only the leader's leaving calls the match off; a non-leader is marked
        // out and the countdown goes on.
        if (!m.fighting) {
            // The LEADER leaving before the fight has begun calls the whole match off with no
            // result; anyone else leaving is simply out.
            if (m.leader.equals(player.m_20148_())) {
                ServerLevel level = player.f_8924_.m_129880_(m.dimension);
                if (level != null) {
                    for (UUID id : all(m)) {
                        if (level.m_8791_(id) instanceof InvaderEntity i) vanish(i);
                    }
                }
                close(m, "You left before the fight began. No result.", player.f_8924_);
            }
            return;
        }
        // During the fight, a logout may end the match at once if it empties the players' side.
        decide(m, player.f_8924_, player.m_284548_());
    }

    private static List<UUID> all(Match m) {
        List<UUID> out = new ArrayList<>(m.enemies);
        out.addAll(m.allies);
        return out;
    }

    private static void end(MinecraftServer server, Match m, boolean won, String why) {
        // decide can run from tick, onDeath and onLogout within the same tick; once forget has
        // dropped the leader's entry, later calls return here, so a match is scored once.
        if (BY_PLAYER.get(m.leader) != m) return; // already settled
        ServerLevel level = server.m_129880_(m.dimension);
        ColosseumRecords records = ColosseumRecords.of(server);

        // The record's tags come from the first enemy still found in the world.
        InvaderEntity first = null;
        // Takes the first enemy in enrolment order still found in the world; if none is found, no
        // tags are added.
        if (level != null) for (UUID id : m.enemies) {
            if (level.m_8791_(id) instanceof InvaderEntity i && first == null) first = i;
        }

        // Only ranked duels and Trials of Seven move the rank.
        boolean rated = m.ranked && (m.size == 1 || m.size == 7);
        for (Map.Entry<UUID, Seat> e : m.players.entrySet()) {
            PlayerRecord r = records.record(e.getKey());
            int oldRank = Ranks.rank(r.rating);
            // Crowns follow ranked fights only.
            if (m.ranked) Crowns.result(server, e.getKey(), won, oldRank);

            int change = rated ? Ranks.change(r.rating, m.tier, won) : 0;
            Seat s = e.getValue();
            // The duration counts ticks from the start, including the 60-tick countdown.
            r.add(won, rated, m.tier, m.style, m.weaponClass,
                    now - m.startedAt, s.dealt, s.taken, s.hitsLanded, s.hitsTaken, change);
            if (first != null) r.addTags(first.duelGoal().tags);

            ServerPlayer player = player(server, e.getKey());
            // Offline players still have the result recorded; they just get no titles or messages.
            if (player == null) continue;
            if (won)
                MilestoneAwards.arena(player, m.ranked, m.size, oldRank, r, s.taken, s.hitsLanded);
            title(player, won ? "Victory" : "Defeat", why, won ? ChatFormatting.GOLD : ChatFormatting.DARK_RED);
            if (rated) {
                int newRank = Ranks.rank(r.rating);
                player.m_213846_(Component.m_237113_("Ranked: " + (change >= 0 ? "+" : "") + change
                        + " -> " + r.rating + " (" + Ranks.name(newRank) + ")")
                        .m_130940_(won ? ChatFormatting.GOLD : ChatFormatting.RED));
                if (newRank != oldRank)
                    player.m_213846_(Component.m_237113_((newRank > oldRank ? "Rank up: " : "Rank down: ")
                            + Ranks.name(newRank))
                            .m_130940_(newRank > oldRank ? ChatFormatting.YELLOW : ChatFormatting.GRAY));
            } else {
                player.m_213846_(Component.m_237113_((m.ranked ? "Ranked " : "Custom ") + m.label()
                        + (won ? " won." : " lost."))
                        .m_130940_(ChatFormatting.GRAY));
            }
        }
        BksInvaders.LOGGER.info("[invaders colosseum] {} {} {} ({}): {} players, {} allies, {} enemies",
                m.ranked ? "ranked" : "custom", m.label(), won ? "won" : "lost", why,
                m.players.size(), m.allies.size(), m.enemies.size());
        records.changed();

        if (level != null) {
            for (UUID id : all(m)) {
                // Only living invaders are removed, and this happens before forget drops their
                // ids.
                if (level.m_8791_(id) instanceof InvaderEntity i && i.m_6084_()) vanish(i);
            }
        }
        forget(m);
    }

    /** Call the match off with no result. */
    private static void close(Match m, String why, MinecraftServer server) {
        // Entities are left alone here; callers that want the invaders gone remove them first.
        for (UUID id : m.players.keySet()) {
            ServerPlayer p = player(server, id);
            if (p != null) p.m_213846_(Component.m_237113_(why).m_130940_(ChatFormatting.GRAY));
        }
        forget(m);
    }

    private static void forget(Match m) {
        // Every key the match holds is removed, so later lookups and the end guard see it as
        // settled.
        for (UUID id : m.players.keySet()) BY_PLAYER.remove(id);
        for (UUID id : all(m)) BY_INVADER.remove(id);
    }

    /** Remove an invader in a puff of smoke. */
    private static void vanish(InvaderEntity invader) {
        if (invader.m_9236_() instanceof ServerLevel level) smoke(level, invader.m_20182_());
        invader.m_146870_();
    }

    private static void smoke(ServerLevel level, Vec3 at) {
        level.m_8767_(ParticleTypes.f_123755_, at.f_82479_, at.f_82480_ + 1.0, at.f_82481_, 24, 0.3, 0.6, 0.3, 0.02);
        level.m_8767_(ParticleTypes.f_123789_, at.f_82479_, at.f_82480_ + 1.0, at.f_82481_, 30, 0.3, 0.6, 0.3, 0.05);
    }

    private static void title(ServerPlayer player, String title, String subtitle, ChatFormatting colour) {
        // Fade-in 0, stay 30, fade-out 10 ticks.
        player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(0, 30, 10));
        // The subtitle is sent before the title so both appear together.
        player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                Component.m_237113_(subtitle).m_130940_(ChatFormatting.GRAY)));
        player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                Component.m_237113_(title).m_130940_(colour)));
    }

    /** The weapon as a class label for the record, or its name when it is in no class. */
    private static String classOf(ItemStack weapon) {
        ResourceLocation key = BuiltInRegistries.f_257033_.m_7981_(weapon.m_41720_());
        // Items under the er_animations namespace are listed by bare path, all others by full id,
        // so both forms are tried.
        String bare = key.m_135827_().equals("er_animations") ? key.m_135815_() : key.toString();
        for (String cls : ColosseumOptions.CLASSES)
            for (String item : Arms.itemsOf(cls))
                if (item.equals(bare) || item.equals(key.toString()))
                    return ColosseumOptions.classLabel(cls);
        // A weapon in no class is recorded by its display name.
        return weapon.m_41786_().getString();
    }

    /**
     * Everything the ring's screen needs: the record, the rank and the next one, the arena's
     * shape and who is in it, and every dial's choices.
     */
    public static CompoundTag screenData(ServerPlayer player, @Nullable Arena arena) {
        PlayerRecord r = ColosseumRecords.of(player.f_8924_).record(player.m_20148_());

        CompoundTag tag = new CompoundTag();
        tag.m_128365_("record", r.save());

        // The next rank, if any - the ladder tops out at rank 10.
        int rank = Ranks.rank(r.rating);
        tag.m_128405_("rank", rank);
        tag.m_128359_("rankName", Ranks.name(rank));
        // Rank 10 is the top, so there is no next name there.
        tag.m_128359_("nextName", rank >= 10 ? "" : Ranks.name(rank + 1));
        // Where this rank starts, and where the next one does - so the ring can draw a bar
        // between the two floors rather than only naming them.
        tag.m_128405_("floor", Math.max(0, Ranks.floor(rank)));
        // At the top rank, next is 0.
        tag.m_128405_("next", rank >= 10 ? 0 : Ranks.floor(rank + 1));

        tag.m_128379_("arena", arena != null);
        if (arena != null) {
            tag.m_128405_("w", arena.width());
            tag.m_128405_("d", arena.depth());
            tag.m_128405_("area", arena.area());
            tag.m_128379_("open", arena.open);
            // A Trial of Seven needs at least 60 blocks both ways.
            tag.m_128379_("trial", Math.min(arena.width(), arena.depth()) >= 60);
            // An authored ring reports its width; any other reads the stone's own size.
            tag.m_128405_("size", arena.authored
                    ? arena.width() : ColosseumStoneBlock.size(
                            player.m_9236_().m_8055_(arena.stone)));
            // An authored 64 x 64 ring.
            tag.m_128379_("defaultTrial", arena.authored
                    && arena.width() == 64 && arena.depth() == 64);
            tag.m_128379_("inside", arena.contains(player.m_20182_()));
            // Other players in the ring who are free to join a fight right now.
            int others = 0;
            for (ServerPlayer p : player.m_284548_().m_6907_()) {
                if (p != player && !inMatch(p.m_20148_()) && arena.contains(p.m_20182_()))
                    others++;
            }
            tag.m_128405_("playersIn", others);
        }
        tag.m_128379_("inMatch", inMatch(player.m_20148_()));

        // The fighting styles as one flat list, and up to 16 items for each weapon class.
        ListTag styles = new ListTag();
        for (String s : ColosseumOptions.styles()) styles.add(StringTag.m_129297_(s));
        tag.m_128365_("styles", styles);
        CompoundTag classes = new CompoundTag();
        for (String cls : ColosseumOptions.CLASSES) {
            ListTag items = new ListTag();
            // At most 16 items are sent for each class.
            for (String item : Arms.itemsOf(cls)) if (items.size() < 16) items.add(StringTag.m_129297_(item));
            classes.m_128365_(cls, items);
        }
        tag.m_128365_("classes", classes);

        ArenaStore.writeData(tag);
        return ColosseumMenuData.forScreen(tag);
    }
}
