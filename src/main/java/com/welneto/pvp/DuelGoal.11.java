package com.welneto.pvp;
import com.welneto.entity.InvaderEntity;
import com.welneto.invader.Personality;
import com.welneto.invader.Tier;

import javax.annotation.Nullable;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;
import yesman.epicfight.api.animation.types.DynamicAnimation;

public class DuelGoal extends Goal {

    /** What the bot is doing this moment. */
    public enum Phase { APPROACH, PROBE, NEUTRAL, PRESSURE, COMMIT, ANSWER, PUNISH, RECOVER, PANIC, HEAL }

    /** A decision in the planning layer. */
    private enum Kind {
        LIGHT, HEAVY, ROLL,
        JUMP, JUMP_LIGHT, JUMP_HEAVY,
        RUSH_LIGHT, RUSH_HEAVY,
        GUARD, PARRY, STRING, CROUCH
    }

    /**
     * A committed decision: a move that will execute on a specific tick.
     */
    private record Plan(Kind kind, int at, int hold, float yaw, String why, int walkInFrom,
                        float side, float forward) {
        Plan(Kind kind, int at, int hold, float yaw, String why, int walkInFrom, float side) {
            this(kind, at, hold, yaw, why, walkInFrom, side, 0.0F);
        }

        Plan(Kind kind, int at, int hold, float yaw, String why) {
            // A walkInFrom of Integer.MAX_VALUE means the tick counter never reaches it, so the
            // plan never walks in.
            this(kind, at, hold, yaw, why, Integer.MAX_VALUE, 0.0F);
        }

        Plan(Kind kind, int at, int hold, float yaw, String why, int walkInFrom) {
            this(kind, at, hold, yaw, why, walkInFrom, 0.0F);
        }
    }

    private final InvaderEntity self;
    private final RandomSource random;

    public final Opponent opp = new Opponent();

    @Nullable private Plan plan;
    private float sideAirPlan;
    private float forwardAirPlan;
    private boolean clearingAirPlan;

    private int strafeDir = 1;

    /**
     * Halved so that now minus this value cannot overflow an int while the tick counter is not
     * negative, and any real tick compares as long past. The same sentinel is used by all the
     * markers below.
     */
    private int delayedRollAutoFor = Integer.MIN_VALUE / 2;

    /** The attack we last answered, so one attack is answered once, not every tick. */
    private int answeredAttack = Integer.MIN_VALUE / 2;

    /** The whiff we last punished, for the same reason. */
    private int punishedWhiff = Integer.MIN_VALUE / 2;
    private int plannedRoll = Integer.MIN_VALUE / 2;

    /** The attack we blocked. */
    private int blockedAttack = Integer.MIN_VALUE / 2;

    /** The blocked attack we already punished, so one window is read once, not every tick. */
    private int punishedBlock = Integer.MIN_VALUE / 2;

    /** The stagger we already punished, so one window is answered once. */
    private int punishedStagger = Integer.MIN_VALUE / 2;

    /**
     * Whether their fastest hit would break our poise while ours would not break theirs.
     * The answer is cached for 20 ticks.
     */
    private boolean carefulAgainstThem() {
        int now = self.f_19797_;
        if (now - carefulCheckedAt < 20 && carefulCheckedAt != Integer.MIN_VALUE / 2) return carefulCached;
        // Set before the early returns, so a low reader, a missing kit or a NaN is also cached as
        // false for 20 ticks.
        carefulCheckedAt = now;
        carefulCached = false;
        if (mind().reader < 0.5) return false;
        Kit ours;
        try {
            ours = self.body().kit();
        } catch (RuntimeException e) {
            return false;
        }
        Kit theirs = theirKit();
        if (ours == null || theirs == null) return false;

        LivingEntity them = opp.entity;
        PoiseBridge.Window ourWindow = self.body().window();
        PoiseBridge.Window theirWindow = PoiseBridge.windowFor(them.m_21205_(), them.m_21206_().m_41619_());

        double ourPool = PoiseRules.currentPoise(self);
        double theirPool = PoiseRules.currentPoise(them);
        double theirHit = PoiseRules.hitPoiseDamage(them, (DynamicAnimation) theirs.fastest.animation.get());
        double ourHit = PoiseRules.hitPoiseDamage(self, (DynamicAnimation) ours.fastest.animation.get());

        if (Double.isNaN(ourPool) || Double.isNaN(theirPool)
                || Double.isNaN(theirHit) || Double.isNaN(ourHit)) return false;

        // Our own in-swing pool is a lie we would be trusting.
        if (self.body().inSwingWindow()) ourPool -= ourWindow.bonus();

        // Hyper armour halves the incoming hit. Example: a hit of 12 against hyper armour counts
        // as 6, which breaks a pool of 5 with no bonus.
        boolean theirsBreaksOurs = theirHit * (ourWindow.hyperArmor() ? 0.5 : 1.0)
                > ourPool + ourWindow.bonus();
        boolean oursBreaksTheirs = ourHit * (theirWindow.hyperArmor() ? 0.5 : 1.0)
                > theirPool + theirWindow.bonus();

        carefulCached = theirsBreaksOurs && !oursBreaksTheirs;
        return carefulCached;
    }

