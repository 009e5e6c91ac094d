package com.welneto.pvp;

import com.welneto.entity.HumanoidSpacing;
import com.welneto.entity.InvaderEntity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;

/** Duel brain: read, decide, and act through the owned patch. */
public class DuelGoal extends Goal {
    public enum Phase {
        APPROACH,
        PROBE,
        NEUTRAL,
        PRESSURE,
        COMMIT,
        ANSWER,
        PUNISH,
        RECOVER,
        PANIC,
        HEAL
    }

    private enum Kind {LIGHT, HEAVY, ROLL, JUMP, JUMP_LIGHT, JUMP_HEAVY, RUSH_LIGHT, RUSH_HEAVY, GUARD, PARRY, STRING, CROUCH}

    private record Plan(Kind kind, int at, int hold, float yaw, String why, int walkInFrom, float side, float forward) {
        Plan(Kind kind, int at, int hold, float yaw, String why) {
            // Defaults: walkInFrom MAX_VALUE, side 0, forward 0.
            this(kind, at, hold, yaw, why, Integer.MAX_VALUE, 0F);
        }

        Plan(Kind kind, int at, int hold, float yaw, String why, int walkInFrom) {
            this(kind, at, hold, yaw, why, walkInFrom, 0F);
        }

        Plan(Kind kind, int at, int hold, float yaw, String why, int walkInFrom, float side) {
            this(kind, at, hold, yaw, why, walkInFrom, side, 0F);
        }
    }

    private final InvaderEntity self;
    public final Opponent opp = new Opponent();
    @javax.annotation.Nullable
    private Plan plan;
    private int strafeDir = 1;

    // Roll start the pending catch was planned against; -1073741824 means none recorded.
    private int plannedRoll = -1073741824;

    private String artFollow = "";
    private String effectClip = "";
    private RollArt rollArt;
    private CatchRead catchRead;
    private boolean catchConsumed;
    private boolean catchCharge;
    /**
     * The Move the pending catch plan will actually commit; a Plan only carries its Kind.
     * null once the plan resolves.
     */
    private Move catchMove;
    private float learnedProtection;
    private float learnedRollResponse;

    private record CatchChoice(Kit kit, Move move, int delay, double overrun) {
    }

    private int approachedRoll = -1073741824;
    private int chainWatchUntil = -1073741824;
    private boolean breathing;
    @Nullable
    private Kind rushKind;

    /** Walks around the predicted roll exit while no catch can be thrown yet. */
    private boolean trackRollFeet(int now, Body body, Kit kit) {
        // Tracking steps only on solid footing while fully idle. Any action, charge, roll or
        // stagger hands control back.
        if (!body.canMove() || body.inAction() || body.charging() || body.inRoll() || body.staggered()
                || !self.grounded() || self.m_20069_() || self.m_20077_() || self.m_6147_() || self.m_20159_()) {
            return false;
        }
        float remaining = opp.rollCatchIn();
        // The forecast is clamped to 0.05 to 1.5 seconds ahead. With no finite estimate, the
        // opponent's current position is used.
        Vec3 point = Float.isFinite(remaining) ? opp.positionAt(Mth.m_14036_(remaining, 0.05F, 1.5F))
                : opp.entity.m_20182_();
        Move next = body.nextLight(now, false, false);
        double reach = next == null ? (double) kit.longestReach : next.profile.contactReach();
        // Stand-off is reach minus 0.6, never under 1.4. Reach 2.5 gives 1.9, and reach 1.8 gives
        // 1.4.
        double want = Math.max(1.4, reach + 0.3 - 0.5 - 0.4);
        body.face(point, 60F);
        Vec3 offset = point.m_82546_(self.m_20182_());
        RollTrackingStep.Input step = RollTrackingStep.input(offset.f_82479_, offset.f_82481_, self.m_146908_(),
                want, strafeDir);
        if (!body.safeStep(step.forward(), step.right())) {
            // try circling the other way before giving up
            step = RollTrackingStep.input(offset.f_82479_, offset.f_82481_, self.m_146908_(), want, -strafeDir);
            if (!body.safeStep(step.forward(), step.right())) {
                return false;
            }
        }
        self.m_21573_().m_26573_();
        self.m_6858_(false);
        body.move(step.forward(), step.right(), Body.Pace.WALK);
        self.tally().count("roll.catch.tracking_step");
        say(Phase.PUNISH, "repositioning around roll exit; no legal catch yet");
        return true;
    }

