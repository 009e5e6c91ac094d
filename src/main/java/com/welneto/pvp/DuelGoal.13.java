package com.welneto.pvp;
import com.welneto.entity.InvaderEntity;
import com.welneto.invader.Personality;
import com.welneto.invader.Tier;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

public class DuelGoal extends Goal {

    /** Where we are so far in the dance. Announced as the invader's intent. */
    public enum Phase { APPROACH, PROBE, NEUTRAL, PRESSURE, COMMIT, ANSWER, PUNISH, RECOVER, PANIC, HEAL }

    /**
     * Everything the brain can actually do, flattened. A plan names one of
     * these rather than reaching for kit fields, so the selection rules can be
     * written once per kind and the name survives into telemetry.
     */
    private  enum Kind { LIGHT, HEAVY, ROLL, JUMP, JUMP_LIGHT, JUMP_HEAVY, RUSH_LIGHT, RUSH_HEAVY, GUARD, PARRY, STRING, CROUCH }

    /** A move waiting to come out, with how long to hold it (heavies only). */
    private record Plan(Kind kind, int at, int hold, float yaw, String why,
                        int walkInFrom, float side, float forward) {
        Plan(Kind k, int at, int hold, float yaw, String why, int walkInFrom, float side) {
            this(k, at, hold, yaw, why, walkInFrom, side, 0f);
        }
        Plan(Kind k, int at, int hold, float yaw, String why) {
            // Defaults: walkInFrom Integer.MAX_VALUE, no sideways and no forward input.
            this(k, at, hold, yaw, why, Integer.MAX_VALUE, 0f);
        }
        Plan(Kind k, int at, int hold, float yaw, String why, int walkInFrom) {
            this(k, at, hold, yaw, why, walkInFrom, 0f);
        }
    }

    private final InvaderEntity self;
    private final RandomSource random;
    public final Opponent opp = new Opponent();
    @Nullable private Plan plan;
    /** Set when a rush turned into a jump attack: that jump was a sprint jump. */
    private boolean sprintAirPlan;
    /** Sideways input during a planned jump attack. */
    private float sideAirPlan;
    /** Probe budget for the current engagement. */
    private int probesLeft;
    private int probeSpacingStartedAt;
    /**
     * -1 << 30 marks "long ago" without overflowing when subtracted from now, as Integer.MIN_VALUE
     * would.
     */
    private int probeSpacingLastAt = -1 << 30;
    private int probeAbandonUntil = -1 << 30;
    /** Earliest tick for the next probe: each one should be a decision. */
    private int thinkAt;
    /** Which way the shuffle drifts: circling one way gets walked around. */
    private int strafeDir = 1;
    /** The one move worth throwing on sight, when homework found one. */
    @Nullable private Move tipMove;
    /** While set, the invader commits nothing. */
    private boolean breathing;

    /** How the feet move this tick. */
    private Feet feet = Feet.CIRCLE;
    /** Which side to flank towards. */
    private int flankSide = 1;
    /** The least distance to keep when backing off. */
    private double backOffTo;
    /** Whether sprinting is being used to bridge a gap this tick. */
    private boolean sprintTool;
    // -- rush state ----------------------------------------------------------
    /** The rush in progress, if any: the kind of move it ends in. */
    @Nullable private Kind rushKind;
    private int rushStart;

    /**
     * Move the body according to the current feet mode: press in, back off,
     * flank, hold still, or circle at the wanted distance. Forward input is
     * dropped when it would walk into the reach of their charge.
     */
    private void walkFeet(Body body, double distance, double want,
                                 double ourEffective, double theirReach, boolean chase) {
        switch (feet) {
            case PRESS -> {
                // Never press closer than 1.4. Inside keep, forward turns negative: at keep 2.6
                // and distance 2.0 it is -0.54.
                double keep = Math.max(1.4, ourEffective - 0.4);
                float fwd = notIntoCharge(distance,
                        distance > keep ? 1 : (float) Mth.m_14008_((distance - keep) * 0.9, -1, 1));
                boolean run = (chase && distance > keep + 3) || (theyAreEmpty() && distance > keep + 2)
                        || (sprintTool && distance > keep + 2.5);
                // Sprint needs forward above 0.5, so a near-stop input never sprints.
                body.move(fwd, strafeDir * 0.15f,
                        run && fwd > 0.5f ? Body.Pace.SPRINT : Body.Pace.WALK);
            }
            case BACK_OFF -> {
                double keep = Math.max(Math.max(want, theirReach + 0.8), backOffTo);
                // Clamped to [-1, 0]: backing off never steps forward, even when already past
                // keep.
                body.move((float) Mth.m_14008_((distance - keep) * 0.9, -1, 0), strafeDir * 0.3f,
                        Body.Pace.WALK);
            }
            // Forward is capped at 0.6 so the sideways step dominates the flank.
            case FLANK -> body.move(notIntoCharge(distance, (float) Mth.m_14008_((distance - want) * 0.9, -0.6, 0.6)),
                    flankSide, Body.Pace.WALK);
            case HOLD -> body.stop();
            default -> {
                float forward = notIntoCharge(distance, (float) Mth.m_14008_((distance - want) * 0.9, -1, 1));
                body.move(forward, (float) (strafeDir * (0.3 + mind().patience * 0.5)),
                        // sprint only to chase, or to bridge a gap with the sprint tool
                        (chase || (sprintTool && distance > want + 2)) && forward > 0.5f
                                ? Body.Pace.SPRINT : Body.Pace.WALK);
            }
        }
    }

