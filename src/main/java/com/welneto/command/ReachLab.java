package com.welneto.command;

import com.welneto.BksInvaders;
import com.welneto.entity.InvaderEntity;
import com.welneto.invader.Archetype;
import com.welneto.invader.Arms;
import com.welneto.invader.Personality;
import com.welneto.pvp.AttackProfile;
import com.welneto.pvp.Body;
import com.welneto.pvp.Grip;
import com.welneto.pvp.Kit;
import com.welneto.pvp.Move;
import com.welneto.pvp.WeaponFamily;
import com.welneto.registry.InvaderEntities;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Per-move reach, run live. For every weapon family in every grip whose kit
 * reads as that grip, two invaders stand face to face: the attacker plays each
 * grounded move in sync, and the victim's distance is searched for the farthest
 * spacing at which the move still lands.
 *
 * The search starts just beyond the move's profiled reach, steps in by 0.30
 * blocks while it misses, and refines once by stepping back out 0.15 past the
 * first hit. Runs only with -Dbksinvaders.reachlab; every line it logs is
 * tagged "[reachlab]".
 */
public final class ReachLab {
    private ReachLab() {
    }

    /** The closest spacing the search steps down to. */
    private static final double FLOOR = 0.8;

    private record Setup(WeaponFamily family, Grip grip) {
    }

    private static final List<Setup> SETUPS = new ArrayList<>();
    /** Move names measured two-handed per family: a kit in another grip that
     *  reads as the same moves is skipped. */
    private static final Map<WeaponFamily, List<String>> TWO_HAND_NAMES
            = new HashMap<>();
    private static ServerLevel level;
    private static InvaderEntity attacker, victim;
    private static BlockPos origin;
    private static Setup setup;
    private static Kit kit;
    private static final List<Move> MOVES = new ArrayList<>();
    private static int moveAt;
    private static boolean running;
    private static int t;
    private static int playAt;
    private static int hitAt;
    private static int staggerFrom;
    private static int staggerEnd;
    private static Vec3 atkStart = Vec3.f_82478_, atkHit = Vec3.f_82478_, vicHit = Vec3.f_82478_;
    private static double dist, kbChain, atkChain;
    private static String stun = "-";
    /** The distance for the next trial and the state of the search for the
     *  current move: closest miss, farthest hit, and the first hit's CASE line. */
    private static double trialDist;
    private static double lastMiss;
    private static double bestHit;
    private static boolean refined;
    private static boolean firstHit;
    @Nullable private static String savedLine;

    public static void start(ServerLevel overworld) {
        if (!Boolean.getBoolean("bksinvaders.reachlab")) return;
        /* The trial places and faces both bodies itself. */
        InvaderEntity.RIGID = false;
        level = overworld;
        BlockPos spawn = overworld.m_220360_();
        origin = new BlockPos(spawn.m_123341_(), 200, spawn.m_123343_());

        // Keep the lab's chunks loaded and lay a floor under it.
        for (int cx = -1; cx <= 1; cx++) for (int cz = -1; cz <= 1; cz++)
            overworld.m_8602_((origin.m_123341_() >> 4) + cx, (origin.m_123343_() >> 4) + cz, true);
        // The floor runs 16 blocks along x, the axis the victim is moved along.
        for (int x = -6; x <= 16; x++) for (int z = -6; z <= 6; z++)
            overworld.m_46597_(origin.m_7918_(x, -1, z), Blocks.f_50069_.m_49966_());

        attacker = spawn(overworld, "Lab Attacker");
        victim = spawn(overworld, "Lab Victim");
        if (attacker == null || victim == null) {
            BksInvaders.LOGGER.error("[reachlab] could not spawn the two invaders");
            return;
        }
        attacker.m_21557_(true);
        // The victim holds nothing in its main hand.
        victim.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        // A large health pool, refilled at each trial start, keeps the victim alive through every
        // hit.
        victim.m_21051_(Attributes.f_22276_).m_22100_(10000.0);
        victim.m_21153_(victim.m_21233_());

        // An unset property yields one empty entry, meaning every setup. Entries read as
        // FAMILY:GRIP in the enums' own names.
        List<String> only = List.of(System.getProperty("bksinvaders.reachlab.only", "").split(","));
        /* Repeat the whole sweep as many times as asked. */
        int repeat = Math.max(1, Integer.getInteger("bksinvaders.reachlab.repeat", 1));
        for (int pass = 0; pass < repeat; pass++) for (WeaponFamily family : WeaponFamily.values()) {
            if (family == WeaponFamily.OTHER) continue;
            for (Grip grip : Grip.values()) {
                if (!only.get(0).isEmpty() && !only.contains(family + ":" + grip)) continue;
                SETUPS.add(new Setup(family, grip));
            }
        }
        running = true;
        nextSetup();
    }