    private boolean broadCatch(CatchChoice choice) {
        return choice.move.profile.sweep == AttackProfile.Sweep.HORIZONTAL
                || choice.move.profile.sweep == AttackProfile.Sweep.DIAGONAL
                || choice.kit.family == WeaponFamily.COLOSSAL && choice.move.role == Move.Role.DASH;
    }

    /** Catch outcomes per move and side/axial angle. Index 0 counts attempts, index 1 hits. */
    private final java.util.Map<String, int[]> catchResults = new java.util.HashMap<>();
    private Move catchAttempt;
    private int catchAttemptRoll = -1073741824;
    private int catchAttemptOpen;
    private int catchAttemptEnd;
    private boolean catchAttemptHit;
    private boolean catchAttemptInterrupted;
    private String catchAttemptKey;

    private String catchResultKey(Move move) {
        float angle = catchAngle();
        // Angles strictly between 50 and 130 degrees count as side catches. Everything else,
        // including exactly 50 or 130, counts as axial.
        return move.name() + (angle > 50F && angle < 130F ? "/side" : "/axial");
    }

    private boolean unreliableCatch(Move move) {
        int[] result = catchResults.get(catchResultKey(move));
        // A move is unreliable at this angle once it has at least 2 recorded attempts and hits are
        // under half. 1 hit in 3 counts (2 < 3), 1 hit in 2 does not (2 < 2 is false).
        return result != null && result[0] >= 2 && result[1] * 2 < result[0];
    }

    private void noteCatchAttempt(Move move, int now) {
        // Any earlier attempt is resolved first. If its window has not ended yet, it is replaced
        // and never recorded.
        finishCatchAttempt(now);
        catchAttempt = move;
        catchAttemptKey = catchResultKey(move);
        if (opp.action == Opponent.Action.ROLL && approachedRoll == opp.rollStartedAt) {
            self.tally().count("roll.catch.approach.attack");
        }
        catchAttemptInterrupted = false;
        catchAttemptHit = false;
        catchAttemptRoll = opp.action == Opponent.Action.ROLL
                ? opp.rollStartedAt : -1073741824;
        // With a live roll the window comes from the roll's own timers. Before the roll it is
        // anchored to the predicted roll time plus the learned offsets.
        catchAttemptOpen = catchAttemptRoll != -1073741824
                ? now + AttackTiming.ticks(opp.rollVulnerableIn())
                : catchRead.expectedRollAt() + AttackTiming.ticks(learnedProtection);
        catchAttemptEnd = catchAttemptRoll != -1073741824 ? now + AttackTiming.ticks(opp.rollActionIn())
                : catchRead.expectedRollAt() + AttackTiming.ticks(learnedRollResponse);
    }

    /** Records the pending catch attempt once its window has ended, unless it was interrupted. */
    private void finishCatchAttempt(int now) {
        if (catchAttempt == null) {
            return;
        }
        // The roll began after the attempt was noted, so the key and the window are re-anchored to
        // the observed roll.
        if (catchAttemptRoll == -1073741824 && opp.action == Opponent.Action.ROLL) {
            catchAttemptRoll = opp.rollStartedAt;
            catchAttemptKey = catchResultKey(catchAttempt);
            catchAttemptOpen = now + AttackTiming.ticks(opp.rollVulnerableIn());
            catchAttemptEnd = now + AttackTiming.ticks(opp.rollActionIn());
        }
        if (self.body().staggered() && !catchAttemptHit) {
            // Staggered before contact: not counted as a missed catch.
            catchAttemptInterrupted = true;
        }
        // Calls before the window ends leave the attempt pending. Only the interrupt flag can
        // change in the meantime.
        if (now < catchAttemptEnd) {
            return;
        }
        if (catchAttemptRoll != -1073741824 && !catchAttemptInterrupted) {
            int[] result = catchResults.computeIfAbsent(catchAttemptKey, k -> new int[2]);
            // Counts are recorded only once the window has ended and the roll was actually seen. A
            // stagger before contact drops the attempt without counting it.
            if (result[0] >= 8) { // halve old counts so recent attempts weigh more
                result[0] /= 2;
                result[1] /= 2;
            }
            result[0]++;
            if (catchAttemptHit) {
                result[1]++;
            }
            self.tally().count(catchAttemptHit ? "roll.catch.observed.hit"
                    : "roll.catch.observed.failed_window");
        }
        catchAttempt = null;
    }

