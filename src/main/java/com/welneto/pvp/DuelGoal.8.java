package com.welneto.pvp;

import com.welneto.BksInvaders;
import com.welneto.entity.InvaderEntity;
import com.welneto.invader.Personality;
import com.welneto.invader.Tier;
import java.util.Locale;

import javax.annotation.Nullable;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;

/**
 * One duel against a single opponent, decided beat by beat.
 */
public class DuelGoal extends Goal {
    public static boolean forceLog;
    private final InvaderEntity self;
    private final RandomSource random;

    /** Stages of the duel, as reported by {@code say}. */
    public enum Phase { APPROACH, PROBE, NEUTRAL, PRESSURE, COMMIT, ANSWER, PUNISH, RECOVER, PANIC, HEAL }

    /** The kind of action a plan carries out. */
    private enum Kind { LIGHT, HEAVY, ROLL, JUMP, JUMP_LIGHT, JUMP_HEAVY, RUSH_LIGHT, RUSH_HEAVY, GUARD, PARRY, STRING, CROUCH }
    /** A scheduled action: what to do, on which tick, and why. */
    private record Plan(Kind kind, int at, int hold, float yaw, String why, int walkInFrom, float side, float forward) {
        Plan(Kind kind, int at, int hold, float yaw, String why, int walkInFrom, float side) {
            this(kind, at, hold, yaw, why, walkInFrom, side, 0.0F);
        }

        Plan(Kind kind, int at, int hold, float yaw, String why) {
            this(kind, at, hold, yaw, why, Integer.MAX_VALUE, 0.0F);
        }

        Plan(Kind kind, int at, int hold, float yaw, String why, int walkInFrom) {
            this(kind, at, hold, yaw, why, walkInFrom, 0.0F);
        }
    }

    public final Opponent opp = new Opponent();
    @Nullable
    private Plan plan;
    private double fear;
    /**
     * Tick sentinels start at -2^30 so they never equal a real tick, and small offsets such as
     * feintUntil + 6 cannot overflow.
     */
    private int feintUntil = -1073741824;

    // ---------------------------------------------------------------- answering
    /** Start tick of the last attack already answered. */
    private int answeredAttack = -1073741824;

    private record Outcome(boolean delivers, boolean interrupts, int before, int after, boolean staggeredAfter,
            boolean kills) {
        int taken() {
            return before + after;
        }
    }

    private int theirChargeStartedAt = -1073741824;
    private int chargeJumpDecided = -1073741824;
    private boolean chargeJumpWill;
    private int readTheirAttack = -1073741824;
    private int theirAttackFromCharge = -1073741824;

    private int fearRollAt = -1073741824;