    private int carefulCheckedAt = Integer.MIN_VALUE / 2;
    private boolean carefulCached;

    private boolean theyAreEmpty() {
        // A negative stamina reading never counts as empty.
        return opp.stamina >= 0.0 && opp.stamina < 0.25;
    }
    // ---- punishment and defence ----

    /**
     * Takes an opening the opponent gives: a stagger, a blocked or whiffed swing, a roll, a
     * heal, a charge or empty stamina. Each waits at least the tier's reaction time.
     */
    private boolean punish(int now, Body body, Kit kit, LivingEntity target) {
        Tier tier = tier();
        Personality mind = mind();
        int reaction = tier.reactionTicks();

        // A stagger is the best opening; answer it once the reaction time has passed.
        if (opp.action == Opponent.Action.STAGGER && punishedStagger != opp.staggerStartedAt
                && now - opp.staggerStartedAt >= reaction && !body.guard.lockedOut(now)) {
            // Marked before the dice roll, so each stagger gets one chance and a failed roll is
            // not retried every tick.
            punishedStagger = opp.staggerStartedAt;
            // Counter 0 takes the opening 30% of the time and counter 1 always takes it.
            if (random.m_188500_() < 0.3 + 0.7 * mind.counter
                    && takeWindow(now, body, kit, opp.lockLeft, "punishing the stagger")) {
                return true;
            }
        }

        // A blocked swing leaves them locked until they can act again.
        if (blockedAttack != Integer.MIN_VALUE / 2 && blockedAttack == opp.attackStartedAt
                && punishedBlock != blockedAttack && opp.action == Opponent.Action.ATTACK
                && !body.guard.lockedOut(now)) {
            punishedBlock = blockedAttack;
            if (random.m_188500_() < 0.3 + 0.7 * mind.counter
                    && takeWindow(now, body, kit, opp.timeToActionable(), "punishing the blocked swing")) {
                return true;
            }
        }

        // Whiff punishing. It rides on the same reaction and counter gates as block punishing.
        //
        // 15 ticks is about where the next swing starts: past it the window has closed and
        // "punishing" is just swinging at someone mid-attack.
        if (opp.whiffAt != Integer.MIN_VALUE / 2 && punishedWhiff != opp.whiffAt
                && now - opp.whiffAt >= reaction && now - opp.whiffAt <= 15
                && opp.action == Opponent.Action.ATTACK) {
            punishedWhiff = opp.whiffAt;
            float window = opp.timeToActionable();
            if (random.m_188500_() < 0.3 + 0.7 * mind.counter
                    && takeWindow(now, body, kit, window, "whiff punish")) {
                return true;
            }
        }

        if (considerRollCatch(now, body, kit)) return true;

        // Their heal is a stationary, interruptible action: go and break it.
        if (opp.healing && Opponent.since(opp.healStartedAt, now, 40)
                && now - opp.healStartedAt >= reaction) {
            chase(now, body, kit, "punishing the heal");
            return true;
        }

        // Hit the charge before it releases.
        if (opp.action == Opponent.Action.CHARGE && now - opp.actionStartedAt >= reaction) {
            Move f = body.nextLight(now, false, false);
            if (f != null && lands(f) && mind.aggression > 0.3
                    && keepsReserve(body, body.priceOf(f, 0)) && mayThrow(f, 0.0F, keepsRule())) {
                body.face(target, 180F);
                if (body.light(now) != null) {
                    say(Phase.PUNISH, "hitting the charge");
                    return true;
                }
            }
        }

        // An empty opponent is one we can walk straight up and press.
        if (theyAreEmpty() && opp.action == Opponent.Action.NONE && now % 2 == 0
                && opp.distance <= effectiveReach(body, kit, now) + 0.5
                && commit(now, body, kit, "pressing the empty stamina")) {
            return true;
        }
        return false;
    }