    /**
     * Tie-break order: reliability decides only when the reliable choice is also broad. Then
     * charged beats uncharged, then no overrun beats overrun. At side angles, broad beats narrow
     * and a colossal dash beats a colossal crouch. Otherwise the earlier choice is kept.
     */
    private boolean preferCatch(CatchChoice candidate, CatchChoice current) {
        if (current == null) {
            return true;
        }
        boolean currentUnreliable = unreliableCatch(current.move);
        boolean candidateUnreliable = unreliableCatch(candidate.move);
        if (currentUnreliable != candidateUnreliable) {
            if (currentUnreliable && broadCatch(candidate)) {
                return true;
            }
            if (candidateUnreliable && broadCatch(current)) {
                return false;
            }
        }
        if (candidate.move.role.charged() != current.move.role.charged()) {
            return candidate.move.role.charged();
        }
        // Overrun below 1e-4 counts as zero, so tiny float noise does not split candidates.
        if ((candidate.overrun > 1e-4) != (current.overrun > 1e-4)) {
            return candidate.overrun <= 1e-4;
        }
        float angle = catchAngle();
        if (angle > 50F && angle < 130F) {
            if (broadCatch(candidate) != broadCatch(current)) {
                return broadCatch(candidate);
            }
            if (candidate.kit.family == WeaponFamily.COLOSSAL
                    && current.kit.family == WeaponFamily.COLOSSAL
                    && candidate.move.role == Move.Role.DASH
                    && current.move.role == Move.Role.CROUCH) {
                return true;
            }
        }
        return false;
    }

    /** How far the move would carry past the rolling opponent at contact; 0 when not rolling. */
    private double catchOverrun(Move move, float contactIn) {
        // Separation minus (distance the opponent still needs at contact minus what the move
        // itself advances), floored at 0. With separation 3.0, catch distance 2.5 and advance 0.4,
        // this gives 3.0 - 2.1 = 0.9.
        return opp.action == Opponent.Action.ROLL ? Math.max(0D, HumanoidSpacing.forecastSeparation(self, opp.entity) - (catchDistance(contactIn) - move.profile.catchAdvance())) : 0D;
    }

