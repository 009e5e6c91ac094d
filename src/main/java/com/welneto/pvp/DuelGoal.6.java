package com.welneto.pvp;
import com.welneto.entity.InvaderEntity;
import com.welneto.invader.Tier;
import java.util.EnumSet;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Duel AI for an invader: reads the opponent each tick and picks an answer, a punish,
 * a plan or neutral play.
 */
public class DuelGoal extends Goal {

    public enum Phase { APPROACH, PROBE, NEUTRAL, PRESSURE, COMMIT, ANSWER, PUNISH, RECOVER, PANIC, HEAL }

    private enum Kind { LIGHT, HEAVY, ROLL, JUMP, JUMP_LIGHT, JUMP_HEAVY, RUSH_LIGHT, RUSH_HEAVY, GUARD, PARRY, STRING, CROUCH }

    /**
     * A planned action, started at tick {@code at}.
     *
     * @param walkInFrom tick from which to walk in; {@link Integer#MAX_VALUE} = no walk-in
     * @param side lateral part of the walk-in
     */
    private record Plan(Kind kind, int at, int hold, float yaw, String why, int walkInFrom,
                        float side, float forward) {
        Plan(Kind kind, int at, int hold, float yaw, String why, int walkInFrom, float side) {
            this(kind, at, hold, yaw, why, walkInFrom, side, 0);
        }
        /**
         * No walk-in: walkInFrom is Integer.MAX_VALUE, and side and forward are 0.
         */
        Plan(Kind kind, int at, int hold, float yaw, String why) {
            this(kind, at, hold, yaw, why, Integer.MAX_VALUE, 0);
        }
        Plan(Kind kind, int at, int hold, float yaw, String why, int walkInFrom) {
            this(kind, at, hold, yaw, why, walkInFrom, 0);
        }
    }

    private final InvaderEntity self;
    private final RandomSource random;

    public final Opponent opp = new Opponent();
    public final PlayerTags tags = new PlayerTags();

    private Phase phase = Phase.NEUTRAL;
    @Nullable private Plan plan;
    @Nullable private Kind airPlan;
    private boolean sprintAirPlan;
    private float sideAirPlan;
    private float forwardAirPlan;
    private boolean clearingAirPlan;
    private boolean rightJumpTravel;
    private boolean defensiveJumpActive;
    /**
     * Integer.MIN_VALUE / 2 marks "never". Halving keeps now minus the stamp inside int range for
     * any non-negative tick, where the full minimum would overflow. The other stamps use the same
     * sentinel and compare against it by value.
     */
    private int chaseJumpBlockedUntil = Integer.MIN_VALUE / 2;
    private final ArtPunishMemory artPunish = new ArtPunishMemory();
    private int strafeDir = 1;
    private int panicUntil = Integer.MIN_VALUE / 2;
    private int healUntil = Integer.MIN_VALUE / 2;
    private double fear;
    private int scaredRollUntil = Integer.MIN_VALUE / 2;
    /** The move whose chain window was last decided; decided once per move. */
    private int decidedChainFor = Integer.MIN_VALUE / 2;
    private int answeredAttack = Integer.MIN_VALUE / 2;
    private int plannedRoll = Integer.MIN_VALUE / 2;
    private int lastStaggeredAt = Integer.MIN_VALUE / 2;
    private int parryPunishUntil = Integer.MIN_VALUE / 2;
    private UUID parryPunishTarget;
    @Nullable private Plan tracked;
    /** Optional listener for threat readings. */
    public static volatile Consumer<String> threatWatch;
    /** While ticks remain, keep stepping toward {@link #sidestepYaw}. */
    private int sidestepUntil = Integer.MIN_VALUE / 2;
    private float sidestepYaw;
    /** Planned art follow-up, "" = none. */
    private String artFollow = "";
    private RollArt rollArt;
    private boolean catchCharge;
    private Move catchMove;
    private final WaterfowlChain waterfowl = new WaterfowlChain();
    private final AssignedArtChain assignedChain = new AssignedArtChain();
    /** No cast before this tick. */
    private int spellReadyAt;
    /** A spell still waiting to be cast, "" = none. */
    private String waitingSpell = "";
    /** A cast just went out; its recovery is scheduled once the cast is no longer busy. */
    private boolean spellRecoveryPending;
    private final InvaderPearls pearls = new InvaderPearls();
    private boolean breathing;
    /** The tick its feet were last freed. */
    private int feetUntil = Integer.MIN_VALUE / 2;
    /** Set when the feet come free again. */
    private boolean feetFresh;
    private boolean wasFree = true;
    @Nullable private Kind rushKind;
    /** No teleport before this tick. */
    private int teleportReadyAt = Integer.MIN_VALUE / 2;
    /** Stagger stamp already answered. */
    private int fearStaggerSeen = Integer.MIN_VALUE / 2;
    /** When the last fear-roll left. */
    private int fearRollAt = Integer.MIN_VALUE / 2;
    /** Art answering, for the attack currently on screen. */
    private int artSeenFor = Integer.MIN_VALUE / 2;
    private boolean artWillAnswer;
    private boolean artDone;
    private static final int CHAIN_WATCH_TICKS = 8;