    /**
     * Answers the opponent's current attack once: by a whiff punish, fear roll, parry break,
     * armored trade, counter swing, guard, jump or timed roll. Returns true when an answer was taken.
     */
    private boolean answer(int now, Body body, Kit kit, boolean fromRecovery) {
        Tier tier = tier();
        Personality mind = mind();
        if (opp.action != Opponent.Action.ATTACK || opp.attack == null) return false;
        // Each attack is answered at most once, keyed by its start tick.
        if (answeredAttack == opp.attackStartedAt) return false;
        // A read attack (or a tell a high tier knows) is answered on the faster read reaction.
        boolean read = readTheirAttack == opp.attackStartedAt
                || (tier.level() >= 6 && (isSneakAttack(opp.attack) || isGreatswordAuto2(opp.attack)));
        int reaction = read ? tier.readReactionTicks() : tier.reactionTicks();
        if (now - opp.attackStartedAt < reaction) return false;
        if (read && answeredAttack != opp.attackStartedAt) {
            self.tally().count("defence.saw_it_coming." + (theirAttackFromCharge == opp.attackStartedAt ? "your_charge" : "your_chain"));
        }
        AttackProfile a = opp.attack;
        float t = incomingContactSeconds();
        // No finite contact time, or contact already over, leaves nothing to answer.
        if (!Float.isFinite(t) || opp.elapsed > a.contactEnd) return false;
        // A negative time means contact has begun, so it is treated as now.
        t = Math.max(0.0F, t);
        // Paths that end without acting restore this value so a later call can answer the same
        // attack.
        int answeredBefore = answeredAttack;
        answeredAttack = opp.attackStartedAt;
        // Their swing came right after our feint.
        if (now < feintUntil + 6) self.tally().count("feint.drew_their_swing");

        if (!theyReach(t)) {
            // From recovery there is no whiff punish; leave the attack unanswered.
            if (fromRecovery) {
                answeredAttack = answeredBefore;
                return false;
            }
            // Whiff punish chance runs from 0.25 at counter 0 to 1.0 at counter 1.
            if (random.m_188500_() < 0.25 + 0.75 * mind.counter && planWhiffPunish(now, body, kit, a)) return true;
            answeredAttack = answeredBefore;             // out of reach and no punish
            say(Phase.ANSWER, "out of reach of " + a.name);
            return false;
        }
        // This path keeps the attack marked as answered, so a missed read is not retried.
        if (random.m_188500_() < tier.mistakeChance() * 0.5) {
            say(Phase.ANSWER, "missed the read");
            return false;
        }

        // A scared bot may roll at once instead of timing an answer.
        boolean scared = fear >= 50.0;
        // The roll chance equals fear / 100, so fear 50 rolls half the time and fear 100 always
        // tries.
        if (scared && canRollNow(body) && mayFearRoll(body) && random.m_188500_() < fear / 100.0) {
            if (body.roll(rollYaw(a, true), now)) {
                fearRollAt = now;
                self.tally().count("fear.rolled_at_once");
                say(Phase.PANIC, "scared: rolls at once vs " + a.name);
                return true;
            }
        }

        // A chance to break their guard through parries, taken more often at higher tiers.
        if (!fromRecovery && !scared && parryBreakOpportunity(body, a, t)
                && random.m_188500_() < Math.min(0.95, 0.35 + 0.06 * tier.level())
                && planGuard(now, a, t, true)) {
            // The chance is 0.35 + 0.06 per tier level, so level 6 gives 0.71 and level 10 reaches
            // the 0.95 cap.
            self.tally().count("parry.exhaustion.planned");
            return true;
        }

        if (tier.level() >= 5 && !fromRecovery && !scared && preferArmoredTrade(now, body, a)) {
            return true;
        }

        boolean sneak = isSneakAttack(a);
        // Below tier 6 a reaching counter swing is tried before any jump; tier 6 tries it after the jump check.
        if (tier.level() < 6 && !fromRecovery && !scared) {
            if (answerWithSwing(now, body, kit, a, t)) return true;
        }
        // Share of guarding against this attack.
        double guard = !fromRecovery && body.canRaiseGuard() ? guardShare(body, a) : 0.0;
        // Bandits decide on guarding here, before any jump is considered.
        if (self.isBandit() && guard > 0.0) {
            if (random.m_188500_() < guard && planGuard(now, a, t)) return true;
            guard = 0.0; // a bandit that does not guard now does not guard later in this answer
        }
        if (forceLog) {
            BksInvaders.LOGGER.info(
                    "[duel {}] answer {} in {}s: guard share {} (cost {} of stamina {}){}",
                    self.m_19879_(), a.name, String.format(Locale.ROOT, "%.2f", t),
                    String.format(Locale.ROOT, "%.2f", guard),
                    String.format(Locale.ROOT, "%.1f", guardCost(a)),
                    String.format(Locale.ROOT, "%.1f", body.stamina()),
                    fromRecovery ? " from recovery" : "");
        }
        // Whether, when and which way a jump clears their attack.
        boolean jumpAuto = isTheirJumpAuto(a);
        boolean greatswordAuto2 = isGreatswordAuto2(a);
        // Sweeps, low sides and hard jumps are jumped sideways.
        boolean sideways = jumpAuto || greatswordAuto2 || a.hasSweep() || a.lowSide != 0 || !a.easyJump();
        boolean candidate = jumpAuto
                || (!a.airAttack() && !opp.attackFromAir && (a.hasSweep() || a.jumpable()));

        // Ticks until the press so the jump apex lands 0.05 s after contact; with t = 0.6 and a
        // 0.3 s apex that is round(0.35 * 20) = 7. The minimum is 1.
        int planned = Math.max(1, Math.round((t + 0.05F - InvaderJump.apexSeconds()) * 20.0F));
        // The greatsword second light is always jumped with full strafe to one fixed side; other
        // sideways jumps use 0.7 of jumpSide.
        float jumpStrafe = greatswordAuto2 ? -1.0F : (sideways ? jumpSide(a) * 0.7F : 0.0F);
        double counterReach = kit.jump == null ? kit.longestReach : kit.jump.profile.contactReach();
        // True when the distance exceeds the larger of 1.4 and the counter's reach.
        boolean needsApproach = jumpForwardInput(opp.distance, counterReach) > 0.0F;
        float jumpForward = greatswordAuto2 && needsApproach ? 0.2F : 0.0F;
        boolean clears = false;
        if (!fromRecovery && !scared && candidate) {
            clears = jumpClearsWithMotion(body, a, opp.elapsed, planned / 20.0F, jumpStrafe, jumpForward);
            // Retry the greatsword jump without forward input.
            if (!clears && greatswordAuto2) {
                jumpForward = 0.0F;
                clears = jumpClearsWithSide(body, a, opp.elapsed, planned / 20.0F, jumpStrafe);
            }
            if (!clears && sideways && !jumpAuto && !greatswordAuto2) { // try the other side
                jumpStrafe = -jumpStrafe;
                clears = jumpClearsWithSide(body, a, opp.elapsed, planned / 20.0F, jumpStrafe);
            }
        }
        // Fall back to a straight jump in place.
        if (!clears && !fromRecovery && !scared && candidate && !jumpAuto && !greatswordAuto2
                && a.lowSide == 0 && a.easyJump()
                && jumpClearsWithMotion(body, a, opp.elapsed, planned / 20.0F, 0.0F, 0.0F)) {
            clears = true;
            jumpStrafe = 0.0F;
        }
        // Try jumping forward (only when out of reach) or back instead.
        if (!clears && !fromRecovery && !scared && candidate) {
            // The forward hop is only tried when they are out of reach; the back hop is always
            // tried.
            for (float forward : new float[] { 0.65F, -0.35F }) {
                if (forward > 0.0F && !needsApproach) continue;
                if (jumpClearsWithMotion(body, a, opp.elapsed, planned / 20.0F, jumpStrafe, forward)) {
                    clears = true;
                    jumpForward = forward;
                    break;
                }
            }
        }
        if (!clears && !fromRecovery && !scared && candidate) {
            // A negative result means no nearby press tick clears the attack.
            int adjusted = nearbyJumpPress(body, a, opp.elapsed, planned, jumpStrafe, jumpForward);
            if (adjusted < 0 && sideways && !jumpAuto && !greatswordAuto2) { // try the other side
                adjusted = nearbyJumpPress(body, a, opp.elapsed, planned, -jumpStrafe, jumpForward);
                if (adjusted >= 0) jumpStrafe = -jumpStrafe;
            }
            if (adjusted >= 0) {
                planned = adjusted;
                clears = true;
                self.tally().count("jump.timing.adjusted");
            }
        }
        // Walk in during the jump when they are out of reach and the jump still clears.
        float approachInput = jumpStrafe == 0.0F ? 0.8F : 0.65F;
        if (clears && jumpForward == 0.0F && needsApproach
                && jumpClearsWithMotion(body, a, opp.elapsed, planned / 20.0F, jumpStrafe, approachInput)) {
            jumpForward = approachInput;
        }
        int pressIn = clears ? planned : -1;
        String jumpKey = "jump.considered." + a.name + ".";
        // Buckets are checked in this order, so a recovery call counts as locked_recovery even
        // when scared.
        self.tally().count(jumpKey + (fromRecovery ? "locked_recovery"
                : scared ? "fear"
                : !candidate ? "not_candidate"
                : pressIn < 0 ? "cannot_clear_now"
                : "clear_window"));
        // Jump only when an air counter is ready.
        if (pressIn >= 0 && (jumpCounterReady(body, kit.jump) || jumpCounterReady(body, kit.airHeavy))) {
            boolean heavy = theirAttackFromCharge == opp.attackStartedAt || isTheirHeavy(a);
            boolean hard = !sneak && !a.easyJump();
            double top = sneak ? sneakJumpShare(tier.level())
                    : heavy ? 0.65 : greatswordAuto2 ? 0.7 : read ? 0.65 : hard ? 0.35 : 0.55;
            // A charged attack uses the jump decision already made for that charge.
            boolean decidedCharge = theirAttackFromCharge == opp.attackStartedAt
                    && chargeJumpDecided == theirChargeStartedAt;
            // A charge already decided makes the jump certain or ruled out, ignoring tier and
            // bandit scaling.
            double share = decidedCharge
                    ? (chargeJumpWill ? 1.0 : 0.0)
                    : tier.jumpShare(top, hard) * (self.isBandit() ? 0.35 : 1.0);
            if (random.m_188500_() < share) {
                int at = now + pressIn;
                // Against a hard sweep the jump may be held until the attack's contact closes.
                int guarded = 0;
                if (hard && random.m_188500_() < tier.jumpGuardChance()) {
                    // Ticks until their contact closes, plus one.
                    int closes = Math.round(threatSeconds(a.contactEnd - opp.elapsed) * 20.0F) + 1;
                    // Hold covers the gap between the press and contact closing, clamped to 4..12;
                    // closes 15 with a press in 5 gives 10.
                    guarded = Mth.m_14045_(closes - (at - now), 4, 12);
                }
                Kind air = kit.airHeavy != null
                        && random.m_188500_() < (greatswordAuto2 ? 0.1 : defensiveJumpHeavyShare())
                        ? Kind.JUMP_HEAVY : Kind.JUMP_LIGHT;
                float side = jumpStrafe;
                plan = new Plan(air, at, guarded, 0.0F,
                        (jumpAuto ? "jump right over the jump auto"
                                : heavy ? "jump the heavy"
                                : sneak ? "jump the sneak attack"
                                : read ? "jump the read" : hard ? "jump the hard sweep" : "jump the sweep")
                        + (guarded > 0 ? " (untouchable)" : "")
                        + (side != 0.0F ? " sideways" : ""),
                        Integer.MAX_VALUE, side, jumpForward);
                planned();
                // Movement starts now with the same input the plan carries, so the approach begins
                // before the press.
                body.move(jumpForward, side, Body.Pace.WALK);
                self.tally().count(jumpKey + "selected");
                if (side != 0.0F) self.tally().count(jumpKey + "side_selected");
                say(Phase.ANSWER, "jumping " + a.name + (at > now ? " in " + (at - now) + "t" : ""));
                return true;
            }
            self.tally().count(jumpKey + "chose_other_defence");
        } else if (pressIn >= 0) {
            self.tally().count(jumpKey + "counter_not_ready");
        }

        // Tier 6 tries the ground counter only after the jump check.
        if (tier.level() >= 6 && !fromRecovery && !scared && answerWithSwing(now, body, kit, a, t)) {
            self.tally().count("defence.ground_counter.after_jump_check");
            return true;
        }

        // Otherwise guard by share.
        if (guard > 0.0 && random.m_188500_() < guard && planGuard(now, a, t)) return true;

        // Guard by share was already tried above; this is a last block only when the guard is
        // known to hold.
        boolean canRoll = canRollNow(body);
        if (!canRoll) {
            // Without a roll, still block when the guard holds.
            if (!fromRecovery && body.canRaiseGuard() && guardHolds(body, a) && planGuard(now, a, t)) return true;
            answeredAttack = answeredBefore;
            say(Phase.ANSWER, "no answer to " + a.name);
            return false;
        }

        // Roll shortly before contact; lower skill rolls earlier and with timing error.
        float lead = 0.12F + (float) (0.1 * (1.0 - tier.skill()));
        // With t = 0.8 and a 0.12 s lead the roll waits round(0.68 * 20) = 14 ticks.
        int wait = Math.max(0, Math.round((t - lead) * 20.0F));
        int err = tier.timingError();
        // Timing error is uniform in [-err, err] ticks and the result is floored at zero.
        if (err > 0) wait += random.m_188503_(err * 2 + 1) - err;
        wait = Math.max(0, wait);
        float yaw = rollYaw(a, true);
        if (wait == 0) {
            // A refused roll leaves the attack unanswered for a later call.
            if (body.roll(yaw, now)) {
                say(Phase.ANSWER, "roll vs " + a.name);
                return true;
            }
            answeredAttack = answeredBefore;
            return false;
        }
        plan = new Plan(Kind.ROLL, now + wait, 0, yaw, "roll vs " + a.name);
        planned();
        say(Phase.ANSWER, "roll in " + wait + "t vs " + a.name);
        return true;
    }