    /**
     * Take the best move that lands within the window. If none fits, sprint in when a dash is
     * in range; otherwise do nothing and wait.
     */
    private boolean takeWindow(int now, Body body, Kit kit, float window, String why) {
        Tier tier = tier();
        // Skill narrows the margin a move needs inside the window. Skill 0 needs 0.10 of spare
        // time and skill 1 needs 0.02.
        float slack = 0.10F - 0.08F * (float) tier.skill();
        Move best = null;
        float bestDmg = 0F;
        boolean heavy = false;

        for (Move m : new Move[]{body.nextLight(now, false, body.self().m_20142_()),
                kit.crouch != null && body.inPostDodgeWindow(now) ? kit.crouch : null}) {
            // Only a strictly higher damage replaces the pick, so on a tie the earlier candidate
            // stays.
            if (m != null && lands(m) && m.profile.peak + slack <= window && m.damage > bestDmg) {
                best = m;
                bestDmg = m.damage;
            }
        }
        // A heavy counts only if its charge lead plus its peak fits the window. It replaces a
        // light only on strictly higher damage.
        if (kit.heavy != null && lands(kit.heavy, Kit.chargeLead(kit.minCharge) + kit.heavy.profile.peak, 0)
                && Kit.chargeLead(kit.minCharge) + kit.heavy.profile.peak + slack <= window
                && kit.heavy.damage > bestDmg) {
            best = kit.heavy;
            heavy = true;
        }

        if (best == null) {
            // This returns true even though no swing was thrown, so punish stops looking for other
            // openings this tick.
            if (kit.dash != null && opp.distance <= kit.dash.profile.reach + 2 && window > 0.5F) {
                body.move(1, 0, Body.Pace.SPRINT);
                say(Phase.PUNISH, why + ": closing");
                return true;
            }
            return false;
        }

        if (!mayThrow(best, heavy ? Kit.chargeLead(kit.minCharge) : 0, keepsRule())) return false;
        Move thrown = heavy ? body.heavy(0, now) : body.light(now);
        if (thrown != null) {
            say(Phase.PUNISH, why + ": " + thrown.name());
            return true;
        }
        return false;
    }

    // ---- roll catching ----

    private boolean considerRollCatch(int now, Body body, Kit kit) {
        return selectCatch(now, body, kit);
    }

    private boolean rollCatchFits(Move move, int wait) {
        // Each tick of wait adds 0.05 s, at 20 ticks per second. Example: wait 4 with contactStart
        // 0.3 gives contact at 0.5.
        float contact = Math.max(0, wait) * 0.05F + move.profile.contactStart;
        return opp.action == Opponent.Action.ROLL && opp.rollCatchFits(contact);
    }