    /**
     * Reads an opponent's weapon art and answers it by jumping, rolling or stepping away,
     * with a chance weighted by the tier's skill.
     */
    private boolean readArt(int now, Body body, Tier tier) {
        if (opp.action != Opponent.Action.ATTACK || opp.attack == null
                || opp.actionAnimation == null || opp.distance > 7) return false;
        String id;
        try { id = String.valueOf(opp.actionAnimation.registryName()); }
        catch (RuntimeException e) { return false; }
        // Recognized by namespace.
        boolean exclusive = id.startsWith("bks_spellcraft:");
        if (!id.startsWith("bks_weapon_arts:") && !exclusive) return false;
        // attackStartedAt identifies the attack. A new value resets artDone and redraws the answer
        // chance, so each attack gets exactly one roll of the dice.
        if (opp.attackStartedAt != artSeenFor) {
            artSeenFor = opp.attackStartedAt;
            artDone = false;
            // Decided once per attack; chance scales with the tier's skill.
            artWillAnswer = random.m_188500_() < 0.30 + 0.65 * tier.skill();
            self.tally().count("art.seen");
        }
        // Even a chosen answer waits out the tier's reaction ticks from the attack's start.
        if (!artWillAnswer || artDone
                || now - opp.attackStartedAt < tier.reactionTicks()) return false;
        // Ticks left until the art's contact starts.
        int toContact = Math.round((opp.attack.contactStart - opp.elapsed) * 20);
        if (toContact < 0) return false;
        String path = id.substring(id.indexOf(':') + 1);
        boolean ground = path.contains("stomp") || path.contains("slam") || path.contains("shatter")
                || path.contains("quake") || path.contains("crucible") || path.contains("wave")
                || path.contains("ground") || path.contains("downward");
        String how = null;
        // Straight away from the opponent. The value is left unwrapped here; stepToward wraps the
        // difference itself.
        float away = self.body().yawTo(opp.entity) + 180;
        // A ground art is jumped only in a 7 to 9 tick window, so the jump is airborne when
        // contact starts.
        if (ground && toContact >= 7 && toContact <= 9
                && startDefensiveCounterJump(now, body, body.kit(), null)) {
            how = "jumps the ground art";
        } else if (!ground && toContact <= 4
                && threatRoll(body, now, away + (random.m_188499_() ? 60 : -60))) {
            how = "rolls through the art";
        } else if (toContact >= 12 && opp.distance < 5) {
            how = threatStep(body, now, away, 10, "backs out of the art");
        } else if (ground && toContact < 7 && toContact <= 3 && threatRoll(body, now, away)) {
            how = "rolls clear of the ground art";
        }
        if (how == null) return false;
        artDone = true;
        self.tally().count("art.answered");
        say(Phase.ANSWER, how + " (" + path + ")");
        if (threatWatch != null) threatWatch.accept(
                "art " + path + " " + toContact + " ticks out: " + how);
        return true;
    }

    /** A threat roll, only when a roll is affordable and the skill window is open. */
    private boolean threatRoll(Body body, int now, float toward) {
        return body.canAffordRoll() && body.skillOpen() && body.roll(toward, now);
    }

    /** Starts a sidestep toward {@code yaw} for {@code ticks}; null when the body cannot move. */
    @Nullable
    private String threatStep(Body body, int now, float yaw, int ticks, String how) {
        if (!body.canMove()) return null;
        sidestepYaw = yaw;
        // Keeps stepping toward this bearing for the next ticks; the first step is taken now.
        sidestepUntil = now + ticks;
        stepToward(body, yaw);
        return how;
    }