    @Nullable
    private static InvaderEntity spawn(ServerLevel overworld, String name) {
        InvaderEntity invader = InvaderEntities.INVADER.get().m_20615_(overworld);
        if (invader == null) return null;
        invader.m_7678_(origin.m_123341_() + 0.5, origin.m_123342_(), origin.m_123343_() + 0.5, -90.0F, 0.0F);
        invader.dressAs(Personality.of(Archetype.DUELIST, 5),
                InvaderEntity.weaponNamed(WeaponFamily.GREATSWORD.eggWeapon),
                Arms.Hold.TWO_HAND, Arms.Armour.MEDIUM, name, "", overworld.m_213780_());
        invader.m_6518_(overworld, overworld.m_6436_(origin), MobSpawnType.COMMAND, null, null);
        overworld.m_7967_(invader);
        return invader;
    }

    private static void nextSetup() {
        while (!SETUPS.isEmpty()) {
            setup = SETUPS.remove(0);
            attacker.m_8061_(EquipmentSlot.MAINHAND, InvaderEntity.weaponNamed(setup.family().eggWeapon));
            attacker.m_8061_(EquipmentSlot.OFFHAND,
                    switch (setup.grip()) {
                        case TWO_HAND -> ItemStack.f_41583_;
                        case ONE_HAND -> new ItemStack(Items.f_42740_);
                        case POWERSTANCE -> InvaderEntity.weaponNamed(setup.family().eggWeapon);
                    });
            LivingEntityPatch<?> patch = patch(attacker);
            kit = patch == null ? null : Kit.of(patch);
            if (kit == null || kit.grip != setup.grip()) {
                BksInvaders.LOGGER.info("[reachlab] SKIP family={} grip={}: reads as {}",
                        setup.family(), setup.grip(), kit == null ? "nothing" : kit.grip);
                continue;
            }
            List<String> names = kit.all.stream().map(Move::name).toList();
            // Only grips set up after two-handed in the same family and pass are compared; if
            // two-handed was skipped or filtered out, nothing is compared.
            if (setup.grip() == Grip.TWO_HAND) TWO_HAND_NAMES.put(setup.family(), names);
            else if (names.equals(TWO_HAND_NAMES.get(setup.family()))) {
                /* The same moves as two-handed: nothing new to measure. */
                BksInvaders.LOGGER.info("[reachlab] SKIP family={} grip={}: the same moves as two-handed",
                        setup.family(), setup.grip());
                continue;
            }
            MOVES.clear();
            // Airborne moves are left out of the search.
            for (Move m : kit.all) if (!m.role.airborne()) MOVES.add(m);
            BksInvaders.LOGGER.info("[reachlab] SETUP family={} grip={} moves={} minCharge={} efReach={}",
                    setup.family(), setup.grip(), MOVES.size(), kit.minCharge,
                    patch.getReach(InteractionHand.MAIN_HAND));
            // Optional traces of the moves named in bksinvaders.reachlab.trace.
            for (String wanted : System.getProperty("bksinvaders.reachlab.trace", "").split(","))
                for (Move m : MOVES) if (!wanted.isBlank() && m.name().equals(wanted.trim()))
                    for (String line : AttackProfile.trace(m.animation.get(), patch, 0.05F))
                        BksInvaders.LOGGER.info("[reachlab] TRACE {} {} {}", setup.grip(), m.name(), line);
            // With setupsonly, SETUP and TRACE lines are logged but no trial runs.
            if (Boolean.getBoolean("bksinvaders.reachlab.setupsonly")) continue;
            moveAt = 0;
            t = 0;
            beginMove(MOVES.get(0));
            return;
        }
        BksInvaders.LOGGER.info("[reachlab] DONE");
        running = false;
        // Both bodies go before the server is told to stop.
        attacker.m_146870_();
        victim.m_146870_();
        // Everything is measured: stop the server.
        level.m_7654_().m_7570_(false);
    }

    /** Resets the distance search for a new move, starting just beyond its profiled reach. */
    private static void beginMove(Move m) {
        // Never below 1.0. Example: a profiled reach of 2.40 starts at 2.50.
        trialDist = Math.max(1.0, m.profile.reach + 0.1);
        lastMiss = Double.NaN;
        bestHit = Double.NaN;
        refined = false;
        firstHit = false;
        savedLine = null;
    }

