package com.welneto.pvp;

import com.welneto.BksInvaders;
import com.welneto.entity.InvaderEntity;
import com.welneto.invader.Personality;
import com.welneto.invader.Tier;
import java.util.Locale;

import javax.annotation.Nullable;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import yesman.epicfight.api.animation.types.AttackAnimation;

public class DuelGoal extends Goal {

    /** Trace chain windows to the log. */
    public static boolean forceLog = false;
    private final InvaderEntity self;
    private final RandomSource random;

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

    /** The kinds of action a decision can commit to. */
    private enum Kind {
        LIGHT, HEAVY, ROLL, JUMP, JUMP_LIGHT, JUMP_HEAVY, RUSH_LIGHT, RUSH_HEAVY,
        GUARD, PARRY, STRING, CROUCH
    }

    /** A throw we already committed to, executed at {@code at} (a game tick) when the time comes. */
    private record Plan(Kind kind, int at, int hold, float yaw, String why, int walkInFrom, float side, float forward) {
        /** No forward offset. */
        Plan(Kind kind, int at, int hold, float yaw, String why, int walkInFrom, float side) {
            this(kind, at, hold, yaw, why, walkInFrom, side, 0f);
        }
        /** No walk-in. */
        Plan(Kind kind, int at, int hold, float yaw, String why) {
            this(kind, at, hold, yaw, why, Integer.MAX_VALUE, 0f);
        }
        /** Walk in from the given tick, no sideways offset. */
        Plan(Kind kind, int at, int hold, float yaw, String why, int walkInFrom) {
            this(kind, at, hold, yaw, why, walkInFrom, 0f);
        }
    }

    public final Opponent opp = new Opponent();

    // state ─────────────────────────────────────────────────────────────────────────────────────

    @Nullable private Plan plan;
    @Nullable private Kind airPlan;
    private int thinkAt;
    /** The roll whose follow-up was turned into a delayed plain light. */
    private int delayedRollAutoFor = Integer.MIN_VALUE / 2;
    /** When our last whiff went out, and until when we keep watching for its recovery. */
    private int ourWhiffAt = Integer.MIN_VALUE / 2;
    private int watchPunishUntil = Integer.MIN_VALUE / 2;
    /** Last roll followed up, so one roll only buys one follow-up. */
    private int rollFollowFor = Integer.MIN_VALUE / 2;
    /** The think tick set when a chain window ended without a move. */
    private int chainThinkAt = Integer.MIN_VALUE / 2;

    /** The opponent roll for which the read during our held charge was rolled once. */
    private int chargeRollSeen = Integer.MIN_VALUE / 2;
    private boolean chargeRollRead;

    private CatchRead catchRead;
    private boolean catchConsumed;
    private boolean catchCharge;

    /** A chain step we held back, watched for a few ticks in case it can still be thrown. */
    private int chainWatchFor = Integer.MIN_VALUE / 2;
    private int chainWatchUntil = Integer.MIN_VALUE / 2;
    /** The keeps rule the held-back step was judged with. */
    private boolean chainWatchKeeps = true;
    private boolean breathing;

    /** A running attack started out of a roll. */
    @Nullable private Kind rushKind;
    private int rushStart;

    private int postRollRushAt = Integer.MIN_VALUE / 2;

    // tuning ────────────────────────────────────────────────────────────────────────────────────

    private static final double PAIN_NEVER_TRADES = 3.0;

    private static final double PAIN_DOES_NOT_CARE = 0.2;

    // chain ─────────────────────────────────────────────────────────────────────────────────────