    /**
     * Swings through their attack when our next light has hyper armor active in time and the
     * exchange pays off.
     */
    private boolean preferArmoredTrade(int now, Body body, AttackProfile threat) {
        // Only a grounded, non-charging bot with its chain open can throw the next light here.
        if (!self.m_20096_() || !body.chainOpen() || body.charging()) return false;
        Move move = body.nextLight(now, false, false);
        if (move == null || !lands(move)) return false;
        ItemStack stack = move.offhand() ? self.m_21206_() : self.m_21205_();
        PoiseBridge.Window window = PoiseBridge.windowFor(stack, self.m_21206_().m_41619_());
        if (!window.hyperArmor()) return false;
        float incoming = incomingContactSeconds();
        float speed = move.animation.get().getPlaySpeed(body.patch(), move.animation.get());
        // The armor must be active by their contact, given our transition, play speed and any
        // armor still running.
        if (!SwingTradeSafety.armorAt(window, incoming, 0.0, move.profile.transition, speed,
                PoiseBridge.hyperArmorLeftSeconds(self))) {
            self.tally().count("trade.armored.rejected.activation_timing");
            return false;
        }
        Outcome out = outcome(move, 0.0F);
        // The trade must deal damage before theirs lands, be worth it, and leave the stamina
        // reserve intact.
        if (!out.delivers() || out.before() <= 0
                || strikeValue(move, out, true) <= 0.0 || !keepsReserve(body, body.priceOf(move, 0))) {
            self.tally().count("trade.armored.rejected.exchange_or_reserve");
            return false;
        }
        self.tally().count("trade.armored.eligible");
        // Chance grows with trade and counter traits and is capped at 0.85.
        double chance = Math.min(0.85, 0.35 + 0.4 * mind().trade + 0.15 * mind().counter);
        if (random.m_188500_() >= chance) return false;
        self.m_6858_(false);
        Move thrown = body.light(now);
        if (thrown == null) return false;
        self.tally().count("trade.armored.selected");
        say(Phase.ANSWER, "trade through " + threat.name + " with " + thrown.name());
        return true;
    }