    /** Walk toward a WORLD bearing, whatever the body is facing. */
    private void stepToward(Body body, float yaw) {
        // Degrees to radians. The pair is the cosine and sine of the bearing relative to facing. A
        // bearing straight ahead gives (1, 0), and one 90 degrees off gives a zero first part and
        // a sideways second part.
        float rel = Mth.m_14177_(yaw - self.m_146908_()) * 0.017453292F;
        body.move(Mth.m_14089_(rel), Mth.m_14031_(rel), Body.Pace.WALK);
    }

    /** Bearing of a vector, in the convention the rest of this goal lives in. */
    private static float yawOf(Vec3 v) {
        // Radians to degrees, shifted by 90 to match the yaw convention used elsewhere in this
        // goal.
        return (float) (Mth.m_14136_(v.f_82481_, v.f_82479_) * 57.29577951308232) - 90;
    }

    /** One key per kind of incoming threat. */
    private static String threatKey(Threats.Incoming in) {
        EnumSet<Threats.Tag> tags = in.tags();
        // The first matching tag wins, so an incoming with both BEAM and EXPLOSIVE keys as "beam".
        // No listed tag gives "slow".
        return tags.contains(Threats.Tag.BEAM) ? "beam"
                : tags.contains(Threats.Tag.EXPLOSIVE) ? "explosive"
                : tags.contains(Threats.Tag.WIDE) ? "wave"
                : tags.contains(Threats.Tag.HOMING) ? "homing"
                : tags.contains(Threats.Tag.FAST) ? "fast"
                : tags.contains(Threats.Tag.LOBBED) ? "lobbed" : "slow";
    }