    /** Watching a held-back chain step: throws the next light once it is allowed. True when it was thrown. */
    private boolean chainWatch(int now, Body body, Kit kit) {
        // MIN_VALUE / 2 means no watch is armed. Every ending path below sets it back.
        if (chainWatchUntil == Integer.MIN_VALUE / 2) return false;
        // A timeout is tallied apart from every other reason the watch ends.
        if (now > chainWatchUntil || body.counter() == 0 || body.charging() || breathing) {
            self.tally().count(now > chainWatchUntil ? "chain.watch.ran_out" : "chain.watch.ended_otherwise");
            chainWatchUntil = Integer.MIN_VALUE / 2;
            return false;
        }

        // Returns without disarming, so the step is retried each tick until chainWatchUntil.
        if (opp.action == Opponent.Action.ROLL || !body.chainOpen()) return false;

        var light = body.nextLight(now, false, false);
        if (light == null || !lands(light) || !mayThrow(light, 0f, chainWatchKeeps)) return false;
        body.face(opp.entity, 60f);
        var dealt = body.light(now);
        if (dealt == null) return false;
        // Disarmed before the bookkeeping so the same held-back step is never thrown twice.
        chainWatchUntil = Integer.MIN_VALUE / 2;
        remember(Kind.LIGHT);
        self.tally().count("chain.next.string_light_on_the_watch");
        say(Phase.PRESSURE, "string " + dealt.name());
        return true;
    }

    /**
     * Whether a left-hand follow-up fits into the stagger our right-hand hit caused: it must make
     * contact inside the remaining lock with the tier's margin, land, leave the stamina reserve and
     * have a line of sight.
     */
    private boolean canLeftCombo(int now, Body body) {
        var left = body.nextLeft(now);
        var was = body.current();
        // First contact plus the tier margin must come strictly before the lock runs out. With
        // contact 0.3 and margin 0.1, the lock must exceed 0.4.
        return opp.action == Opponent.Action.STAGGER && body.currentLanded() && left != null
                && body.leftOpen() && was != null && !was.offhand()
                && body.causedRightStagger(opp.entity, opp.staggerStartedAt)
                && AttackTiming.firstContact((AttackAnimation) left.animation.get(), body.patch()) + tier().comboMargin() < opp.lockLeft
                && lands(left) && keepsReserve(body, body.priceOf(left, 0)) && self.m_142582_(opp.entity);
    }