    /**
     * Ground counter: answers the attack with a light when it lands and is worth it, gated by the
     * personality's {@code counter} (halved for heavy weapon families) and stamina.
     * Returns true when it swung (the caller stops).
     */
    private boolean answerWithSwing(int now, Body body, Kit kit, AttackProfile a, float t) {
        // Heavy weapon families counter at half the personality's rate.
        double hitBack = mind().counter * (heavyFamily(kit.family) ? 0.5 : 1.0);
        // A two-handed rapier crouch attack that interrupts them untouched is taken almost always.
        Move fast = kit.crouch;
        // The crouch counter needs their contact still ahead and a free chain.
        if (fast != null && fast.animation.registryName().toString().endsWith("/rapier/twohanded/crouch_attack")
                && opp.action == Opponent.Action.ATTACK
                && Float.isFinite(incomingContactSeconds()) && incomingContactSeconds() > 0.0F
                && body.chainOpen() && !body.charging() && lands(fast)) {
            Outcome fastOut = outcome(fast, 0.0F);
            if (fastOut.delivers() && fastOut.interrupts() && fastOut.taken() == 0
                    && keepsReserve(body, body.priceOf(fast, 0))) {
                self.tally().count("counter.rapier_crouch.eligible");
                // This counter is taken at least 75% of the time, more when hitBack is higher.
                if (random.m_188500_() < Math.max(hitBack, 0.75 + 0.2 * mind().counter)) {
                    // The light is thrown while crouched and the stance is restored right after,
                    // whether or not a move came out.
                    self.m_6858_(false); body.crouch(now); Move crouch = body.light(now); body.standUp();
                    if (crouch != null) { self.tally().count("counter.rapier_crouch.selected");
                        say(Phase.ANSWER, "beat to punch " + a.name + " with " + crouch.name());
                        return true; }
                }
            } else self.tally().count("counter.rapier_crouch.rejected_exchange");
        }
        Move m = body.nextLight(now, false, false);
        if (m == null || !lands(m)) return false;
        // Under the keep rule the whole exchange is judged, otherwise only our damage.
        boolean keeps = keepsRule();
        Outcome o = outcome(m, 0.0F);
        // Without the keep rule only our damage must be positive.
        double value = keeps ? strikeValue(m, o, defenceLeft(body, a, t)) : ourDamage(m);
        // A killing blow skips the stamina reserve check.
        if (value <= 0.0 || (!o.kills() && !keepsReserve(body, body.priceOf(m, 0)))) return false;
        if (random.m_188500_() >= hitBack) return false;
        Move chosen = body.light(now);
        if (chosen == null) return false;
        // No damage taken reads as a finish or clean punish; any damage taken reads as a trade.
        String how = o.taken() == 0 ? (o.kills() ? "finish " : "beat to punch ") : "trade through ";
        say(Phase.ANSWER, how + a.name + " with " + chosen.name());
        return true;
    }