    /** The AI's per-tick decision, checked in priority order. */
    private void decide(int now, Body body, Kit kit, LivingEntity target) {
        // A cast in progress holds still unless staggered, which cancels it.
        if (NpcSpells.busy(self)) {
            // Only a stagger breaks a cast; otherwise the whole tick is spent holding still.
            if (!body.staggered()) {
                body.stop();
                body.face(target, 30);
                say(Phase.COMMIT, "casting spell");
                return;
            }
            NpcSpells.cancel(self);
        }
        // Recovery is stamped only once the cast has ended, so the cooldown counts from the cast's
        // end, not its start.
        if (spellRecoveryPending && !NpcSpells.busy(self)) {
            spellRecoveryPending = false;
            spellReadyAt = now + 160 + random.m_188503_(81);
        }
        if (body.recoveringKnockdown()) {
            clearArt();
            plan = null;
            rushKind = null;
            if (body.rollReady() && body.roll(fleeYaw(), now)) {
                self.tally().count("recovery.knockdown_roll");
                say(Phase.RECOVER, "rolls out of knockdown");
            } else {
                say(Phase.RECOVER, "recovering from knockdown");
            }
            return;
        }
        // No pearl while a heal is running.
        if (now >= healUntil && pearls.tick(self, body, target, phase == Phase.APPROACH, now)) {
            teleportReadyAt = now + 400;
            plan = null;
            waitingSpell = "";
            say(Phase.APPROACH, "throws an escape pearl");
            return;
        }
        if (maybeTeleport(now, body, target)) return;
        // Note the tick the feet come free again.
        boolean free = body.canMove() && !body.staggered();
        // Stamped only on the locked-to-free edge, not on every free tick.
        if (free && !wasFree) { feetUntil = now; feetFresh = true; }
        wasFree = free;
        updateBreathing(body);
        updateFear(now, body);
        watchJumpedOver(now, body);
        // Landed: reset the air plan state.
        if (!body.jump.active() && !body.airborne()) {
            if (defensiveJumpActive) {
                defensiveJumpActive = false;
                // Landing from a defensive jump blocks chase jumps for 40 ticks.
                chaseJumpBlockedUntil = now + 40;
            }
            sprintAirPlan = false;
            sideAirPlan = 0;
            forwardAirPlan = 0;
            clearingAirPlan = false;
            rightJumpTravel = false;
            if (airPlan != null) {
                self.tally().count("jump.counter.landed_without_attack");
                airPlan = null;
            }
        }
        if (body.jump.active() && !body.staggered()) {
            body.face(target, 45);
            steerJump(body, kit);
            // An opponent roll drops the planned air attack; the jump itself continues.
            if (opp.action == Opponent.Action.ROLL) airPlan = null;
            if (body.airborne() && airPlan != null) {
                int sinceJump = now - body.jump.startedAt();
                // A jump light waits 5 ticks unless the opponent attacked from the air; everything
                // else waits 3.
                if (sinceJump >= (airPlan == Kind.JUMP_LIGHT && !opp.attackFromAir ? 5 : 3)) {
                    // Wait until facing the target closely enough.
                    if (Math.abs(Mth.m_14177_(body.yawTo(target) - self.m_146908_())) > 25.0F) {
                        self.tally().count("jump.counter.waiting_for_aim");
                        return;
                    }
                    // A heavy is tried only while this velocity reading stays above -0.05.
                    // Otherwise, or when the heavy fails and the kit has a jump move, a light is
                    // thrown instead.
                    Move thrown = (airPlan == Kind.JUMP_HEAVY && self.m_20184_().f_82480_ > -0.05D)
                            ? body.heavy(0, now) : body.light(now);
                    if (thrown == null && airPlan == Kind.JUMP_HEAVY && kit.jump != null) {
                        thrown = body.light(now);
                    }
                    if (thrown != null) {
                        self.tally().count("jump.counter.thrown." + Tally.roleName(thrown));
                        say(Phase.COMMIT, "jump " + (thrown.role.heavy() ? "heavy" : "attack"));
                        airPlan = null;
                    } else {
                        self.tally().count("jump.counter.waiting_for_action_window");
                    } // retried next tick
                }
            }
            // While a jump is active nothing below runs, even with no air plan.
            return;
        }
        readCatch(now);
        if (!body.charging()) catchCharge = false;
        if (body.charging()) {
            aimContact(body, body.chargingMove(), body.chargeLeft(now) / 20f);
            tuneCharge(now, body, kit);
            return;
        }
        if (body.staggered()) {
            clearArt();
            lastStaggeredAt = now;
            rushKind = null;
            say(Phase.RECOVER, "staggered");
            return;
        }
        if (!ArtPolicy.current().permits(self.art())) clearArt();
        if (waterfowl.tick(self, body, target, now, artPunish)) return;
        if (assignedChain.tick(self, body, target, now, animation -> safeArtFollow(body, animation), artPunish)) return;
        int staggered = body.lastStaggeredAt();
        // Each stagger stamp is handled once. Fear rises by 35.
        if (staggered != Integer.MIN_VALUE / 2 && staggered != fearStaggerSeen) {
            // A new stagger raises fear and may trigger a scared roll.
            fearStaggerSeen = staggered;
            addFear(35.0, "a_stagger");
            // Parsed as (fear >= 50 and chance) or rare panic. For example, at fear 70 the roll
            // chance is 70%.
            if (fear >= 50.0
                            && random.m_188500_() < fear / 100.0
                    || rarePanicAfterHit(now)) {
                // The scared roll must start within 4 ticks.
                scaredRollUntil = now + 4;
            }
        }
        if (scaredRollUntil != Integer.MIN_VALUE / 2) {
            // A closed skill window keeps the pending roll for a later tick. A lapsed window, or a
            // roll that is not allowed, clears it.
            if (now <= scaredRollUntil && canRollNow(body) && mayFearRoll(body)) {
                if (body.skillOpen()
                        && body.roll(fleeYaw(), now)) {
                    scaredRollUntil = Integer.MIN_VALUE / 2;
                    fearRollAt = now;
                    self.tally().count("fear.rolled_out_of_the_stagger");
                    say(Phase.PANIC, "scared: rolls out of the stagger");
                    return;
                }
            } else {
                scaredRollUntil = Integer.MIN_VALUE / 2;
            }
        }
        // This branch always returns; no neutral or punish logic runs against a rolling target.
        if (opp.action == Opponent.Action.ROLL) {
            chainWatchUntil = Integer.MIN_VALUE / 2;
            rushKind = null;
            // Defensive plans still run through the roll; other plans, except a roll catch, are dropped.
            if (plan != null
                    && !"roll catch".equals(plan.why())) {
                if (plan.kind() == Kind.ROLL
                        || plan.kind() == Kind.GUARD
                        || plan.kind() == Kind.PARRY) {
                    if (now >= plan.at()) {
                        Plan defence = plan;
                        plan = null;
                        tracked = null;
                        execute(defence, now, body, kit, target);
                    } else {
                        holdForPlan(body);
                    }
                    return;
                }
                planGone("target started rolling");
                plan = null;
                tracked = null;
            }
            if (dodgeThreat(now, body)) return;
            if (followRollCatchPlan(now, body, kit, target)) return;
            if (considerRollCatch(now, body, kit)) return;
            if (maybeCastArt(now, body, target)) return;
            if (maybeCastSpell(now, body, target)) return;
            Move punish = body.current();
            if (punish != null && body.inAction()) aimContact(body, punish, -1);
            else if (Float.isFinite(opp.rollCatchIn()))
                body.face(opp.positionAt(Math.max(0.05f, opp.rollCatchIn())), 60);
            else body.face(target, 60);
            // trackRollFeet runs only when no committed attack is in progress, because of the ||
            // order.
            if (punish != null && body.inAction() || !trackRollFeet(now, body, kit)) {
                body.stop();
                self.m_6858_(false);
                if (punish != null && body.inAction()) {
                    self.tally().count("roll.catch.following_committed_attack");
                    say(Phase.COMMIT, "following committed attack through roll");
                } else {
                    self.tally().count("roll.catch.reserved_without_attack");
                    say(Phase.PUNISH, "tracking roll; no legal catch yet");
                }
                return;
            }
            return;
        }
        if (followDefensiveJumpPlan(now, body, kit, target)) return;
        if (followRollCatchPlan(now, body, kit, target)) return;
        // Only tier level 5 and up tries a roll catch outside the roll branch, and only with no
        // stance, follow-up, plan or breathing.
        if (tier().level() >= 5 && plan == null && self.skillStance() == 0 && artFollow.isEmpty()
                && !breathing && body.attackSkillOpen() && (body.chainOpen() || body.skillOpen())
                && considerRollCatch(now, body, kit)) return;
        // An attack, charge, plan or breathing ends the roll art before the dodge check.
        if (rollArt != null
                && (opp.action == Opponent.Action.ATTACK || opp.action == Opponent.Action.CHARGE
                        || plan != null || breathing)) {
            cancelRollArt("opponent_changed");
        }
        // An incoming threat cancels the roll art before the normal dodge handles it.
        if (rollArt != null && dodgeThreat(now, body)) {
            cancelRollArt("incoming_threat");
            return;
        }
        if (dodgeThreat(now, body)) {
            self.skillStance(0);
            return;
        }
        FrontCritical.Result critical = FrontCritical.tick(self, body, target, now);
        if (critical != FrontCritical.Result.NONE) {
            planGone("guard-break critical");
            plan = null;
            catchMove = null;
            rushKind = null;
            chainWatchUntil = Integer.MIN_VALUE / 2;
            say(Phase.PUNISH, "front critical " + critical.name().toLowerCase(Locale.ROOT));
            return;
        }
        // Punish a parry that left the target out of stamina.
        if (now <= parryPunishUntil && target.m_20148_().equals(parryPunishTarget)
                && opp.action == Opponent.Action.STAGGER && opp.staminaPoints >= 0.0d
                && opp.staminaPoints <= 0.001d && !body.guard.lockedOut(now)
                && body.chainOpen() && !body.inAction()
                && takeWindow(now, body, kit, opp.lockLeft, "punishing exhausted parry")) {
            parryPunishUntil = Integer.MIN_VALUE / 2;
            self.tally().count("parry.exhausted.attack_fallback");
            return;
        }
        if (maybeCastSpell(now, body, target)) return;
        if (self.skillStance() == 0 && artFollow.isEmpty()
                && body.skillOpen() && opp.action == Opponent.Action.ATTACK
                && answer(now, body, kit, body.inAction() && !body.chainOpen() && body.feetLocked())) return;
        if (maybeCastArt(now, body, target)) return;
        // One follow-up is chosen per move at its chain window.
        if (body.current() != null && body.chainOpen() && decidedChainFor != body.currentAt()) {
            decidedChainFor = body.currentAt();
            if (onChainWindow(now, body, kit)) return;
        }
        // Locked in an action with no chain and no jump, only a roll answer is possible.
        if (body.inAction() && !body.chainOpen() && body.feetLocked() && !body.canJumpNow()) {
            if (body.current() != null && body.swinging()) aimContact(body, body.current(), -1);
            else body.face(target, 60);
            if (body.skillOpen()
                    && canRollNow(body)
                    && answer(now, body, kit, true)) return;
            return;
        }
        // Grace after a stagger is half the reaction ticks, at least 1. For example, 7 reaction
        // ticks gives 3.
        if (now - Math.max(lastStaggeredAt, body.lastStaggeredAt()) <= Math.max(1, tier().reactionTicks() / 2)) {
            body.stop();
            say(Phase.RECOVER, "getting its feet back");
            return;
        }

        body.face(target, 45);
        if (chainWatch(now, body, kit)) return;
        if (rushKind != null) {
            if (answer(now, body, kit, false)) {
                rushKind = null;
                return;
            }
            if (rush(now, body, kit, target)) return;
        }
        if (rollFollowUp(now, body, kit, target)) return;
        if (body.guard.up() && plan == null) {
            if (!answer(now, body, kit, false) && !punish(now, body, kit, target)) {
                body.move(0, strafeDir * 0.25f, Body.Pace.WALK);
                say(Phase.ANSWER, "behind the guard");
                return;
            }
            return;
        }
        // A roll catch made against a roll that is no longer happening is dropped.
        if (plan != null && "roll catch".equals(plan.why())) {
            if (opp.rollStartedAt != plannedRoll
                    || (opp.action != Opponent.Action.ROLL && opp.action != Opponent.Action.NONE)) {
                planGone("roll changed");
                plan = null;
                self.tally().count("roll.catch.stale_cancelled");
            }
        }
        if (plan != null && answer(now, body, kit, false)) return;
        // A plan not started within 6 ticks of its time is dropped.
        if (plan != null && now > plan.at() + 6) {
            planGone("moment passed");
            plan = null;
        }
        if (plan != null) {
            if (now >= plan.at()) {
                Plan p = plan;
                tracked = null;
                plan = null;
                execute(p, now, body, kit, target);   // starts it THIS tick
            } else {
                holdForPlan(body);
            }
            return;
        }
        // Drinking takes the tick once no plan is pending.
        if (now < healUntil) { drinking(now, body); return; }
        if (self.drinkPose()) self.stopDrinking();
        if (now < panicUntil && panic(now, body, kit, target)) return;
        if (plan == null && jumpTheirCharge(now, body, kit, target)) return;
        if (answer(now, body, kit, false)) return;
        if (punish(now, body, kit, target)) return;
        if (heal(now, body)) return;
        neutral(now, body, kit, target);
    }