    /**
     * The chain window after one of our attacks: continue the string, combo into a stagger, delay,
     * or stop and decide what to do instead. Returns true when something was started.
     */
    private boolean onChainWindow(int now, Body body, Kit kit) {
        Personality mind = mind();
        Tier tier = tier();
        boolean landed = body.currentLanded();
        var was = body.current();

        self.tally().count("chain.window");
        self.tally().count("chain.window_after_" + (landed ? "a_hit" : "a_whiff") + "." + (was == null ? "?" : Tally.roleName(was)));
        if (forceLog) {
            BksInvaders.LOGGER.info("[duel {}] chain window of {}: landed={} opp={} lock={}",
                    self.m_19879_(), body.current() == null ? "?" : body.current().name(), landed,
                    opp.action, String.format(Locale.ROOT, "%.2f", opp.lockLeft));
        }

        if (landed && opp.action == Opponent.Action.STAGGER) {
            if (canLeftCombo(now, body)) {
                body.face(opp.entity, 180f);
                var thrown = body.left(now);
                if (thrown != null) {
                    self.tally().count("chain.next.offhand_true_combo");
                    say(Phase.COMMIT, "left-hand follow-up during our right-hand stagger");
                    return true;
                }
            }

            // Pick the most damaging follow-up that still peaks inside their stagger.
            float lock = opp.lockLeft;
            Move best = null;
            float bestValue = 0;
            boolean bestHeavy = false;

            var light = body.nextLight(now, false, false);
            // The peak must fall at least the margin before the stagger ends. Lock 0.8, peak 0.5
            // and margin 0.2 leave 0.3, which passes.
            if (light != null && lands(light) && lock - light.profile.peak >= tier.comboMargin()) {
                best = light;
                bestValue = light.damage;
            }

            var heavy = body.nextHeavy(now);
            // The heavy's timing includes the minimum charge lead. It replaces the light only on
            // strictly more damage, so a tie keeps the light.
            if (heavy != null && lands(heavy, Kit.chargeLead(kit.minCharge) + heavy.profile.peak, 0.0)) {
                float heavyPeak = Kit.chargeLead(kit.minCharge) + heavy.profile.peak;
                if (lock - heavyPeak >= tier.comboMargin() && heavy.damage > bestValue) {
                    best = heavy;
                    bestValue = heavy.damage;
                    bestHeavy = true;
                }
            }

            // Even with a combo found, it is skipped with the tier's mistake chance.
            if (best != null && random.m_188500_() > tier.mistakeChance()) {
                var thrown = bestHeavy ? body.heavy(0, now) : body.light(now);
                if (thrown != null) {
                    self.tally().count("chain.next.true_combo");
                    say(Phase.COMMIT, "true combo " + thrown.name());
                    return true;
                }
            }

            // Returns before the watch and whiff bookkeeping below, leaving the chain to their
            // expected roll.
            if (knows(PlayerTags.Tag.PANIC_ROLLER)) {
                self.tally().count("chain.next.wait_for_their_panic_roll");
                self.tally().count("chain.stopped");
                say(Phase.PUNISH, "waiting for the panic roll");
                return false;
            }
        }

        float coming = incomingContactSeconds();
        // The -0.05 s slack still counts an attack whose contact has only just passed.
        boolean threatened = opp.action == Opponent.Action.ATTACK && opp.attack != null
                && Float.isFinite(coming) && coming >= -0.05F && theyReach(coming);

        var next = body.nextLight(now, false, false);
        // A looping light is never treated as the finisher.
        boolean last = next != null && next.index == kit.lights.size() - 1 && !next.loops();
        String stop = null;
        // The first matching reason wins, so breathing stops the chain before anything else.
        if (breathing) stop = "breathing";
        else if (last && !landed && random.m_188500_() < 0.3 * tier.skill()) stop = "a finisher into nothing";
        else if (opp.action == Opponent.Action.ROLL) stop = "their roll (watching for its end)";
        else if (next != null && random.m_188500_() > learned(next)) stop = "it learned you jump that one";
        // Of the early stops, only their roll arms the watch.
        boolean watchTheRoll = stop != null && stop.startsWith("their roll");

        if (stop == null) {
            boolean heavyView = landed && kit.heavy != null && body.skillOpen()
                    && lands(kit.heavy, Kit.chargeLead(kit.minCharge) + kit.heavy.profile.contactStart, 0.0)
                    && random.m_188500_() < 0.15 + 0.45 * mind.heavy
                        + (opp.guarding ? 0.15 : 0.0)
                        - repeats(Kind.HEAVY) * 0.08;

            // Sometimes hold the next light for a few ticks instead of throwing it at once.
            double waitOdds = 0.1 + 0.2 * mind.patience + (knows(PlayerTags.Tag.EARLY_ROLLER) ? 0.3 : 0);
            if (!heavyView && !threatened && next != null
                    && opp.action != Opponent.Action.STAGGER && random.m_188500_() < waitOdds) {
                // Holds for 3 to 7 ticks.
                int hold = 3 + random.m_188503_(5);
                plan = new Plan(Kind.STRING, now + hold, 0, 0f, "delayed string");
                planned();
                self.tally().count("chain.next.delayed_string");
                say(Phase.PRESSURE, "delaying the string " + hold + "t");
                return true;
            }

            Move cancel = null;
            boolean heavyGrounded = false;
            var keeps = keepsRule();
            if (heavyView && kit.heavy != null && mayThrow(kit.heavy, Kit.chargeLead(kit.minCharge), keeps)) {
                heavyGrounded = true;
                // Charges for minCharge + 2 to minCharge + 4 ticks.
                cancel = body.heavy(kit.minCharge + 2 + random.m_188503_(3), now);
            }
            if (cancel == null && next != null && lands(next) && mayThrow(next, 0f, keeps)) {
                cancel = body.light(now);
            }
            if (cancel != null) {
                remember(cancel.role.heavy() ? Kind.HEAVY : Kind.LIGHT);
                self.tally().count(cancel.role.heavy() ? "chain.next.heavy_end" : "chain.next.string_light");
                say(Phase.PRESSURE, "string " + cancel.name());
                return true;
            }
            // Reached only when no step was started. The reason is rebuilt from the same checks.
            stop = next == null ? "no next light"
                    : !lands(next) ? "would not land"
                    : !mayThrow(next, 0f, keeps) ? "the rule (would be staggered first)"
                    : heavyGrounded ? "the heavy and the light were refused by the body"
                    : "the light was refused by the body";
            // Any existing next light is watched, since a refused step may become throwable a few
            // ticks later.
            watchTheRoll = next != null;
            chainWatchKeeps = keeps;
        } else {
            // The early stops never ran the keeps rule, so the watch uses the default.
            chainWatchKeeps = true;
        }

        // Keep trying the held-back step for a few ticks (see chainWatch).
        if (watchTheRoll) {
            chainWatchFor = body.currentAt();
            // Watch for 8 ticks.
            chainWatchUntil = now + 8;
        }
        self.tally().count("chain.stopped");
        // stop is set on every path that reaches here. Runs of other characters become "_", so
        // "their roll (watching for its end)" turns into "their_roll_watching_for_its_end_".
        self.tally().count("chain.stop_reason." + stop.replaceAll("[^A-Za-z0-9%]+", "_"));
        // After a whiff, watch 20 ticks for their punish.
        if (!landed) { ourWhiffAt = now; watchPunishUntil = now + 20; }

        if (threatened && answer(now, body, kit, false)) {
            self.tally().count("chain.then.answered_their_attack");
            return true;
        }
        boolean they = opp.action != Opponent.Action.STAGGER && opp.action != Opponent.Action.ROLL
                && opp.distance <= theirReach() + 0.3;
        if (they) {
            if (body.canRaiseGuard() && random.m_188500_() < mind.guard && body.raiseGuard(now, 12)) {
                self.tally().count("chain.then.guard_out");
                say(Phase.ANSWER, "guard out of the chain");
                return true;
            }
            // The 0.01 lets stamina exactly at the reserve still roll.
            if (body.canAffordRoll() && body.stamina() > 18.0 * tier.staminaReserve() - 0.01f
                    && random.m_188500_() < 0.3 + 0.5 * (1 - mind.aggression)
                    && body.roll(rollYaw(null, false), now)) {
                self.tally().count("chain.then.roll_out");
                say(Phase.ANSWER, "roll out of the chain");
                return true;
            }
        }
        if (random.m_188500_() < 0.3 + 0.6 * mind.aggression && commit(now, body, kit, "out of the chain")) {
            self.tally().count("chain.then.went_first_again");
            return true;
        }
        self.tally().count("chain.then.nothing");
        // Never pulls thinking earlier. Patience 0 waits 4 ticks and patience 1 waits 22.
        thinkAt = Math.max(thinkAt, now + (int) Math.round(4 + 18 * mind.patience));
        chainThinkAt = thinkAt;
        return false;
    }