    private boolean catchRoll(int now, Body body, Kit kit) {
        if (!self.grounded() || (!body.chainOpen() && !body.attackSkillOpen())) return false;
        float contactIn = opp.rollCatchIn();
        double dist = predictRollEnd().m_82554_(self.m_20182_());
        Move light = body.nextLight(now, false, false);
        // Whole ticks to hold the light so it lands as the roll ends. Example: contactIn 0.5 and
        // contactStart 0.3 give 0.2 * 20 = 4.0, then 3.999, which rounds up to 4. The -0.001 keeps
        // a float like 4.0000005 from rounding up to 5. A late catch clamps to 0.
        int wait = light == null ? 0 : Math.max(0,
                (int) Math.ceil((contactIn - light.profile.contactStart) * 20F - 0.001F));
        boolean lightFits = light != null && body.chainOpen() && reaches(light, dist, 0F) && rollCatchFits(light, wait);
        // Heavy is always preferred when the light does not fit. Otherwise the chance is 0.15 +
        // 0.5 * heavy, minus 0.10 for each recent heavy.
        boolean preferHeavy = !lightFits || random.m_188500_() < 0.15 + 0.5 * mind().heavy
                - repeats(Kind.HEAVY) * 0.10;
        Move heavy = body.nextHeavy(now);
        if (preferHeavy && heavy != null && reaches(heavy, dist, 0F)) {
            int hold = (int) Math.ceil((contactIn - heavy.profile.contactStart) * 20F - 0.001F);
            // The hold counts 2 ticks more than the charge. This matches the hold - 2 that a HEAVY
            // plan passes to chargeLead when it runs, so both bounds carry the +2.
            if (hold >= kit.minCharge + 2 && hold <= kit.maxCharge + 2 && rollCatchFits(heavy, hold)
                    && keepsReserve(body, body.priceOf(heavy, hold))) {
                self.m_6858_(false);
                body.face(opp.entity, 180F);
                if (body.heavy(hold, now) != null) {
                    remember(Kind.HEAVY);
                    self.tally().count("roll.catch.heavy");
                    say(Phase.PUNISH, "charging for roll recovery");
                    return true;
                }
            }
        }
        if (lightFits && keepsReserve(body, body.priceOf(light, 0))) {
            self.m_6858_(false);
            body.face(opp.entity, 180F);
            body.stop();
            // A late catch is queued as a LIGHT plan for now + wait. plannedRoll records which
            // roll it belongs to.
            if (wait != 0) {
                plannedRoll = opp.rollStartedAt;
                plan = new Plan(Kind.LIGHT, now + wait, 0, 0F, "roll catch");
                planned();
                self.tally().count("roll.catch.timed");
                say(Phase.PUNISH, "roll catch in " + wait + "t");
                return true;
            }
            if (body.light(now) != null) {
                self.tally().count("roll.catch.light");
                say(Phase.PUNISH, "roll catch " + light.name());
                return true;
            }
        }
        return false;
    }

    private boolean followRollCatchPlan(int now, Body body, Kit kit, LivingEntity target) {
        return followPreciseCatch(now, body, target);
    }

    private Vec3 predictRollEnd() {
        return opp.positionAt(opp.rollMovementLeft());
    }

    // ---- planning ----