    /**
     * Picks the kit and move that best meet the predicted roll recovery; approaches when none
     * is in range.
     */
    private boolean selectCatch(int now, Body body, Kit current) {
        if (!readCatch(now) || catchConsumed || !self.grounded()
                || !opp.supportedForCatch() || plan != null || rollArt != null || self.skillStance() != 0
                || !artFollow.isEmpty() || breathing || !self.m_142582_(opp.entity)) {
            return false;
        }
        if (opp.action == Opponent.Action.STAGGER && canLeftCombo(now, body)) {
            return false;
        }
        int rollIn = catchRead.contactAt() - now;
        // Only contacts due from 1 tick ago up to 60 ticks ahead are considered. The /20F
        // conversions elsewhere treat 60 ticks as 3 seconds.
        if (rollIn < -1 || rollIn > 60) {
            return false;
        }
        CatchChoice best = null;
        List<CatchChoice> far = new ArrayList<>();
        boolean waitForHeavy = false;

        for (Kit k : body.catchKits()) {
            Move heavy = k == current ? body.nextHeavy(now) : k.heavy;
            if (heavy != null && body.attackSkillOpen()) {
                // Cast assumes every catch move's animation is an AttackAnimation. Any other type
                // throws here.
                float lead = AttackTiming.contact((AttackAnimation) heavy.animation.get(), body.patch());
                // The nominal wait meets the predicted contact exactly. The hold adds the read's
                // error, and both must fit the charge range.
                int nominal = catchWait(now,
                        AttackTiming.firstContact((AttackAnimation) heavy.animation.get(), body.patch()),
                        rollIn - AttackTiming.ticks(lead));
                int hold = catchWait(now,
                        AttackTiming.firstContact((AttackAnimation) heavy.animation.get(), body.patch()),
                        nominal + catchRead.error());
                // A learned panic roll after a stagger may be worth waiting out for a full charge.
                if (catchRead.learned() && opp.action == Opponent.Action.STAGGER
                        && nominal > k.maxCharge + 2 && nominal <= k.maxCharge + 22
                        && !unreliableCatch(heavy) && catchRange(heavy, rollIn / 20F)
                        && keepsReserve(body, body.priceOf(heavy, k.maxCharge, k))) {
                    waitForHeavy = true;
                }
                // During a live roll, a wait too short for a minimum charge is stretched to
                // minCharge + 2. The heavy can still be chosen if the hold stays in range.
                if (opp.action == Opponent.Action.ROLL && nominal < k.minCharge + 2) {
                    nominal = k.minCharge + 2;
                    hold = catchWait(now,
                            AttackTiming.firstContact((AttackAnimation) heavy.animation.get(), body.patch()),
                            nominal + catchRead.error());
                }
                if (nominal >= k.minCharge + 2 && nominal <= k.maxCharge + 2
                        && nominalCatchFits(now, lead, nominal)
                        && hold >= k.minCharge + 2
                        && hold <= k.maxCharge + 2
                        && nominalCatchFits(now, lead, hold)
                        && keepsReserve(body, body.priceOf(heavy, hold - 2, k))) {
                    CatchChoice candidate = new CatchChoice(k,
                            heavy, hold, catchOverrun(heavy, hold / 20F + lead));
                    if (catchRange(heavy, hold / 20F + lead)) {
                        if (preferCatch(candidate, best)) best = candidate;
                    } else {
                        far.add(candidate);
                    }
                }
            }

            // Lights, crouch and dash need an open chain. Dash is also skipped when the body
            // cannot move.
            if (!body.chainOpen()) {
                continue;
            }
            Move next = body.nextLightFor(k, now, false, false);
            for (Move move : new Move[]{next, k.crouch, body.canMove() ? k.dash : null}) {
                if (move == null) {
                    continue;
                }
                float lead = AttackTiming.contact((AttackAnimation) move.animation.get(), body.patch());
                int nominalWait = catchWait(now, AttackTiming.firstContact((AttackAnimation) move.animation.get(), body.patch()),
                        Math.max(0, rollIn - AttackTiming.ticks(lead)));
                int at = catchWait(now, AttackTiming.firstContact((AttackAnimation) move.animation.get(), body.patch()), nominalWait + catchRead.error());
                if (nominalCatchFits(now, lead, at) && at >= 0
                        && keepsReserve(body, body.priceOf(move, 0, k))) {
                    CatchChoice candidate = new CatchChoice(k,
                            move, at, catchOverrun(move, at / 20F + lead));
                    if (catchRange(move, at / 20F + lead)) {
                        if (preferCatch(candidate, best)) best = candidate;
                    } else {
                        far.add(candidate);
                    }
                }
            }
        }
        // Holding off to charge is skipped when the best choice is already charged.
        if (waitForHeavy && (best == null || !best.move.role.charged())) {
            body.stop();
            say(Phase.PUNISH, "waiting to charge for the learned panic roll");
            return true;
        }
        if (best == null) {
            return approachCatch(now, body, far);
        }
        if (!body.selectCatchKit(best.kit, now)) {
            return false;
        }
        Move winner = best.move;
        int atOff = best.delay;
        if (winner.role.charged()) {
            aimContact(body, winner, atOff / 20F);
            body.stop();
            self.m_6858_(false);
            // A refused heavy returns before anything is marked consumed, so a later tick can try
            // again.
            if (body.heavy(atOff, now) == null) {
                return false;
            }
            noteCatchAttempt(winner, now);
            catchCharge = true;
            catchConsumed = true;
            remember(Kind.HEAVY);
            self.tally().count("roll.catch." + (catchRead.learned() ? "panic_heavy" : "heavy"));
            say(Phase.PUNISH, "charging for the middle of roll recovery");
        } else {
            catchMove = winner;
            catchConsumed = true;
            // Before the roll starts this stays at the sentinel, so followPreciseCatch re-times
            // the plan once the roll appears.
            plannedRoll = opp.action == Opponent.Action.ROLL ? opp.rollStartedAt : -1073741824;
            plan = new Plan(winner.role == Move.Role.CROUCH ? Kind.CROUCH
                    : winner.role == Move.Role.DASH ? Kind.RUSH_LIGHT : Kind.LIGHT, now + atOff, 0, 0F,
                    "roll catch");
            planned();
            // The new plan is driven on the same tick, so a zero delay fires immediately.
            return followPreciseCatch(now, body, opp.entity);
        }
        return true;
    }