    /** @return whether the search for this move is finished; if not, trialDist
     *  holds the next distance to try. A miss steps in by 0.30 down to FLOOR; the
     *  first hit after misses steps back out 0.15 once to refine the limit. */
    private static boolean endTrial(Move m) {
        if (hitAt >= 0) {
            if (Double.isNaN(bestHit) || dist > bestHit) bestHit = dist;
            if (savedLine == null) {
                // A hit with no miss before it means the starting distance already landed, so the
                // true limit may lie farther out; the CASE line then ends in "+".
                firstHit = Double.isNaN(lastMiss);
                savedLine = caseFields(m);
            }
            // Refines at most once, and only when the closest miss sits more than 0.2 beyond this
            // hit. Example: misses at 2.1 and 1.8, hit at 1.5, so the gap is 0.3 and the next
            // trial is 1.65; whatever 1.65 gives, the search then ends.
            if (!refined && !Double.isNaN(lastMiss) && lastMiss - dist > 0.2) {
                refined = true;
                trialDist = dist + 0.15;
                return false;
            }
        } else {
            lastMiss = Double.isNaN(lastMiss) ? dist : Math.min(lastMiss, dist);
            // Once refined, a miss ends the search instead of stepping in again. Steps stop at
            // FLOOR: from 1.0 the next would be 0.7, so a miss at 1.0 ends with hitsFrom=never.
            if (!refined && dist - 0.3 >= FLOOR) {
                trialDist = dist - 0.3;
                return false;
            }
        }
        BksInvaders.LOGGER.info(String.format(Locale.ROOT,
                "[reachlab] CASE %s hitsFrom=%s%s",
                savedLine == null ? caseFields(m) : savedLine,
                Double.isNaN(bestHit) ? "never" : String.format(Locale.ROOT, "%.2f", bestHit),
                firstHit ? "+" : ""));
        return true;
    }

    private static String caseFields(Move m) {
        /* The light move the kit follows this one with. */
        Move next = kit.light(kit.counterAfter(m, m.role == Move.Role.LIGHT ? m.index : 0));
        return String.format(Locale.ROOT,
                "family=%s grip=%s role=%s idx=%d name=%s cs=%.2f ce=%.2f chain=%.2f free=%.2f total=%.2f reach=%.2f carry=%.2f sweep=%s dist=%.2f hit=%s stagger=%s stun=%s kbChain=%s atkChain=%s atkToHit=%s next=%s minCharge=%d",
                setup.family(), setup.grip(), m.role, m.index + 1, m.name(),
                m.profile.contactStart, m.profile.contactEnd, m.profile.chain, m.profile.moveFree,
                m.profile.totalTime, m.profile.reach, m.profile.carry, m.profile.sweep,
                dist,
                hitAt < 0 ? "none" : String.format(Locale.ROOT, "%.2f", (hitAt - playAt) * 0.05F),
                /* "long": the stagger had not ended when the trial did. */
                hitAt < 0 || staggerFrom < 0 ? "none"
                        : staggerEnd < 0 ? "long"
                        : String.format(Locale.ROOT, "%.2f", (staggerEnd - hitAt) * 0.05F),
                stun, num(kbChain), num(atkChain),
                hitAt < 0 ? "nan" : String.format(Locale.ROOT, "%.2f", atkHit.m_82546_(atkStart).m_165924_()),
                next.name(), kit.minCharge);
    }

    private static String num(double v) {
        return Double.isNaN(v) ? "nan" : String.format(Locale.ROOT, "%.2f", v);
    }

    private static void place(InvaderEntity e, double dx, float yaw) {
        // Both bodies stand on the same z line; only x differs, by the trial distance.
        e.m_7678_(origin.m_123341_() + 0.5 + dx, origin.m_123342_(), origin.m_123343_() + 0.5, yaw, 0.0F);
        e.m_20256_(Vec3.f_82478_);
        face(e, yaw);
    }

    private static void face(InvaderEntity e, float yaw) {
        e.m_146922_(yaw);
        e.f_20883_ = yaw;
        e.f_20885_ = yaw;
    }

    @Nullable
    private static LivingEntityPatch<?> patch(Entity e) {
        return EpicFightCapabilities.getEntityPatch(e, LivingEntityPatch.class);
    }