    /** How much the invader sprints: scales with chase, less at low tiers. */
    private double sprintUse() {
        // With chase 0.5 at tier 3 or below: 0.6 * 0.6 = 0.36.
        return (0.35 + 0.5 * mind().chase) * (tier().level() <= 3 ? 0.6 : 1.0);
    }

    /** Don't walk forward into the reach of their charge. */
    private float notIntoCharge(double distance, float forward) {
        double threat = chargeReach();
        // Only forward input is zeroed; backing away from a charge still passes through.
        return threat > 0 && forward > 0 && distance < threat + 0.8 ? 0 : forward;
    }

    /**
     * Pick the side that sits further off the player's facing line. In a near
     * tie, flip a coin.
     */
    private int flankSide() {
        LivingEntity t = opp.entity;
        float yaw = self.m_146908_() * 0.017453292F;
        double reach = 0.5;
        // Sample points half a block to either side of us along our own yaw.
        double r = offLine(t, self.m_20185_() + Mth.m_14089_(yaw) * reach, self.m_20189_() + Mth.m_14031_(yaw) * reach);
        double l = offLine(t, self.m_20185_() - Mth.m_14089_(yaw) * reach, self.m_20189_() - Mth.m_14031_(yaw) * reach);
        // Within 2 degrees either side is as good, and a fixed choice would always circle the same
        // way.
        if (Math.abs(r - l) < 2) return random.m_188499_() ? 1 : -1;
        return r > l ? 1 : -1;
    }

    /** How far off their facing line a position sits, in degrees. */
    private static double offLine(LivingEntity t, double x, double z) {
        // atan2 measures from +X, while yaw 0 faces +Z, so 90 degrees are taken off to compare
        // against their yaw.
        double toMe = Math.toDegrees(Math.atan2(z - t.m_20189_(), x - t.m_20185_())) - 90.0;
        // Wrapping before abs keeps the result in 0 to 180, however many turns the yaws have built
        // up.
        return Math.abs(Mth.m_14175_(toMe - t.m_146908_()));
    }