    /**
     * Whether an opening is safe: they are locked, our contact falls within the lock and we are
     * actionable again before their reply.
     */
    private static boolean safeArtOpening(float contact, float actionable, float locked, float reply) {
        // With locked 0.5 s and reply 0.3 s, contact must be by 0.6 s and we must be actionable by
        // 0.75 s.
        return locked > 0.0F && contact <= locked + 0.1F && actionable <= locked + reply - 0.05F;
    }

    private static double sneakJumpShare(int level) {
        // Share is 0.65 up to level 6, then grows 0.04 per level to 0.81 at level 10 and above.
        return 0.65 + 0.04 * Math.max(0, Math.min(4, level - 6));
    }

    /** Whether the attack is the second light of their greatsword. */
    private boolean isGreatswordAuto2(AttackProfile a) {
        Kit theirs = theirKit();
        // Attacks are matched by profile name against their second light, so a kit needs at least
        // two lights.
        return theirs != null && theirs.family == WeaponFamily.GREATSWORD
                && theirs.lights.size() > 1 && theirs.lights.get(1).profile.name.equals(a.name);
    }

    /** Forward input, from 0 to 1, needed to close the distance to the given reach (at least 1.4). */
    private static float jumpForwardInput(double distance, double reach) {
        // Reach below 1.4 still closes only to 1.4.
        double wanted = Math.max(1.4, reach);
        // Input is 0.85 per block beyond that distance, clamped to 0..1; distance 2 at reach 1.4
        // gives 0.51, distance 3 gives the full 1.0.
        return (float) Math.max(0.0, Math.min(1.0, (distance - wanted) * 0.85));
    }


}