    /**
     * An attack right out of our own roll: a crouch light, a heavy, a jump attack, a delayed plain
     * light or a running attack, picked by weight. Runs at most once per roll.
     */
    private boolean rollFollowUp(int now, Body body, Kit kit, LivingEntity target) {
        if (breathing || body.counter() != 0 || !body.inPostDodgeWindow(now)) return false;
        if (rollFollowFor == body.lastRollAt()) return false;
        if (!(body.chainOpen() || body.attackSkillOpen())) return false;
        // Marked as used before the chance roll. A failed roll of the dice does not get retried
        // for the same roll.
        rollFollowFor = body.lastRollAt();

        Personality mind = mind();
        boolean pressure = opp.action == Opponent.Action.ATTACK || opp.action == Opponent.Action.CHARGE;
        // With counter 0.5 and aggression 0.4 under pressure this gives 0.15 + 0.25 + 0.10 + 0.20
        // = 0.70.
        double chance = 0.15 + 0.50 * mind.counter + 0.25 * mind.aggression + (pressure ? 0.20 : 0.0);
        if (opp.action == Opponent.Action.ROLL || random.m_188500_() >= chance) return false;

        var keeps = keepsRule();
        float heavyLead = Kit.chargeLead(kit.minCharge);
        double crouch = body.chainOpen() && kit.crouch != null && lands(kit.crouch)
                && mayThrow(kit.crouch, 0f, keeps) ? 1.0 : 0;
        double heavy = body.attackSkillOpen() && kit.heavy != null && lands(kit.heavy, heavyLead + kit.heavy.profile.peak, 0.0)
                && mayThrow(kit.heavy, heavyLead, keeps)
                ? 0.30 + 0.7 * mind.heavy : 0.0;
        double jump = pressure && body.canJumpNow() && chaseJumpAllowed(now) && kit.jump != null && opp.distance >= 1.2
                && lands(kit.jump, 0.25f + kit.jump.profile.peak, 2.0) && mayThrow(kit.jump, 0.25f, keeps)
                ? 0.20 + 0.6 * mind.jump : 0.0;
        crouch *= learned(kit.crouch);
        heavy *= learned(kit.heavy);
        jump *= learned(kit.jump);

        // A plain light instead of the roll attack, thrown once the roll's post-roll ticks are over.
        int autoAt = Math.max(now + 1, body.lastRollAt() + 20 + 1);
        float autoWait = (autoAt - now) * 0.05f;
        Move ordinary = kit.light(0);
        // The auto weight rises as the crouch attack is less learned. Below 0.75 learned it gets
        // more than 0.35.
        double auto = plan == null && learned(kit.crouch) < 0.75 && ordinary != null && autoWait <= 0.5f
                && body.chainOpen()
                && lands(ordinary, autoWait + AttackTiming.firstContact((AttackAnimation) ordinary.animation.get(), body.patch()), 0.0)
                && mayThrow(ordinary, autoWait, keeps) ? 1.4 * (1.0 - learned(kit.crouch)) : 0;
        double runLight = postRollRushWeight(body, kit.dash, keeps, 0.25 + 0.65 * mind.aggression);
        double runHeavy = postRollRushWeight(body, kit.runHeavy, keeps, 0.15 + 0.45 * mind.heavy);

        double total = crouch + heavy + jump + auto + runLight + runHeavy;
        double pick = random.m_188500_() * total;
        // pick is drawn before this check. With no weight at all nothing is thrown.
        if (total <= 0) return false;

        body.face(target, 180f);
        // The weights sit end to end in the order crouch, heavy, jump, auto, running light,
        // running heavy. The jump band falls through to startCounterJump at the end.
        if (pick < crouch) {
            var thrown = body.light(now);
            if (thrown != null) { remember(Kind.CROUCH); say(Phase.PUNISH, "roll attack " + thrown.name()); return true; }
            return false;
        }
        if (pick < crouch + heavy) {
            var thrown = body.heavy(kit.minCharge + 2, now);
            if (thrown != null) { remember(Kind.HEAVY); say(Phase.PUNISH, "heavy out of the roll"); return true; }
            return false;
        }
        if (pick >= crouch + heavy + jump + auto) {
            rushKind = pick < crouch + heavy + jump + auto + runLight ? Kind.RUSH_LIGHT : Kind.RUSH_HEAVY;
            rushStart = now;
            postRollRushAt = now;
            body.standUp();
            body.move(1f, 0f, Body.Pace.SPRINT);
            remember(rushKind);
            self.tally().count("roll.followup.running_planned");
            say(Phase.PUNISH, "running attack out of the roll");
            return true;
        }
        // The auto > 0 check keeps a pick in the jump band from taking this path.
        if (pick >= crouch + heavy + jump && auto > 0) {
            body.standUp();
            self.m_6858_(false);
            delayedRollAutoFor = body.lastRollAt();
            plan = new Plan(Kind.LIGHT, autoAt, 0, 0f, "vary punished roll opener with auto");
            self.tally().count("roll.followup.delayed_auto_planned");
            say(Phase.PUNISH, "waiting for normal auto after countered roll opener");
            return true;
        }
        if (startCounterJump(now, body, body.kit(), null)) {
            remember(airPlan);
            self.tally().count("roll.followup.jump_started");
            say(Phase.PUNISH, "jump attack out of the roll");
            return true;
        }
        return false;
    }