    /** Carries out a plan on its tick. */
    private void execute(Plan p, int now, Body body, Kit kit, LivingEntity target) {
        switch (p.kind()) {
            case ROLL -> {
                if (!body.roll(p.yaw(), now)) {
                    planDone(p, "could not roll");
                    // Clearing the marker lets the same attack be answered again on a later tick.
                    answeredAttack = Integer.MIN_VALUE / 2;
                    return;
                }
                say(Phase.ANSWER, p.why());
                planDone(p, "done");
            }
            case GUARD, PARRY -> {
                body.face(target, 180F);
                if (!body.raiseGuard(now, p.hold())) {
                    answeredAttack = Integer.MIN_VALUE / 2;
                    planDone(p, "could not raise the guard");
                    return;
                }
                say(Phase.ANSWER, p.why());
                planDone(p, "done");
            }
            case JUMP, JUMP_LIGHT, JUMP_HEAVY -> {
                body.face(target, 180F);
                // The air plan is set before steerJump so the first steer already uses the plan's
                // direction.
                sideAirPlan = p.side();
                forwardAirPlan = p.forward();
                clearingAirPlan = true;
                steerJump(body, kit);
                if (!startDefensiveCounterJump(now, body, kit, p.kind())) {
                    planDone(p, "could not jump");
                    answeredAttack = Integer.MIN_VALUE / 2;
                    return;
                }
                if (p.hold() > 0) body.untouchableFor(now, p.hold());
                sideAirPlan = p.side();
                forwardAirPlan = p.forward();
                self.tally().count(p.forward() > 0 ? "jump.direction.forward" : p.forward() < 0 ? "jump.direction.back"
                                : p.side() != 0 ? "jump.direction.side" : "jump.direction.up");
                if (p.side() != 0) self.tally().count("jump.side.started");
                say(Phase.COMMIT, p.why());
                planDone(p, "done");
            }
            case LIGHT -> {
                // The plan is recognised by its exact why text, so that text must stay identical
                // wherever the plan is made.
                boolean delayedRollAuto = "vary punished roll opener with auto"
                        .equals(p.why());
                // Dropped if another roll has happened since the plan was made, or if we are still
                // in the post-dodge window.
                if (delayedRollAuto && (body.lastRollAt() != delayedRollAutoFor
                        || body.inPostDodgeWindow(now))) {
                    planDone(p, "roll changed or normal auto still unavailable");
                    return;
                }
                Move m = body.nextLight(now, false, false);
                if (m == null || !lands(m) || !mayThrow(m, 0, keepsRule())) {
                    say(Phase.ANSWER, "held back " + p.why() + ": would be staggered first");
                    planDone(p, "held back by the rule");
                    return;
                }
                body.face(target, 180F);
                Move thrown = body.light(now);
                if (thrown != null) {
                    if (delayedRollAuto) self.tally().count("roll.followup.delayed_auto_thrown");
                    say(Phase.COMMIT, p.why());
                    planDone(p, "done");
                } else {
                    planDone(p, "could not swing");
                }
            }
            case HEAVY -> {
                Move actualHeavy = body.nextHeavy(now);
                // The charge lead uses hold - 2, the same offset catchRoll adds when it picks a
                // hold.
                if (actualHeavy == null || !lands(actualHeavy,
                        Kit.chargeLead(p.hold() - 2) + actualHeavy.profile.peak, 0)
                        || !mayThrow(actualHeavy, Kit.chargeLead(p.hold() - 2), keepsRule())) {
                    say(Phase.ANSWER, "held back " + p.why() + ": would be staggered first");
                    planDone(p, "held back by the rule");
                    return;
                }
                body.face(target, 180F);
                if (body.heavy(p.hold(), now) != null) {
                    say(Phase.COMMIT, p.why());
                    planDone(p, "done");
                } else {
                    planDone(p, "could not charge");
                }
            }
            case CROUCH -> {
                body.face(target, 180F);
                Move m = kit.crouch;
                // The crouch move is checked here but thrown through body.light. standUp runs
                // whether or not the swing went out.
                Move thrown = m == null || !lands(m) || !mayThrow(m, 0, keepsRule())
                        ? null : body.light(now);
                body.standUp();
                if (thrown != null) {
                    say(Phase.COMMIT, p.why());
                    planDone(p, "done");
                } else {
                    planDone(p, "held back by the rule or could not swing");
                }
            }
            case STRING -> {
                Move m = body.nextLight(now, false, false);
                if (m == null || !lands(m) || !mayThrow(m, 0, keepsRule())) {
                    say(Phase.NEUTRAL, "let the delayed string go");
                    planDone(p, m == null ? "nothing to throw"
                            : !lands(m) ? "let go: would not land" : "held back by the rule");
                    return;
                }
                body.face(target, 180F);
                Move thrown = body.light(now);
                if (thrown != null) {
                    remember(Kind.LIGHT);
                    say(Phase.PRESSURE, "delayed string " + thrown.name());
                    planDone(p, "done");
                } else {
                    planDone(p, "could not swing");
                }
            }
            default -> {
            }
        }
    }

    // ---- movement ----

    /**
     * Movement while a plan waits for its tick. A parry plan lowers a raised guard. A plan with
     * a side or forward step walks that way; roll, guard and parry plans stand still; a plan
     * past its walk-in tick closes in. Otherwise the bot strafes.
     */
    private void holdForPlan(Body body) {
        // A parry plan drops a guard that is already up while it waits for its tick.
        if (plan != null && plan.kind() == Kind.PARRY && body.guard.up()) body.guard.lower();

        // A side or forward step wins over the kind, so even a roll or guard plan with a step
        // keeps walking.
        if (plan != null && (plan.side() != 0 || plan.forward() != 0)) body.move(plan.forward(), plan.side(), Body.Pace.WALK);
        else if (plan != null && (plan.kind() == Kind.ROLL ||
                plan.kind() == Kind.GUARD || plan.kind() == Kind.PARRY)) {
            body.stop();
        } else if (plan != null && self.f_19797_ >= plan.walkInFrom()) {
            body.move(1, 0, Body.Pace.WALK);
        } else {
            // With no plan, or before its walk-in tick, the bot strafes at 0.3 in strafeDir.
            body.move(0, strafeDir * 0.3F, Body.Pace.WALK);
        }
    }

}