    private boolean probe(int now, Body body, Kit kit, double distance, double reach) {
        Move probe = body.nextLight(now, false, body.self().m_20142_());
        // No light, or a light that is a jump, ends probing for this engagement.
        if (probe == null || probe.profile.jumpable()) {
            probesLeft = 0;
            return false;
        }
        // A probe the matchup punishes locks out probing for 80 ticks.
        if (MatchupSafety.afterPerfectDodge(probe, body.patch(), theirKit(), opp.patch) == MatchupSafety.Risk.CAN_PUNISH
                || MatchupSafety.whiffCounter(probe, body.patch(), theirKit(), opp.patch, distance)) {
            self.tally().count("probe.rejected.matchup_counter");
            // stop probing for a while: the matchup punishes this probe
            probesLeft = 0;
            probeAbandonUntil = now + 80;
            return false;
        }
        body.face(opp.entity, 60f);
        // higher tiers back off while an attack is coming that the probe may not be thrown into
        if (tier().level() >= 7 && threat() != null && !mayThrow(probe, 0f, true)) {
            body.move(-0.4f, strafeDir * 0.4f, Body.Pace.WALK);
            self.tally().count("probe.held_for_incoming_attack");
            say(Phase.ANSWER, "waiting for a safe probe");
            return true;
        }
        double want = probe.profile.contactReach() + 0.3 - rangeMargin(probe);
        // If the probe spacing can't be reached within 40 ticks, give up probing for a while
        // instead of oscillating in/out forever.
        if (now - probeSpacingLastAt > 1) probeSpacingStartedAt = now;
        // A gap of more than one tick since the last call starts the spacing clock fresh, so the
        // 40-tick timeout only counts ticks spent probing in a row.
        probeSpacingLastAt = now;
        // The acceptable band is lopsided: 0.2 beyond want, 0.65 inside it. With contactReach 3.0,
        // no margin, want is 3.3, so the band is 2.65 to 3.5.
        if (distance > want + 0.2 || distance < want - 0.65) {
            if (now - probeSpacingStartedAt >= 40) {
                probesLeft = 0;
                probeAbandonUntil = now + 80;
                self.tally().count("probe.spacing_timeout");
                return false;
            }
        } else
            probeSpacingStartedAt = now;
        if (distance > want + 0.2) {
            body.move(1, strafeDir * 0.2f, Body.Pace.WALK);
            say(Phase.PROBE, "stepping in to probe");
            return true;
        }
        if (distance < want - 0.65) {
            // too close for the probe: back out
            body.move(-1, strafeDir * 0.3f, Body.Pace.WALK);
            say(Phase.PROBE, "making room to probe");
            return true;
        }
        // While a counter is pending, before thinkAt, or with the chain closed, drift back and
        // sideways rather than stand in range.
        if (body.counter() != 0 || now < thinkAt || !body.chainOpen()) {
            body.move(-0.3f, strafeDir * 0.5f, Body.Pace.WALK);    // wait until the next probe may be thrown.
            return true;
        }
        body.stop();
        Move jab = body.light(now);
        // Input refused: a shorter 20-tick lockout than the matchup or spacing ones.
        if (jab == null) {
            probesLeft = 0;
            probeAbandonUntil = now + 20;
            self.tally().count("probe.input_unavailable");
            return false;
        }
        probesLeft--;
        // The next probe comes 20 to 34 ticks later.
        thinkAt = now + 20 + random.m_188503_(15);
        say(Phase.PROBE, "probe " + jab.name());
        return true;
    }

    /** The chain-opening light with the best reach for its recovery. */
    private Move safest(Kit kit) {
        // Falls back to the first light, so kit.lights must not be empty. Only chain openers,
        // index 0, are scored.
        Move best = kit.lights.get(0);
        double bestScore = -1;
        for (Move m : kit.lights) {
            if (m.index != 0) continue;
            // Recovery costs twice as much as reach gains: reach 3, recovery 0.5 scores 2.0.
            // Nothing scoring -1 or less replaces the fallback.
            double score = m.profile.reach - m.profile.recovery * 2.0;
            if (score > bestScore) { bestScore = score; best = m; }
        }
        return best;
    }