    /**
     * The weight of a running attack out of the roll: zero when the move is missing, the opponent
     * is too close or too far, the stamina reserve would break, or it would not land.
     */
    private double postRollRushWeight(Body body, @Nullable Move move, boolean keeps, double weight) {
        // Nothing under 2.5 blocks, or when the price would break the stamina reserve.
        if (move == null || opp.distance < 2.5
                || !keepsReserve(body, body.priceOf(move, 0))) return 0;
        // The gap left after our reach and their escape during start-up. Distance 5, reach 2.0 and
        // escape 0.5 give 5 - (2.3 - 0.5) = 3.2.
        double gap = Math.max(0, opp.distance - (move.profile.reach + 0.3
                - escape(move.profile.contactStart)));
        // Beyond 4.5 blocks of running the rush is not tried.
        if (gap > 4.5) return 0;
        // Time to run the gap before the attack starts.
        float lead = (float) Math.max(0.1, gap / 0.28 / 20.0);
        return lands(move, lead + move.profile.peak, gap)
                && mayThrow(move, lead, keeps) ? weight * learned(move) : 0;
    }

    /**
     * Times the release of a held heavy: against a read roll it is held so contact meets the end of
     * the roll, against an incoming attack that would hit first it is released at once.
     */
    private void tuneCharge(int now, Body body, Kit kit) {
        Move move = body.chargingMove();
        if (move == null) {
            return;
        }

        // From level 5 a catch read takes over. This branch always returns, so the lower roll
        // handling never runs.
        if (tier().level() >= 5 && readCatch(now)) {
            if (!catchCharge) {
                // A read already spent on something other than this charge is not reused.
                if (catchConsumed) return;
            }

            float contact = AttackTiming.contact((AttackAnimation) move.animation.get(), body.patch());
            int lock = catchWait(now,
                    AttackTiming.firstContact((AttackAnimation) move.animation.get(), body.patch()),
                    Math.max(0, catchRead.contactAt() - now - AttackTiming.ticks(contact)));
            // The read's error shifts the hold, which never goes below zero.
            int hold = Math.max(0, lock + catchRead.error());
            float predicted = hold / 20f;
            // Released only when the timing and range both fit. Each read is then consumed.
            if (nominalCatchFits(now, contact, lock) && catchRange(move, predicted + contact)) {
                boolean fullSwing = body.releaseExactlyAfter(now, hold);
                catchConsumed = true;
                catchCharge = true;
                self.tally().count(fullSwing ? "roll.catch.held_heavy.aligned"
                        : "roll.catch.held_heavy.charge_limit");
            }
            return;
        }

        // From level 5, a roll without a catch read leaves the charge untouched.
        if (tier().level() >= 5 && opp.action == Opponent.Action.ROLL) {
            return;
        }

        if (opp.action == Opponent.Action.ROLL) {

            // The read is rolled once per opponent roll, not every tick.
            if (chargeRollSeen != opp.rollStartedAt) {
                chargeRollSeen = opp.rollStartedAt;
                chargeRollRead = random.m_188500_() < tier().readChance();
            }
            if (!chargeRollRead) return;
            // Waits 2 ticks into their roll before predicting its end.
            if (now - opp.rollStartedAt < 2) return;
            var track = predictRollEnd();
            if (!reaches(move, track.m_82554_(self.m_20182_()), 0)) {
                self.tally().count("roll.catch.held_heavy.out_of_reach");
                return;
            }

            float lead = move.profile.contactStart;
            // Ticks to hold so that contact meets the end of their roll. The 0.001 keeps an exact
            // boundary from rounding up one tick: catchIn 0.5 s with lead 0.2 s gives ceil(5.999)
            // = 6, not 7 from float noise.
            int ticks = Math.max(0, (int) Math.ceil((opp.rollCatchIn() - lead) * 20 - 0.001f));
            int before = body.chargeLeft(now);
            boolean aligned = body.releaseAfter(now, ticks);
            // A larger remaining charge means the release was pushed later.
            if (body.chargeLeft(now) > before) {
                self.tally().count("roll.catch.held_heavy.delayed");
            }
            if (!aligned) {
                self.tally().count("roll.catch.held_heavy.charge_limit");
            }

            say(Phase.PUNISH, "holding for roll recovery");
        } else if (opp.action == Opponent.Action.ATTACK) {

            // Their contact comes before ours could, so the heavy goes at once.
            if (incomingContactSeconds() < AttackTiming.firstContact((AttackAnimation) move.animation.get(), body.patch())) {
                body.releaseNow(now);
            }
        }
    }

}