    /**
     * Drives a pending "roll catch" plan: re-times it once the roll is seen, cancels it when the
     * prediction no longer holds, and throws the move when its time comes.
     */
    private boolean followPreciseCatch(int now, Body body, LivingEntity target) {
        Plan pending = plan;
        // Only plans tagged exactly "roll catch" are handled. The tag must match the one used when
        // the plan is built and re-timed.
        if (pending == null || !"roll catch".equals(pending.why())) {
            return false;
        }
        boolean sameRoll = readCatch(now);
        Move catchMove = this.catchMove;
        float catchLead = catchMove == null ? Float.POSITIVE_INFINITY
                : AttackTiming.contact((AttackAnimation) catchMove.animation.get(), body.patch());
        // The roll has now started: re-time the plan against it.
        if (sameRoll && catchMove != null && plannedRoll == -1073741824
                && opp.action == Opponent.Action.ROLL) {
            plannedRoll = opp.rollStartedAt;
            int refreshed = now + catchWait(now,
                    AttackTiming.firstContact((AttackAnimation) catchMove.animation.get(), body.patch()),
                    catchRead.contactAt() - now - AttackTiming.ticks(catchLead)) + catchRead.error();
            plan = pending = new Plan(pending.kind(), refreshed, 0, 0F, "roll catch");
        }
        // A roll other than the one planned against invalidates the plan.
        boolean changedRoll = plannedRoll != -1073741824 && plannedRoll != opp.rollStartedAt;
        if (!sameRoll || changedRoll || catchMove == null
                || !catchRange(catchMove, Math.max(0, pending.at() - now) / 20F + catchLead)
                || now > pending.at() + 1
                || !keepsReserve(body, body.priceOf(catchMove, 0))
                || catchMove.role == Move.Role.DASH && (!body.canMove() || body.kit().dash != catchMove)
                || catchMove.role != Move.Role.CROUCH && catchMove.role != Move.Role.DASH
                && body.nextLight(now, false, false) != catchMove
                || dodgeThreat(now, body)) {
            // Cancelling also clears catchConsumed, so the same roll can be re-selected.
            planGone("catch prediction changed");
            plan = null;
            this.catchMove = null;
            catchConsumed = false;
            self.tally().count("roll.catch.stale_cancelled");
            return false;
        }
        chainWatchUntil = -1073741824;
        rushKind = null;
        self.m_6858_(false);
        body.face(opp.positionAt(Math.max(0, pending.at() - now) / 20F + catchLead), 60F);
        body.stop();
        if (now >= pending.at()) {
            // Crouch and m_6858_ are applied only around the light call and undone right after,
            // whether or not it fired.
            if (catchMove.role == Move.Role.CROUCH) {
                body.crouch(now);
            }
            plan = null;
            this.catchMove = null;
            if (catchMove.role == Move.Role.DASH) {
                self.m_6858_(true);
            }
            Move fired = body.light(now);
            if (catchMove.role == Move.Role.DASH) {
                self.m_6858_(false);
            }
            if (catchMove.role == Move.Role.CROUCH) {
                body.standUp();
            }
            planDone(pending, fired == null ? "action window closed" : "done");
            if (fired == null) {
                // Let a later roll be caught again.
                catchConsumed = false;
            }
            if (fired != null) {
                noteCatchAttempt(fired, now);
                self.tally().count("roll.catch." + (catchRead.learned() ? "panic_" : "")
                        + fired.role.name().toLowerCase(java.util.Locale.ROOT));
                say(Phase.PUNISH, "roll catch " + fired.name());
            }
        }
        return true;
    }

    private int earlyObservedFor = -1073741824;

    private int earlyWindowFor = -1073741824;
    private boolean earlyRolled;
    private Move earlyChargeMove;
    private int earlyChargeAt = -1073741824;
    private float learnedRollAge = 0.75F;
    private float learnedPanicDelay = 0.05F;
    private double learnedRollRetreat;
private String stanceFollowFrom = "";
    private final WaterfowlChain waterfowl = new WaterfowlChain();
    private final AssignedArtChain assignedChain = new AssignedArtChain();
    private int spellThinkAt;
    private int spellReadyAt;
    private int spellAt;
    private boolean spellRecoveryPending;

    /**
     * Resets every art chain and drops back to stance 0 together, so no follow-up can outlive its
     * art.
     */
    private void clearArt() {
        waterfowl.clear();
        assignedChain.clear();
        rollArt = null;
        self.skillStance(0);
        artFollow = "";
        effectClip = "";
        stanceFollowFrom = "";
    }

    /** Whether the body's base layer is currently playing the animation registered under id. */
    private boolean playingArt(Body body, String id) {
        try {
            AnimationPlayer player = body.patch().getAnimator().getPlayerFor(null);
            AnimationManager.AnimationAccessor<StaticAnimation> clip = AnimationManager.byKey(id);
            // A missing player, a missing clip, or any runtime or linkage failure all read as not
            // playing. Clips are compared by identity.
            return player != null && player.getRealAnimation() != null && clip != null
                    && player.getRealAnimation().get() == clip.get();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

private String waitingSpell = "";

    private boolean waitingCharged;

    private final InvaderPearls pearls = new InvaderPearls();
}