    public static void tick() {
        // Ticks do nothing until a setup with moves has begun.
        if (!running || MOVES.isEmpty()) return;
        t++;
        Move m = MOVES.get(moveAt);
        LivingEntityPatch<?> ap = patch(attacker), vp = patch(victim);
        if (ap == null || vp == null) return;
        /* The attacker targets the victim; the victim targets nothing. */
        attacker.m_6710_(victim);
        victim.m_6710_(null);

        // Tick 1 of a trial stops any clip still playing, places both bodies at the trial distance
        // and clears every per-trial result.
        if (t == 1) {
            AnimationPlayer p = ap.getAnimator().getPlayerFor(null);
            if (p != null && !p.isEmpty() && !p.isEnd() && p.getRealAnimation() != null)
                ap.stopPlaying(p.getRealAnimation());
            place(attacker, 0.0, -90.0F);
            dist = trialDist;
            place(victim, dist, 90.0F);
            victim.m_21153_(victim.m_21233_());
            hitAt = staggerFrom = staggerEnd = -1;
            kbChain = atkChain = Double.NaN;
            stun = "-";
            return;
        }
        if (t < 5) {
            /* Pin both facings until the clip starts. */
            face(attacker, -90.0F);
            face(victim, 90.0F);
            drain(victim);
            return;
        }

        // The clip starts on tick 5, after three ticks of pinned facing; playAt anchors every
        // elapsed-time value below.
        if (t == 5) {
            /* Charged moves start from a primed charge. */
            if (m.role == Move.Role.HEAVY || m.role == Move.Role.HEAVY_SECOND)
                Body.primeCharge(ap, m, kit.minCharge);
            else if (m.role == Move.Role.RUN_HEAVY) Body.primeCharge(ap, m, 8);
            atkStart = attacker.m_20182_();
            ap.playAnimationSynchronized(m.animation, 0.0F);
            playAt = t;
            drain(victim);
            return;
        }

        /* Keep the victim's poise drained until the hit lands. */
        if (hitAt < 0) drain(victim);
        int el = t - playAt;

        // The first tick this victim field turns positive is taken as the hit; atkHit and vicHit
        // record both positions then.
        if (hitAt < 0 && victim.f_20916_ > 0) {
            hitAt = t;
            atkHit = attacker.m_20182_();
            vicHit = victim.m_20182_();
        }
        /* When the victim's stagger after the hit starts and ends. */
        boolean inaction = vp.getEntityState().inaction();
        // stun records the victim's animation class when the stagger starts, or "?" when none can
        // be read.
        if (hitAt >= 0 && inaction && staggerFrom < 0) {
            staggerFrom = t;
            AnimationPlayer vpp = vp.getAnimator().getPlayerFor(null);
            stun = vpp == null || vpp.getRealAnimation() == null ? "?"
                    : vpp.getRealAnimation().get().getClass().getSimpleName();
        }
        if (staggerFrom >= 0 && !inaction && staggerEnd < 0) staggerEnd = t;
        // Knockback and attacker drift are sampled on the tick matching the profile's chain time,
        // e.g. chain 0.45 s is tick 9, and only if the hit came by then.
        if (el == Math.round(m.profile.chain * 20) && hitAt >= 0) {
            kbChain = victim.m_20185_() - vicHit.f_82479_;
            atkChain = attacker.m_20185_() - atkHit.f_82479_;
        }

        /* A trial ends once the clip is over and the victim's reaction is done,
         * or after 160 ticks at most. */
        boolean clipOver = el >= Math.ceil(m.profile.totalTime * 20) + 2;
        // On a miss, wait over 40 ticks. On a hit, stop when the stagger ends, or 10 ticks after
        // the hit if no stagger began, or 100 ticks after the hit at most.
        boolean victimDone = hitAt < 0 ? el > 40
                : staggerEnd >= 0 || staggerFrom < 0 && t - hitAt > 10 || t - hitAt > 100;
        if (clipOver && victimDone || el > 160) {
            // Resetting t makes the next tick the setup tick of the next trial.
            t = 0;
            if (endTrial(m)) {
                moveAt++;
                if (moveAt >= MOVES.size()) nextSetup(); else beginMove(MOVES.get(moveAt));
            }
        }
    }

    private static Method poiseOf;
    private static Method poiseNow;
    private static Method poiseConsume;
    private static boolean poiseMissing;

    /**
     * Holds the victim's poise just above zero through the poise addon's
     * capability, found by reflection. If that fails the lab keeps running on
     * Epic Fight's own stagger, and says so once.
     */
    private static void drain(Entity e) {
        if (poiseMissing) return;
        try {
            if (poiseOf == null) {
                Class<?> cap = Class.forName("com.epicfightaddon.capability.PoiseCapability");
                poiseOf = cap.getMethod("of", Entity.class);
                poiseNow = cap.getMethod("getCurrentPoise");
                poiseConsume = cap.getMethod("consumePoise", double.class);
            }
            Object o = poiseOf.invoke(null, e);
            if (o instanceof Optional<?> opt && opt.isPresent()) {
                double now = ((Number) poiseNow.invoke(opt.get())).doubleValue();
                // Consumes down to 0.01 and only acts above 0.02, so poise stays between those
                // values without reaching zero.
                if (now > 0.02) poiseConsume.invoke(opt.get(), now - 0.01);
            }
        } catch (ReflectiveOperationException | RuntimeException ex) {
            // Any failure, even a later one during invoke, turns draining off for the rest of the
            // run.
            poiseMissing = true;
            BksInvaders.LOGGER.warn("[reachlab] cannot drain poise ({}): Epic Fight's own stagger only", ex.toString());
        }
    }
}
