/*
 * Runs team and free-for-all fights inside an Arena. start fills seats with the leader, nearby
 * players and spawned invaders. tick advances each battle's age and handles the countdown,
 * leavers, respawns, targeting and win checks. finish writes results and tears everything down.
 * Shared static state links every seated UUID to its Battle, and the public hooks (contains,
 * allied, mayTarget, blockDamage, onDamage, onDeath, onLogout) look fighters up there; start
 * relies on seats and actors sharing the same index.
 */
package com.welneto.colosseum;

import com.welneto.entity.InvaderEntity;
import com.welneto.registry.InvaderEntities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class ArenaBattles {

    /**
     * All values are ticks; the player messages count 20 per second, so COUNTDOWN and RESPAWN are
     * 3 seconds, DURATION is the 5-minute deathmatch, and PROTECTION is 1.5 seconds of immunity
     * after a respawn.
     */
    public static final int COUNTDOWN = 60, DURATION = 6000, RESPAWN = 60, PROTECTION = 30;

    /**
     * One fighter slot. id changes when an invader is respawned as a fresh entity, so the seat,
     * not the UUID, is the stable identity. template is the invader's saved tag without its UUID,
     * and inventory holds the player's kit snapshot for deathmatch resets.
     */
    private static final class Seat {
        UUID id;
        final int side;
        final Vec3 home;
        final boolean human;
        CompoundTag template;
        ListTag inventory;
        int selected, respawnAt, protectedUntil, kills, deaths;
        /**
         * out means no longer fighting; departed additionally marks a human who left, which
         * removes them from alliance, damage and scoring checks and counts as a forfeit in finish.
         */
        boolean out, departed;
        float dealt, taken;
        int hitsLanded, hitsTaken;
        Seat(LivingEntity e, int side, Vec3 home) {
            id = e.m_20148_(); this.side = side; this.home = home; human = e instanceof ServerPlayer;
        }
        /**
         * respawnAt 0 means no respawn is pending, so a seat waiting to respawn is not active.
         */
        boolean active() {
            return !out && respawnAt == 0;
        }
    }

    /**
     * points has one counter per side and only grows in deathmatch, when an active enemy makes the
     * kill.
     */
    private static final class Battle {
        final UUID leader;
        final ServerLevel level;
        final Arena arena;
        final Matches.Spec spec;
        final int mode, teams;
        final boolean respawns;
        final List<Seat> seats = new ArrayList<>();
        final ArenaOpponents opponents = new ArenaOpponents();
        final DuelAssignments pairs = new DuelAssignments();
        final int[] points;
        int age;
        boolean ended;

        Battle(ServerPlayer p, Arena arena, Matches.Spec spec, int mode, boolean respawns) {
            leader = p.m_20148_(); level = p.m_284548_(); this.arena = arena;
            this.spec = spec; this.mode = mode; teams = ColosseumOptions.teamsOf(mode);
            this.respawns = respawns; points = new int[teams];
        }

        /**
         * Linear scan over seats; null when no seat has this id.
         */
        Seat seat(UUID id) {
            for (Seat s : seats) if (s.id.equals(id)) return s;
            return null;
        }

        /**
         * Humans are resolved through the server's player lookup, others through the level; a
         * missing or non-living entity gives null.
         */
        LivingEntity entity(Seat s) {
            return s.human ? Matches.player(level.m_7654_(), s.id) : level.m_8791_(s.id) instanceof LivingEntity e ? e : null;
        }

        /**
         * Two-side battles use duel pairing between the sides; any other side count uses the
         * free-for-all opponent map.
         */
        UUID target(UUID id) {
            return teams == 2 ? pairs.target(id) : opponents.target(id);
        }

        String label() {
            return ColosseumOptions.MODES[mode] + (respawns ? " deathmatch" : " elimination");
        }
    }

    /**
     * BY_ENTITY must be re-keyed whenever respawn replaces an invader's UUID; ACTIVE keeps
     * insertion order, so battles tick in start order.
     */
    private final static Map<UUID, Battle> BY_ENTITY = new HashMap<>();
    private final static Set<Battle> ACTIVE = new LinkedHashSet<>();
    /**
     * Invader names take the colour at side modulo the array length.
     */
    private final static ChatFormatting[] COLOURS = {ChatFormatting.BLUE, ChatFormatting.RED, ChatFormatting.GREEN,
            ChatFormatting.YELLOW, ChatFormatting.AQUA, ChatFormatting.LIGHT_PURPLE, ChatFormatting.GOLD,
            ChatFormatting.DARK_AQUA, ChatFormatting.DARK_PURPLE, ChatFormatting.WHITE, ChatFormatting.GRAY,
            ChatFormatting.DARK_GREEN};

    private ArenaBattles() {}

    public static boolean contains(UUID id) {
        return BY_ENTITY.containsKey(id);
    }

    /**
     * True while the player carries a battle kit that will be swapped back: only in respawn
     * battles and only until the seat departs.
     */
    public static boolean temporaryInventory(UUID id) {
        Battle m = BY_ENTITY.get(id);
        return m != null && m.respawns && !m.seat(id).departed;
    }

    /**
     * Only fighters on the same side of the same battle are allied; a fighter is not allied with
     * itself, and a departed seat breaks the alliance.
     */
    public static boolean allied(Entity a, Entity b) {
        Battle m = BY_ENTITY.get(a.m_20148_());
        if (m == null || a == b) return false;
        Seat x = m.seat(a.m_20148_()), y = m.seat(b.m_20148_());
        return x != null && y != null && !x.departed && !y.departed && x.side == y.side;
    }

    /**
     * An invader may target only after the countdown, when both seats are active, on opposite
     * sides, and the victim is exactly the target assigned by the pairing.
     */
    public static boolean mayTarget(InvaderEntity a, LivingEntity b) {
        Battle m = BY_ENTITY.get(a.m_20148_());
        if (m == null || m.age < COUNTDOWN) return false;
        Seat x = m.seat(a.m_20148_()), y = m.seat(b.m_20148_());
        return x != null && y != null && x.active() && y.active() && x.side != y.side
                && b.m_20148_().equals(m.target(x.id));
    }

    /**
     * Returns true to cancel damage, treating departed seats as outside any battle. Damage
     * crossing a battle boundary is blocked. Within one battle it is blocked during the countdown,
     * to inactive or protected targets, and from inactive, protected or same-side attackers;
     * damage with no attacker only meets the target checks.
     */
    public static boolean blockDamage(LivingEntity target, Entity attacker) {
        Battle m = BY_ENTITY.get(target.m_20148_()), a = attacker == null ? null : BY_ENTITY.get(attacker.m_20148_());
        if (m != null && m.seat(target.m_20148_()).departed) m = null;
        if (a != null && a.seat(attacker.m_20148_()).departed) a = null;
        if (m == null && a == null) return false;
        if (m == null || attacker != null && a != m) return true;
        Seat t = m.seat(target.m_20148_()), s = attacker == null ? null : m.seat(attacker.m_20148_());
        return m.age < COUNTDOWN || !t.active() || m.age < t.protectedUntil
                || s != null && (!s.active() || m.age < s.protectedUntil || s.side == t.side);
    }

    /**
     * Preconditions: the starter stands in the ring and is not already in a match, and mode
     * indexes MODES. Mode 4 needs at least 60 blocks on the arena's shorter side.
     */
    public static void start(ServerPlayer player, Arena arena, Matches.Spec spec, int mode, boolean respawns) {
        if (Matches.inMatch(player.m_20148_()) || !arena.contains(player.m_20182_())) {
            message(player, "Enter the ring outside an active fight."); return;
        }
        if (mode < 0 || mode >= ColosseumOptions.MODES.length) return;
        if (mode == 4 && Math.min(arena.width(), arena.depth()) < 60) {
            message(player, "Trial of Seven needs the grand colosseum."); return;
        }
        Battle m = new Battle(player, arena, spec, mode, respawns); ServerLevel level = m.level;
        List<ServerPlayer> humans = new ArrayList<>(); humans.add(player);
        // Free-for-all admits one human per side; team modes give side 0 up to spec.size() humans,
        // with the starter always first.
        int limit = ColosseumOptions.freeForAll(mode) ? m.teams : spec.size();
        for (ServerPlayer p : level.m_6907_()) if (humans.size() < limit && p != player && !p.m_5833_()
                && !Matches.inMatch(p.m_20148_()) && arena.contains(p.m_20182_())) humans.add(p);
        // Invaders fill every slot the humans did not, e.g. 2 teams of 3 with 2 humans draws 4
        // lineup entries.
        int total = m.teams * spec.size();
        List<Object[]> lineup = Matches.trialLineup(level.m_213780_(), total - humans.size(), spec.tier());
        List<LivingEntity> actors = new ArrayList<>(); List<Vec3> occupied = new ArrayList<>();
        int kit = 0, human = 0;
        // Each chosen spot is added to occupied so later spots keep clear of it; an abort here
        // happens before anything is registered.
        for (int side = 0; side < m.teams; side++) for (int slot = 0; slot < spec.size(); slot++) {
            Vec3 preferred = spawnLine(m, side, slot);
            Vec3 at = arena.spacedSpot(level, preferred, List.of(), occupied, 0);
            if (at == null) {
                message(player, "Not enough clear floor for this format. Use a larger ring."); return;
            }
            occupied.add(at);
            // Humans fill side 0 in team modes, or any side in free-for-all, until they run out. A
            // two-fighter battle uses a dressed fighter; larger ones draw the next lineup entry.
            LivingEntity actor = side == 0 || ColosseumOptions.freeForAll(mode)
                    ? human < humans.size() ? humans.get(human++)
                    : total == 2 ? Matches.dressed(level, spec, level.m_213780_(), true, slot)
                    : Matches.trialFighter(level, lineup.get(kit++), spec.tier(), level.m_213780_())
                    : total == 2 ? Matches.dressed(level, spec, level.m_213780_(), true, slot)
                    : Matches.trialFighter(level, lineup.get(kit++), spec.tier(), level.m_213780_());
            if (actor == null) return;
            Seat seat = new Seat(actor, side, at);
            if (!(actor instanceof ServerPlayer)) {
                InvaderEntity i = (InvaderEntity) actor;
                i.m_6593_(i.m_7755_().m_6881_().m_130940_(COLOURS[side % COLOURS.length]));
                i.m_20340_(true); i.m_146884_(at);
                // Removing UUID lets every respawn build a copy of this invader under a new UUID.
                seat.template = i.m_20240_(new CompoundTag()); seat.template.m_128473_("UUID");
            }
            m.seats.add(seat); actors.add(actor);
        }
        // In deathmatch each player's inventory is snapshotted after the two calls above;
        // restoreInventory loads it on every respawn and at the end.
        if (respawns) for (int i = 0; i < actors.size(); i++) if (actors.get(i) instanceof ServerPlayer p) {
            p.m_6915_();
            p.f_36095_.m_6877_(p);
            Seat s = m.seats.get(i);
            s.inventory = p.m_150109_().m_36026_(new ListTag()); s.selected = p.m_150109_().f_35977_;
        }
        // Registration waits until every seat is built, so the aborts above leave no entries in
        // the static maps.
        ACTIVE.add(m);
        for (Seat s : m.seats) BY_ENTITY.put(s.id, m);
        for (int i = 0; i < actors.size(); i++) {
            LivingEntity e = actors.get(i); Seat s = m.seats.get(i); move(e, s.home);
            if (e instanceof InvaderEntity i2) level.m_7967_(i2);
            if (respawns) ArenaRecovery.restore(e);
            if (e instanceof ServerPlayer p) p.m_213846_(Component.m_237113_(m.label() + " — " +
                    (ColosseumOptions.freeForAll(mode) ? "you are F" + (s.side + 1) + "; every fighter for themselves" : "your team: Blue") +
                    (respawns ? ". Most defeats in 5 minutes wins; full reset on respawn." : ". Last team standing wins."))
                    .m_130940_(ChatFormatting.GOLD));
        }
    }

    private static Vec3 spawnLine(Battle m, int side, int slot) {
        if (m.teams == 2) return m.arena.line(m.level, side == 0, m.spec.size()).get(slot);
        double cx = (m.arena.minX + m.arena.maxX + 1) / 2d, cz = (m.arena.minZ + m.arena.maxZ + 1) / 2d;
        double radius = Math.max(4, Math.min(m.arena.width(), m.arena.depth()) / 2d - 7),
                a = -Math.PI / 2 + side * Math.PI * 2 / m.teams, gap = (slot - (m.spec.size() - 1) / 2d) * 3;
        return new Vec3(cx + Math.cos(a) * radius - Math.sin(a) * gap, m.arena.stone.m_123342_(),
                cz + Math.sin(a) * radius + Math.cos(a) * gap);
    }

    /**
     * Called once per server tick. Iterates a copy because finish removes from ACTIVE. Order per
     * battle: arena check, seat upkeep, leaver check, countdown gate, then targeting every 10
     * ticks, scoreboard every 20, and the win check.
     */
    public static void tick(MinecraftServer server) {
        for (Battle m : new ArrayList<>(ACTIVE)) {
            m.age++;
            // A battle whose stone block is no longer a ColosseumStoneBlock ends with no winner
            // and nothing recorded.
            if (!(m.level.m_8055_(m.arena.stone).m_60734_() instanceof ColosseumStoneBlock)) {
                finish(m, -1, "Arena removed", false); continue;
            }
            for (Seat s : m.seats) {
                LivingEntity e = m.entity(s);
                // A human departs when unavailable, in another level, or outside the ring while
                // active. Seats waiting to respawn skip the ring test, since onDeath moves them.
                if (s.human && !s.departed && (e == null || e.m_9236_() != m.level || s.active() && !m.arena.contains(e.m_20182_()))) {
                    s.out = true; s.departed = true; s.respawnAt = 0;
                    if (m.respawns && e instanceof ServerPlayer p) { restoreInventory(s, p); ArenaRecovery.restore(p); }
                }
                if (s.out) continue;
                // Pending respawns fire once age reaches respawnAt. A living invader outside the
                // ring is put back home. A seat whose entity is gone or dead drops out. The
                // countdown bar shows whole seconds: 2 at age 20 and 1 at age 40.
                if (s.respawnAt > 0) { if (m.age >= s.respawnAt) respawn(m, s); }
                else if (e != null && e.m_6084_()) {
                    if (!s.human && !m.arena.contains(e.m_20182_())) move(e, s.home);
                    if (e instanceof ServerPlayer p && m.age == COUNTDOWN) message(p, "Fight!");
                    else if (e instanceof ServerPlayer p && m.age < COUNTDOWN && m.age % 20 == 0)
                        p.m_5661_(Component.m_237113_("Fight in " + (COUNTDOWN - m.age) / 20), true);
                } else s.out = true;
            }
            // The battle ends once no human remains seated, even during the countdown.
            if (m.seats.stream().noneMatch(s -> s.human && !s.departed)) { finish(m, -1, "All players left", true); continue; }
            if (m.age < COUNTDOWN) continue;
            if (m.age % 10 == 0) aim(m);
            if (m.age % 20 == 0) scoreboard(m);
            // A tie on the top score is a draw, e.g. points {3,3,1} gives count 2 and winner -1.
            if (m.respawns && m.age >= COUNTDOWN + DURATION) {
                int max = Arrays.stream(m.points).max().orElse(0), winner = -1, count = 0;
                for (int i = 0; i < m.teams; i++) if (m.points[i] == max) { winner = i; count++; }
                finish(m, count == 1 ? winner : -1, "Time up", true);
            } else {
                // Also runs in deathmatch before time is up. When at most one side still has seats
                // not out, that side wins, or nobody if all are out.
                Set<Integer> teams = new HashSet<>();
                for (Seat s : m.seats) if (!s.out) teams.add(s.side);
                if (teams.size() <= 1) finish(m, teams.isEmpty() ? -1 : teams.iterator().next(), "Last team standing", true);
            }
        }
    }

    /**
     * Rebuilds targeting from active, living fighters. Two-side battles split the roster by side
     * into duel pairs; others give the whole roster to ArenaOpponents. Each invader's assigned
     * target may be swapped for its duel goal's pressured choice, which is fed back as a
     * preference. Navigation is reset and the target set only when the target changes.
     */
    private static void aim(Battle m) {
        List<LivingEntity> living = new ArrayList<>(); List<ArenaOpponents.Fighter> roster = new ArrayList<>();
        for (Seat s : m.seats) if (s.active()) {
            LivingEntity e = m.entity(s);
            if (e != null && e.m_6084_()) { living.add(e); roster.add(new ArenaOpponents.Fighter(s.id, s.side, e.m_20185_(), e.m_20189_())); }
        }
        if (m.teams == 2) m.pairs.update(roster.stream().filter(f -> f.side() == 0)
                .map(f -> new DuelAssignments.Fighter(f.id(), f.x(), f.z())).toList(), roster.stream()
                .filter(f -> f.side() == 1).map(f -> new DuelAssignments.Fighter(f.id(), f.x(), f.z())).toList());
        else m.opponents.update(roster);
        for (LivingEntity e : living) if (e instanceof InvaderEntity i) {
            LivingEntity target = living.stream().filter(t -> t.m_20148_().equals(m.target(i.m_20148_()))).findFirst().orElse(null);
            target = i.duelGoal().pressuredTarget(target, living);
            if (target != null) {
                if (m.teams == 2) m.pairs.prefer(i.m_20148_(), target.m_20148_());
                else m.opponents.prefer(i.m_20148_(), target.m_20148_());
            }
            if (i.m_5448_() != target) { i.m_21573_().m_26573_(); i.m_6710_(target); }
        }
    }

    /**
     * Returns true when the battle takes over the death, false for fighters not seated or already
     * departed; a death of an already inactive seat is swallowed without scoring.
     */
    public static boolean onDeath(LivingEntity dead) {
        Battle m = BY_ENTITY.get(dead.m_20148_());
        if (m == null) return false;
        Seat s = m.seat(dead.m_20148_());
        if (s.departed) return false;
        if (!s.active()) { dead.m_21153_(1); return true; }
        LivingEntity killer = dead.m_21232_(); Seat a = killer == null ? null : m.seat(killer.m_20148_());
        // Only an active enemy's kill scores, so team kills and deaths with no killer add a death
        // but no point.
        if (a != null && a.active() && a.side != s.side) { a.kills++; m.points[a.side]++; }
        // In deathmatch the seat waits RESPAWN ticks, e.g. death at age 500 respawns at age 560;
        // in elimination it is out for good.
        s.deaths++; s.respawnAt = m.respawns ? m.age + RESPAWN : 0; s.out = !m.respawns;
        dead.m_21153_(Math.max(1, dead.m_21233_())); dead.m_20095_(); dead.m_5810_();
        if (dead instanceof InvaderEntity i) { i.m_6710_(null); i.m_146870_(); }
        if (dead instanceof ServerPlayer p) {
            move(p, Vec3.m_82539_(m.arena.stone.m_7494_()));
            message(p, m.respawns ? "Defeated. Respawning in 3 seconds." : "Eliminated. Watch the remaining teams.");
        }
        return true;
    }

    /**
     * Prefers a spot near home, passing active enemies as threats with spacing 6 and all active
     * fighters as occupied. If none is found it retries with no threats and 0, which may still
     * give null.
     */
    private static Vec3 respawnSpot(Battle m, Seat s) {
        List<Vec3> threats = new ArrayList<>(); List<Vec3> occupied = new ArrayList<>();
        for (Seat other : m.seats) {
            if (other == s || !other.active()) continue;
            LivingEntity e = m.entity(other);
            if (e == null) continue;
            occupied.add(e.m_20182_());
            if (other.side != s.side) threats.add(e.m_20182_());
        }
        Vec3 best = m.arena.spacedSpot(m.level, s.home, threats, occupied, 6);
        return best == null ? m.arena.spacedSpot(m.level, s.home, List.of(), occupied, 0) : best;
    }

    /**
     * With no spot, the attempt is pushed back 20 ticks. A human without a player entity drops
     * out; otherwise the kit snapshot is restored. An invader is rebuilt from the seat's template
     * under a new random UUID, and BY_ENTITY is re-keyed. Both then get PROTECTION ticks of
     * immunity, checked in blockDamage, and targeting is redone at once.
     */
    private static void respawn(Battle m, Seat s) {
        Vec3 at = respawnSpot(m, s); if (at == null) { s.respawnAt = m.age + 20; return; }
        LivingEntity e = m.entity(s);
        if (s.human) {
            if (!(e instanceof ServerPlayer p)) { s.out = true; return; }
            restoreInventory(s, p);
        } else {
            if (e != null) e.m_146870_(); BY_ENTITY.remove(s.id);
            InvaderEntity fresh = InvaderEntities.INVADER.get().m_20615_(m.level);
            if (fresh == null) { s.out = true; return; }
            fresh.m_20258_(s.template.m_6426_()); fresh.m_20084_(UUID.randomUUID()); fresh.m_21557_(false); fresh.m_6842_(false);
            s.id = fresh.m_20148_(); BY_ENTITY.put(s.id, m); e = fresh; move(e, at); m.level.m_7967_(fresh);
        }
        ArenaRecovery.restore(e); move(e, at); s.respawnAt = 0; s.protectedUntil = m.age + PROTECTION; aim(m);
    }

    /**
     * Does nothing without a snapshot, which only deathmatch takes. Clears carried items and slots
     * 0 to 4 of the menu before loading the snapshot. Keeps the currently held hotbar index,
     * clamped to 0..8, rather than the stored selected, and sends it to the client.
     */
    private static void restoreInventory(Seat s, ServerPlayer p) {
        if (s.inventory == null) return;
        int selected = p.m_150109_().f_35977_; p.f_36096_.m_142503_(ItemStack.f_41583_); p.f_36095_.m_142503_(ItemStack.f_41583_);
        for (int i = 0; i <= 4; i++) p.f_36095_.m_38853_(i).m_5852_(ItemStack.f_41583_); p.m_6915_();
        p.m_150109_().m_36035_(s.inventory.m_6426_());
        p.m_150109_().f_35977_ = Mth.m_14045_(selected, 0, 8);
        p.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(p.m_150109_().f_35977_)); p.f_36095_.m_150429_();
    }

    private static void move(LivingEntity e, Vec3 at) { e.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_); e.m_20256_(Vec3.f_82478_); e.f_19789_ = 0; }

    /**
     * Counts damage and hits only for positive damage between non-departed fighters of opposite
     * sides in the same battle; finish writes these totals to the record.
     */
    public static void onDamage(LivingEntity target, Entity attacker, float amount) {
        if (attacker == null || amount <= 0) return;
        Battle m = BY_ENTITY.get(target.m_20148_());
        if (m == null) return;
        Seat t = m.seat(target.m_20148_()), a = m.seat(attacker.m_20148_());
        if (a == null || t == null || a.departed || t.departed || a.side == t.side) return;
        a.dealt += amount; a.hitsLanded++; t.taken += amount; t.hitsTaken++;
    }

    /**
     * In deathmatch the kit is restored before the seat forfeits; the battle ends when no human
     * remains.
     */
    public static void onLogout(ServerPlayer p) {
        Battle m = BY_ENTITY.get(p.m_20148_());
        if (m == null) return;
        Seat s = m.seat(p.m_20148_());
        if (s.departed) return;
        if (m.respawns) { restoreInventory(s, p); ArenaRecovery.restore(p); }
        s.out = true; s.departed = true; s.respawnAt = 0;
        if (m.seats.stream().noneMatch(t -> t.human && !t.departed)) finish(m, -1, "Players left", true);
    }

    /**
     * Deathmatch shows time left first, e.g. age 1260 gives (6000 - 1200) / 20 = 240 seconds,
     * printed 4:00. Up to three sides are labelled Blue, Red, Green, more as F1, F2 and so on,
     * followed by points in deathmatch or the count of active seats otherwise.
     */
    private static void scoreboard(Battle m) {
        StringBuilder b = new StringBuilder();
        if (m.respawns) {
            int left = Math.max(0, (DURATION - (m.age - COUNTDOWN)) / 20);
            b.append(left / 60).append(':').append(String.format(Locale.ROOT, "%02d", left % 60)).append(" | ");
        }
        for (int i = 0; i < m.teams; i++) {
            if (i > 0) b.append("  ");
            int side = i;
            b.append(m.teams <= 3 ? new String[]{"Blue", "Red", "Green"}[i] : "F" + (i + 1)).append(' ')
                    .append(m.respawns ? m.points[i] : m.seats.stream().filter(s -> s.side == side && s.active()).count());
        }
        for (Seat s : m.seats) if (s.human && m.entity(s) instanceof ServerPlayer p)
            p.m_5661_(Component.m_237113_(b.toString()), true);
    }

    /**
     * ended makes repeat calls no-ops. Records are written only when result is true and there is a
     * winner or the human departed: draws leave records alone, while forfeits count as losses.
     * Ranked specs also report to Crowns with the rank from the stored rating. Every seat is
     * unregistered.
     */
    private static void finish(Battle m, int winner, String why, boolean result) {
        if (m.ended) return; m.ended = true;
        for (Seat s : m.seats) {
            LivingEntity e = m.entity(s);
            if (s.human) {
                if (e instanceof ServerPlayer p) {
                    if (m.respawns && !s.departed) { restoreInventory(s, p); ArenaRecovery.restore(p); }
                    message(p, why + ": " + (s.departed ? "Forfeit" : winner < 0 ? "Draw / no result" : winner == s.side ? "Victory" : "Defeat"));
                }
                if (result && (winner >= 0 || s.departed)) {
                    boolean won = winner == s.side && !s.departed;
                    PlayerRecord r = ColosseumRecords.of(m.level.m_7654_()).record(s.id);
                    if (m.spec.ranked()) Crowns.result(m.level.m_7654_(), s.id, won, Ranks.rank(r.rating));
                    r.add(won, false, m.spec.tier(), m.label(), "Mixed", m.age, s.dealt, s.taken,
                            s.hitsLanded, s.hitsTaken, 0);
                    ColosseumRecords.of(m.level.m_7654_()).changed();
                }
            } else if (e != null) e.m_146870_();
            BY_ENTITY.remove(s.id);
        }
        ACTIVE.remove(m);
    }

    /**
     * Ends every battle without recording results, then clears both collections.
     */
    public static void reset() {
        for (Battle m : new ArrayList<>(ACTIVE)) finish(m, -1, "Match stopped", false);
        BY_ENTITY.clear(); ACTIVE.clear();
    }

    private static void message(ServerPlayer p, String text) {
        p.m_213846_(Component.m_237113_(text).m_130940_(ChatFormatting.GOLD));
    }
}