    /** Keeps a jump plan while the answered attack is still live; drops it otherwise. */
    private boolean followDefensiveJumpPlan(int now, Body body, Kit kit, LivingEntity target) {
        Plan p = plan;
        if (p == null || (p.kind() != Kind.JUMP && p.kind() != Kind.JUMP_LIGHT
                && p.kind() != Kind.JUMP_HEAVY)) return false;
        // Still the attack that was answered, up to the end of its contact.
        boolean sameAttack = opp.action == Opponent.Action.ATTACK && opp.attack != null
                && opp.attackStartedAt == answeredAttack && opp.elapsed <= opp.attack.contactEnd;
        // The same 6-tick grace as ordinary plans.
        if (!sameAttack || now > p.at() + 6) {
            planGone(sameAttack ? "moment passed" : "incoming attack changed");
            plan = null;
            answeredAttack = Integer.MIN_VALUE / 2;
            return false;
        }
        // Keeping the jump plan shuts out chain watching and rushes for this tick.
        chainWatchUntil = Integer.MIN_VALUE / 2;
        rushKind = null;
        body.face(target, 45);
        self.tally().count("jump.plan.kept_before_followup");
        if (now >= p.at()) {
            tracked = null;
            plan = null;
            execute(p, now, body, kit, target);
        } else {
            holdForPlan(body);
        }
        return true;
    }

    private int chainWatchFor = Integer.MIN_VALUE / 2;
    private int chainWatchUntil = Integer.MIN_VALUE / 2;
    private boolean chainWatchKeeps = true;

}