    // -- Neutral: the weighted menu ---------------------------
    /**
     * Scores every option on the menu at the gap that actually exists —
     * light/heavy, jump attacks, rushes and the crouch attack — and picks one
     * weighted by expected value, preference and variety.
     */
    private boolean commit(int now, Body body, Kit kit, String reason) {
        // While breathing, no option is built at all.
        if (breathing) return false;
        var mind = mind();
        Tier tier = tier();
        double distance = opp.distance;
        double threshold = 0.04 + 0.4 * mind.risk;

        double takePer = theirDamage() * 1.6;
        float react = theirFastestContact() + tier.reactionTicks() * 0.05f * 0.5f;
        boolean inReach = distance <= theirReach() + 0.3;
        boolean rallying = keepsRule();

        // ---- build the menu of things that could come out of us ------------
        List<Option> options = new ArrayList<>();
        double total = 0;

        Move light = body.nextLight(now, false, false);           // the light we would start
        Move heavy = body.nextHeavy(now);                   // the heavy we would start
        Object[][] raw = {
                {Kind.LIGHT, light}, {Kind.HEAVY, heavy},
                {Kind.JUMP_LIGHT, kit.jump}, {Kind.JUMP_HEAVY, kit.airHeavy},
                {Kind.RUSH_LIGHT, kit.dash}, {Kind.RUSH_HEAVY, kit.runHeavy},
                // the crouch attack, but not right after a dodge
                {Kind.CROUCH, kit.crouch != null && !body.inPostDodgeWindow(now) ? kit.crouch : null},
        };
        for (Object[] row : raw) {
            Kind kind = (Kind) row[0];
            Move move = (Move) row[1];
            // Rows with no move in this kit, or a crouch just after a dodge, are skipped.
            if (move == null) continue;
            int hold = kind == Kind.HEAVY ? holdFor(kit) : 0;
            String why = "commit.rejected." + (distance <= kit.longestReach + 0.3 ? "close." : "far.")
                    + kind.name().toLowerCase(Locale.ROOT) + ".";

            // The heavy is priced two ticks short of its hold, never below zero.
            if (!keepsReserve(body, body.priceOf(move, Math.max(0, hold - 2)))) {
                self.tally().count(why + "stamina_reserve"); continue;
            }

            float lead;                       // how early the move has to be started
            double closeBonus = 0;            // how far the move itself carries us in before it lands
            switch (kind) {
                case JUMP_LIGHT, JUMP_HEAVY -> {
                    // Within 4.5 a jump is only offered against an attack or charge. Farther out
                    // it goes through the run-in path instead.
                    if (opp.action != Opponent.Action.ATTACK
                            && opp.action != Opponent.Action.CHARGE && distance <= 4.5) {
                        self.tally().count(why + "no_attack_or_chase"); continue;
                    }
                    if (!chaseJumpAllowed(now)) {
                        self.tally().count(why + "after_defensive_jump"); continue;
                    }
                    lead = 0.25f;
                    closeBonus = 2.0;
                    if (distance < 1.2) {
                        self.tally().count(why + "too_close_to_jump");
                        continue;
                    }
                }
                case HEAVY -> lead = Kit.chargeLead(hold - 2);
                case CROUCH -> lead = 0.1f;
                case RUSH_LIGHT, RUSH_HEAVY -> {
                    // the gap the run has to cover before the move reaches them
                    double carry = Math.max(0, distance - (move.profile.reach + 0.3 - escape(move.profile.contactStart)));
                    if (distance < 2.5 || carry > 4.5) {
                        self.tally().count(why + (distance < 2.5 ? "too_close_to_rush" : "too_far_to_rush"));
                        continue;
                    }
                    closeBonus = carry;
                    // Lead grows with the distance to run: a carry of 2.8 gives a lead of 0.5,
                    // never less than 0.1.
                    lead = (float) Math.max(0.1, carry / 0.28 / 20.0);
                }
                default -> { lead = 0; }
            }
            float hit = move.profile.peak;
            // preview the worst-case step-back so we never launch at a ghost
            if (!lands(move, hit, closeBonus)) {
                self.tally().count(why + "would_not_land_if_they_step_back");
                continue;
            }
            if (!mayThrow(move, lead, rallying)) {
                self.tally().count(why + "the_rule");
                continue;
            }

            // ---- expected value ----------------------------------------------
            double pHit = neutralHitChance(move, lead);
            // player habits shift the odds: early rollers get caught by jumps; retreating
            // players, range campers and healers get caught by rushes
            switch (kind) {
                case JUMP_LIGHT, JUMP_HEAVY -> pHit += knows(PlayerTags.Tag.EARLY_ROLLER) ? 0.1 : 0;
                case RUSH_LIGHT, RUSH_HEAVY -> pHit += (opp.closing < -0.05 || knows(PlayerTags.Tag.RANGE_CAMPER) || opp.healing)
                        ? 0.2 : -0.05;
                default -> { }
            }
            // Clamped so habit bonuses never make a move certain or hopeless.
            pHit = Mth.m_14008_(pHit, 0.05, 0.95);

            double gain = ourDamage(move);

            // How punishable the move is in this matchup: after a perfect dodge, or on a whiff.
            MatchupSafety.Risk strikeRisk = MatchupSafety.afterPerfectDodge(
                    move, body.patch(), theirKit(), opp.patch);
            boolean whiffRisk = MatchupSafety.whiffCounter(move, body.patch(), theirKit(), opp.patch, distance);
            // A recovery longer than their reaction window counts as always punishable.
            double punishChance = move.profile.recovery > react ? 1.0 : 0.25;
            if (strikeRisk == MatchupSafety.Risk.TOO_LATE && !whiffRisk && !move.profile.jumpable()) punishChance = 0.25;
            self.tally().count(why + "matchup." + strikeRisk.name().toLowerCase(Locale.ROOT)
                    + (whiffRisk ? ".whiff_risk" : ".no_immediate_whiff_counter"));
            double pMiss = 1.0 - pHit;
            double pPunished = (knows(PlayerTags.Tag.PUNISHER) ? 0.9 : 0.55) * punishChance;
            double cost = -takePer * punishChance;

            // Rejects whenever their expected punish, takePer times punishChance, exceeds
            // threshold, which runs from 0.04 at risk 0 to 0.44 at risk 1.
            if (cost < -threshold) {
                self.tally().count(why + "their_punish_over_its_risk_budget");
                continue;
            }

            // With pHit 0.6, gain 4, pPunished 0.55, takePer 3.2 and risk 0.5: 2.4 - 0.4 * 0.55 *
            // 3.2 * 0.7 = about 1.91.
            double ev = pHit * gain - pMiss * pPunished * takePer * (1.2 - mind.risk);
            // a heavy started inside their reach risks being interrupted
            if (kind == Kind.HEAVY && inReach) ev -= takePer * (lead > react ? 0.45 : 0.15);
            // Expected value says whether the move is good; character says how much we LIKE it.
            // Each recent repeat of the same kind halves its weight, and what was learned
            // about the player scales it further.
            double w = preference(kind, mind, tier)
                    * (1 + 4 * ev)
                    * Math.pow(0.5, repeats(kind))
                    * learned(move);
            // the tip move is weighted up
            if (tipMove != null && tipMove == move) w *= 3;
            if (w <= 0) continue;
            options.add(new Option(kind, move, hold, w));
            total += w;
        }

        if (options.isEmpty()) {
            self.tally().count("commit.nothing_worth_throwing." + (distance <= kit.longestReach + 0.3 ? "close" : "far") + "." + Tally.key(reason, null));
            return false;
        }
        self.tally().count("commit.had_options." + (distance <= kit.longestReach + 0.3 ? "close" : "far") + "." + Tally.key(reason, null));

        // -- weighted pick ---
        Kind bestKind;
        Move best;
        int bestHold;
        // Draw a point in [0, total) and walk the options subtracting weights. With weights 1 and
        // 3, a draw of 2.5 falls past the first (1.5 left) and lands on the second (-1.5). The
        // last option is the default in case rounding leaves the draw just above zero after the
        // loop.
        double pick = random.m_188500_() * total;
        Option winner = options.get(options.size() - 1);
        for (Option candidate : options) {
            pick -= candidate.weight();
            if (pick <= 0) { winner = candidate; break; }
        }
        bestKind = winner.kind();
        best = winner.move();
        bestHold = winner.hold();
        // A tier mistake swaps the pick for a plain light. The default branch then asks the body
        // for its next light, whatever move won.
        if (random.m_188500_() < 0.5 * tier.mistakeChance()) bestKind = Kind.LIGHT;

        body.face(opp.entity, 180f);
        switch (bestKind) {
            case JUMP_LIGHT, JUMP_HEAVY -> {
                // Past 4.5 the jump becomes a rush carrying the jump kind, and rush() later turns
                // it into a sprint jump.
                if (distance > 4.5) {
                    // too far to jump from here: run in first
                    rushKind = bestKind;
                    rushStart = now;
                    body.move(1, 0, Body.Pace.SPRINT);
                    remember(bestKind);
                    say(Phase.COMMIT, reason + ": running into the jump");
                    return true;
                }
                // Cleared so side input from an earlier jump does not carry into this one.
                sideAirPlan = 0;
                // jump far enough to meet them at the move's contact reach
                body.move(jumpForwardInput(distance, best == null ? kit.longestReach : best.profile.contactReach()), 0, Body.Pace.WALK);
                if (startCounterJump(now, body, kit, bestKind)) {
                    remember(bestKind);
                    say(Phase.COMMIT, reason + ": " + (bestKind == Kind.JUMP_HEAVY ? "jump heavy" : "jump attack"));
                    return true;
                }
                return false;
            }
            case CROUCH -> {
                body.crouch(now);
                // The crouch attack is planned two ticks out, after the crouch starts.
                plan = new Plan(Kind.CROUCH, now + 2, 0, 0f, reason + ": crouch attack");
                planned();
                remember(Kind.CROUCH);
                say(Phase.COMMIT, reason + ": crouching");
                return true;
            }
            case RUSH_LIGHT, RUSH_HEAVY -> {
                // the rush controller runs in and throws the move once it lands
                rushKind = bestKind;
                rushStart = now;
                remember(bestKind);
                say(Phase.COMMIT, reason + ": " + (bestKind == Kind.RUSH_HEAVY ? "running heavy" : "dash attack"));
                return true;
            }
            default -> {
                Move m = bestKind == Kind.HEAVY ? body.heavy(bestHold, now) : body.light(now);
                if (m != null) {
                    remember(bestKind);
                    say(Phase.COMMIT, reason + ": " + m.name());
                    return true;
                }
                return false;
            }
        }
    }

    private record Option(Kind kind, Move move, int hold, double weight) { }

    /** Personality times tier availability: the preference for the kind. */
    private double preference(Kind kind, Personality mind, Tier tier) {
        // Tier jump use scales both jump kinds alike.
        double stable = 0.5 + tier.jumpUse();
        return switch (kind) {
            case LIGHT -> 1.0;
            case HEAVY -> 0.25 + 0.75 * mind.heavy + (opp.guarding ? 0.3 : 0);
            case CROUCH -> 0.1 + 0.4 * mind.probe;
            case JUMP_LIGHT -> (0.2 + 0.8 * mind.jump) * stable;
            case JUMP_HEAVY -> (0.2 + 0.6 * mind.jump) * (0.3 + 0.9 * mind.heavy) * stable;
            case RUSH_LIGHT -> 0.2 + 0.8 * mind.chase;
            case RUSH_HEAVY -> (0.2 + 0.6 * mind.chase) * (0.3 + 0.9 * mind.heavy);
            default -> 0;
        };
    }

    /** The start tick of a rush that followed a roll, for the tally. */
    private int postRollRushAt = -1 << 30;

    /** Sprint in on the committed rush and throw its move once it will land. */
    private boolean rush(int now, Body body, Kit kit, LivingEntity target) {
        if (rushKind == null) return false;
        boolean air = rushKind == Kind.JUMP_LIGHT || rushKind == Kind.JUMP_HEAVY;
        Move finisher = air
                ? (rushKind == Kind.JUMP_HEAVY ? kit.airHeavy : kit.jump)
                : (rushKind == Kind.RUSH_HEAVY ? kit.runHeavy : kit.dash);
        // A rush gives up after 30 ticks, or the moment they roll.
        if (finisher == null || now - rushStart > 30
                || opp.action == Opponent.Action.ROLL) {
            rushKind = null;
            return false;
        }
        body.face(target, 30f);
        body.move(1, 0, Body.Pace.SPRINT);
        if (air) {
            if (opp.distance < 1.2 || breathing || !chaseJumpAllowed(now)) { rushKind = null; return false; }
            // Waits two ticks of sprinting, then checks the landing with the same 0.25 lead and
            // 2.0 carry that commit used.
            if (now - rushStart >= 2 && sprintJumpReady(body)
                    && lands(finisher, 0.25f + finisher.profile.peak, 2.0)
                    && mayThrow(finisher, 0.25f, keepsRule())
                    && startCounterJump(now, body, kit, rushKind)) {
                sprintAirPlan = true;   // a dash into the jump IS a sprint jump
                rushKind = null;
                say(Phase.COMMIT, "sprint jump attack");
            }
            return true;
        }
        // throw once sprinting for two ticks and the move will land
        if (self.m_20142_() && now - rushStart >= 2 && lands(finisher)
                && mayThrow(finisher, 0, keepsRule())) {
            Move m = rushKind == Kind.RUSH_HEAVY ? body.heavy(0, now) : body.light(now);
            if (m != null) {
                // Counted only for a rush started straight off a roll. The marker is then reset so
                // it is counted once.
                if (postRollRushAt == rushStart) { self.tally().count("roll.followup.running_thrown"); postRollRushAt = -1 << 30; }
                say(Phase.COMMIT, m.name());
                // The rush is cleared only once a move actually came out. Otherwise it keeps
                // sprinting until the 30-tick limit ends it.
                rushKind = null;
            }
        }
        return true;
    }

    /** The last four committed kinds, newest first, for the variety discount. */
    private final ArrayDeque<Kind> recent = new ArrayDeque<>();

    /**
     * Keeps the last four kinds, newest first, which bounds the repeat discount.
     */
    private void remember(Kind kind) {
        recent.addFirst(kind);
        while (recent.size() > 4) recent.removeLast();
    }

    /** The family a kind belongs to: jumps and rushes, or none. */
    @Nullable
    private static String family(Kind kind) {
        return switch (kind) {
            case JUMP_LIGHT, JUMP_HEAVY -> "jump";
            case RUSH_LIGHT, RUSH_HEAVY -> "rush";
            default -> null;
        };
    }

}
