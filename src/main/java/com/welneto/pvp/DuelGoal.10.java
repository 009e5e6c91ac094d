package com.welneto.pvp;
import com.welneto.entity.InvaderEntity;
import com.welneto.invader.Personality;
import com.welneto.invader.Tier;
import java.util.Arrays;

import javax.annotation.Nullable;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;
import yesman.epicfight.api.animation.property.AnimationProperty;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;

public class DuelGoal extends Goal {

    private final InvaderEntity self;
    private final RandomSource random;

    public final Opponent opp = new Opponent();
    @Nullable
    private Plan plan;
    private float sideAirPlan;

    private double fear;

    private int flankSide = 1;

    private boolean jumpTheirCharge(int now, Body body, Kit kit, LivingEntity target) {
        Move held = chargedHeavy();
        // The value -1073741824 marks "no charge seen". At fear 50 or more the invader never tries
        // to jump a charge.
        if (held == null || theirChargeStartedAt == -1073741824 || fear >= 50.0) {
            return false;
        }
        Tier tier = tier();
        AttackProfile heavy = held.profile;
        if (!heavy.jumpable()
                || now - theirChargeStartedAt < tier.reactionTicks()
                || opp.distance > chargeReach() + 0.25) return false;
        // Decide once per charge whether to jump it at all.
        if (chargeJumpDecided != theirChargeStartedAt) {
            // Keyed by the charge's start tick, so the jump roll happens once per charge and not
            // once per tick.
            chargeJumpDecided = theirChargeStartedAt;
            // Bandits scale their jump chance down to 35% of the tier's share.
            boolean jump = random.m_188500_() < tier.jumpShare(JUMP_HEAVY_SHARE, !heavy.easyJump())
                    * (self.isBandit() ? 0.35 : 1.0);
            // Only a charge that won the roll stays armed. Otherwise the sentinel is stored, so
            // the check below bails out for the rest of the charge.
            chargeJumpFor = jump ? theirChargeStartedAt : -1073741824;
            chargeJumpWill = jump;
            self.tally().count("jump.your_charge." + (jump ? "will_jump" : "will_not"));
        }
        if (chargeJumpFor != theirChargeStartedAt) return false;
        // Expected release tick, using their learned charge length but at least 3 ticks. With
        // theirChargeTicks 5 and a start at tick 100, release is tick 105.
        int release = theirChargeStartedAt
                   + Math.max(3, (int) Math.round(theirChargeTicks));
        // One tick of grace past the expected release. After that they are holding longer than
        // predicted, so this charge is disarmed.
        if (now > release + 1) {
            chargeJumpFor = -1073741824;
            self.tally().count("jump.your_charge.held_longer_than_you_do");
            return false;
        }
        // The jump is pressed so its apex lands 0.05 s after contact. With contactStart 0.6 s at
        // speed 1 and an apex of 0.4 s, this is round(0.25 * 20) = 5 ticks after release.
        int pressAt = release
                + Math.round((threatSeconds(heavy.contactStart) + 0.05F - InvaderJump.apexSeconds()) * 20.0F);
        if (now < pressAt) return false;
        boolean sideways = heavy.lowSide != 0 || !heavy.easyJump();
        // Converts real ticks since release into seconds of clip time.
        if (!jumpClearsAt(body, heavy, (now - release) / 20.0F * threatSpeed(), 0.0F, sideways)) {
            chargeJumpFor = -1073741824;
            self.tally().count("jump.your_charge.would_not_clear");
            return false;
        }
        // Face and strafe before the jump starts, so the sideways motion that the clearance check
        // assumed is already applied.
        body.face(target, 180.0F);
        float side = sideways ? jumpSide(heavy) * SIDE_JUMP_STRAFE : 0.0F;
        if (side != 0.0F) body.move(0.0F, side, Body.Pace.WALK);
        if (!startDefensiveCounterJump(now, body, body.kit(), null)) return false;
        // The charge is disarmed only after the jump actually started. If the start failed, the
        // next tick can try again.
        chargeJumpFor = -1073741824;
        sideAirPlan = side;
        clearingAirPlan = true;
        self.tally().count("jump.your_charge.jumped");
        say(Phase.ANSWER, "jumping your charged " + heavy.name);
        return true;
    }

    private boolean clearingAirPlan;
    private int theirChargeStartedAt = -1073741824;
    private boolean wasTheirCharge;

    private double theirChargeTicks = 5;

    private int chargeJumpDecided = -1073741824;
    private int chargeJumpFor = -1073741824;
    private boolean chargeJumpWill;

    private static final double SIDE_DRIFT = 0.5;

    private static final double JUMP_CLEARANCE = 0.05;

    private static final double JUMP_INSIDE_HANDS = 0.4;

    private static final float JUMP_CONTACT_OFFSET = 0.05F;

    private static final double JUMP_HEAVY_SHARE = 0.65;

    private static final float SIDE_JUMP_STRAFE = 0.7F;

    private boolean isTheirHeavy(AttackProfile profile) {
        Kit theirs = theirKit();
        if (theirs == null) return false;
        // Matching is by profile name, so any of the three heavy slots counts.
        for (Move move : new Move[] { theirs.heavy, theirs.heavySecond, theirs.runHeavy }) {
            if (move != null && move.profile.name.equals(profile.name)) return true;
        }
        return false;
    }

    private boolean jumpClears(Body body, AttackProfile heavy, float elapsed, int pressIn,
                               boolean sideways) {
        // pressIn is in ticks and is raised to at least 1 tick before converting to seconds.
        return jumpClearsAt(body, heavy, elapsed, Math.max(1, pressIn) / 20.0F, sideways);
    }

    private boolean jumpClearsAt(Body body, AttackProfile heavy, float elapsed, float pressDelay,
                                 boolean sideways) {
        return jumpClearsWithSide(body, heavy, elapsed, pressDelay,
                sideways ? jumpSide(heavy) * SIDE_JUMP_STRAFE : 0.0F);
    }

    private boolean jumpClearsWithSide(Body body, AttackProfile heavy, float elapsed,
                                       float pressDelay, float side) {
        return jumpClearsWithMotion(body, heavy, elapsed, pressDelay, side, 0.0F);
    }

    private int nearbyJumpPress(Body body, AttackProfile heavy, float elapsed, int preferred,
                                float side, float forward) {
        // Returns -1 when no press timing works or the threat's speed is unknown.
        if (!body.canJumpNow() || !Float.isFinite(threatSpeed())) return -1;
        // Tries presses 1 to 4 ticks around the preferred one, earlier first at each distance.
        // Earlier presses must stay at 1 tick or more.
        for (int delta = 1; delta <= 4; delta++) {
            int earlier = preferred - delta;
            if (earlier >= 1 && jumpClearsWithMotion(body, heavy, elapsed, earlier / 20.0F, side, forward)) return earlier;
            int later = preferred + delta;
            if (jumpClearsWithMotion(body, heavy, elapsed, later / 20.0F, side, forward)) return later;
        }
        return -1;
    }

    private boolean jumpClearsWithMotion(Body body, AttackProfile heavy, float elapsed,
                                         float pressDelay, float side, float forward) {
        float speed = threatSpeed();
        if (!Float.isFinite(speed) || !body.canJumpNow()) {
            self.tally().count("jump.clearance." + heavy.name + ".locked_action");
            return false;
        }
        // Uses the animation they are playing if it is an attack. Otherwise it falls back to their
        // charged heavy's clip.
        AttackAnimation jumpThreat = opp.actionAnimation != null
                && opp.actionAnimation.get() instanceof AttackAnimation attack ? attack
                : chargedHeavy() != null ? (AttackAnimation) chargedHeavy().animation.get() : null;
        if (jumpThreat == null || opp.patch == null) return false;
        heavy.prepareJumpSweep(jumpThreat, opp.patch);
        if (JumpSafetyReview.unsafe(heavy.jumpAnimationId(), side < 0.0F ? -1 : side > 0.0F ? 1 : 0)) {
            self.tally().count("jump.tags.native_failure_veto");
            return false;
        }
        if (!heavy.hasNativeJumpSweep()) {
            self.tally().count("jump.tags.unknown_collider");
            return false;
        }
        if (!AttackTags.reactiveLead(heavy, elapsed, speed, pressDelay)) {
            self.tally().count("jump.tags.too_fast_or_unverified");
            return false;
        }
        Kit theirs = theirKit();
        boolean crouch = theirs != null && theirs.crouch != null
                && theirs.crouch.profile.name.equals(heavy.name);
        boolean measuredSideEscape = heavy.hasSweep() && side != 0.0F
                && (crouch || isGreatswordAuto2(heavy));
        // Near the body the jump must have nearly reached its apex (within 0.1 s) when contact
        // starts, unless a side escape was measured for this sweep.
        if (!measuredSideEscape && opp.distance < 1.5
                && (heavy.contactStart - elapsed) / speed - pressDelay < InvaderJump.apexSeconds() - 0.1F) {
            self.tally().count("jump.clearance." + heavy.name + ".too_late_near_body");
            return false;
        }
        // Forward carry still to come shrinks linearly to zero at the peak. Carry 1.0, peak 0.4
        // and elapsed 0.1 leave 0.75.
        double carryLeft = heavy.carry * Mth.m_14036_((heavy.peak - elapsed) / Math.max(0.05F, heavy.peak), 0.0F, 1.0F);
        double d = Math.max(0.0, opp.distance - carryLeft);
        if (d < heavy.nearDistance + JUMP_INSIDE_HANDS && (side == 0.0F || !heavy.hasSweep())) {
            self.tally().count("jump.clearance." + heavy.name + ".inside_blade");
            return false;
        }
        // Press time in clip seconds. pressDelay is real seconds, so it is scaled by play speed.
        float pressAt = elapsed + pressDelay * speed;
        double angle = Math.toRadians(self.m_146908_() - opp.entity.m_146908_());
        Vec3 relative = self.m_20182_().m_82546_(opp.entity.m_20182_());
        double theirYaw = Math.toRadians(opp.entity.m_146908_());
        // Our offset in their frame: along their facing, and across it.
        double longitudinal = -Math.sin(theirYaw) * relative.f_82479_ + Math.cos(theirYaw) * relative.f_82481_;
        double lateral = -Math.cos(theirYaw) * relative.f_82479_ - Math.sin(theirYaw) * relative.f_82481_;
        // Strafe and forward input rotated into their frame. An input of SIDE_JUMP_STRAFE maps to
        // SIDE_DRIFT blocks of drift.
        double drift = (-Math.cos(angle) * side - Math.sin(angle) * forward) * SIDE_DRIFT / SIDE_JUMP_STRAFE;
        double approach = (Math.cos(angle) * forward - Math.sin(angle) * side) * SIDE_DRIFT / SIDE_JUMP_STRAFE;
        boolean jumpAuto = isTheirJumpAuto(heavy);
        double theirHeight = opp.entity.m_20186_() - self.m_20186_();
        double theirVerticalSpeed = opp.entity.m_20184_().f_82480_;
        // The drift ramps in from 0.15 s before the press and reaches full 0.25 s after it. Height
        // is zero before the press. Against a jumping auto, their rise is subtracted.
        boolean clears = heavy.clearsNativePath(elapsed,
                time -> longitudinal + approach * Mth.m_14008_(((time - pressAt) / speed + 0.15) / 0.4, 0.0, 1.0),
                time -> lateral + drift * Mth.m_14008_(((time - pressAt) / speed + 0.15) / 0.4, 0.0, 1.0),
                time -> (time < pressAt ? 0.0
                                : InvaderJump.feetHeight((time - pressAt) / speed))
                        - (jumpAuto ? Math.max(0.0, theirHeight
                        + theirVerticalSpeed * Math.max(0.0, time - elapsed) / speed * 20.0)
                        : 0.0), JUMP_CLEARANCE);
        // A jump that clears is tested again with the press 0.05 s later. Both must clear, so
        // slight lateness does not put the blade through the body.
        if (clears) {
            float latePress = pressAt + JUMP_CONTACT_OFFSET * speed;
            clears = heavy.clearsNativePath(elapsed,
                    time -> longitudinal + approach * Mth.m_14008_(((time - latePress) / speed + 0.15) / 0.4, 0.0, 1.0),
                    time -> lateral + drift * Mth.m_14008_(((time - latePress) / speed + 0.15) / 0.4, 0.0, 1.0),
                    time -> (time < latePress ? 0.0
                                    : InvaderJump.feetHeight((time - latePress) / speed))
                            - (jumpAuto ? Math.max(0.0, theirHeight
                            + theirVerticalSpeed * Math.max(0.0, time - elapsed) / speed * 20.0)
                            : 0.0), JUMP_CLEARANCE);
            self.tally().count("jump.tags." + (clears ? side == 0.0F ? "front_clear" : "side_clear"
                    : "narrow_timing_rejected"));
        }
        self.tally().count("jump.clearance." + heavy.name
                + (clears ? ".clears_sweep" : ".blade_intersects"));
        return clears;
    }

    private boolean mayThrow(Move move, float lead, boolean keeps) {
        // Their predicted position at our contact time must satisfy the move's minimum range.
        if (!minimumRangeAllows(move, opp.positionAt(Math.max(0.0F, lead + move.profile.contactStart))
                .m_82554_(self.m_20182_()))) return false;
        // Without the rule, or with no threat, the throw is allowed. Otherwise the strike must
        // come out ahead.
        if (!keeps || threat() == null) return true;
        return strikeValue(move, outcome(move, lead), true) > 0.0;
    }

    private boolean keepsRule() {
        return random.m_188500_() < tier().discipline();
    }

    private float threatSpeed() {
        Move held = chargedHeavy();
        StaticAnimation clip = held != null ? held.animation.get()
                : opp.actionAnimation == null ? null : opp.actionAnimation.get();
        // NaN means unknown timing. Jump checks refuse to act on NaN.
        if (clip == null || opp.patch == null
                || clip.getProperty(AnimationProperty.StaticAnimationProperty.PLAY_SPEED_MODIFIER)
                        .isPresent()
                || clip.getProperty(AnimationProperty.StaticAnimationProperty.ELAPSED_TIME_MODIFIER)
                        .isPresent()) return Float.NaN;
        float speed = clip.getPlaySpeed(opp.patch, clip);
        return Float.isFinite(speed) && speed > 0.0F ? speed : Float.NaN;
    }

    private float threatSeconds(float clipSeconds) {
        float speed = threatSpeed();
        // With unknown speed this returns 0, which treats the event as immediate.
        return Float.isFinite(speed) && speed > 0.0F ? clipSeconds / speed : 0.0F;
    }

    private float incomingContactSeconds() {
        return threatSeconds(opp.timeToContact());
    }

    private float[] theirHitsAhead() {
        AttackProfile profile = threat();
        if (profile == null) return new float[0];
        float elapsed = threatElapsed();
        float speed = threatSpeed();
        // With unknown speed, one hit is assumed to land now.
        if (!Float.isFinite(speed) || speed <= 0.0F) return new float[] { 0.0F };
        float[] out = new float[profile.open.length];
        int n = 0;
        for (int i = 0; i < profile.open.length; i++) {
            // Windows that already closed are skipped. A window already open counts as a hit at 0.
            if (profile.close[i] < elapsed) continue;
            float at = Math.max(0.0F, profile.open[i] - elapsed) / speed;
            if (theyReach(at)) out[n++] = at;
        }
        return Arrays.copyOf(out, n);
    }

    private boolean theyReach(float t) {
        AttackProfile profile = opp.action == Opponent.Action.ATTACK ? opp.attack : threat();
        if (profile == null) return false;
        // closing is per tick, so it is times 20 for per second. A retreating opponent counts as
        // 0.
        double closingPerSec = Math.max(0, opp.closing) * 20.0;
        double distAtContact = Math.max(0, opp.distance - closingPerSec * Math.max(0, t));
        // Reach plus margins of 0.3 and 0.25 blocks.
        return profile.reach + 0.3 + 0.25 >= distAtContact;
    }

    private @Nullable AttackProfile threat() {
        if (opp.action == Opponent.Action.ATTACK) return opp.attack;
        Move held = chargedHeavy();
        return held == null ? null : held.profile;
    }

    private float threatElapsed() {
        return opp.action == Opponent.Action.ATTACK ? opp.elapsed : 0;
    }

    private @Nullable Move chargedHeavy() {
        if (opp.action != Opponent.Action.CHARGE) return null;
        Kit theirs = theirKit();
        return theirs == null ? null : theirs.heavy;
    }

    private double chargeReach() {
        Move held = chargedHeavy();
        return held == null ? -1.0 : held.profile.reach + 0.3;
    }

    private boolean planWhiffPunish(int now, Body body, Kit kit, AttackProfile profile) {
        Tier tier = tier();

        float safeAt = Math.max(0, threatSeconds(profile.contactEnd - opp.elapsed));

        float freeAt = threatSeconds(profile.actionable - opp.elapsed);
        // The slack tightens with skill: 0.08 s at skill 0, 0.02 s at skill 1.
        float slack = 0.08f - 0.06f * (float) tier.skill();
        // The whiff window must exceed the slack by at least 0.2 s.
        if (freeAt <= slack + 0.2f) return false;

        Move best = null;
        boolean bestHeavy = false;
        float bestStart = 0, bestDmg = 0;
        Move next = body.nextLight(now, false, false);
        for (Move move : new Move[] { next, kit.heavy }) {
            if (move == null) continue;
            boolean heavy = move.role == Move.Role.HEAVY;
            float land = (heavy ? Kit.chargeLead(kit.minCharge) : 0)
                       + AttackTiming.contact((AttackAnimation) move.animation.get(), body.patch());
            // Start timed so contact lands 0.03 s after their active frames end, but never in the
            // past.
            float start = Math.max(0, safeAt + 0.03f - land);
            // Our hit must land before they can act again, minus the slack.
            if (start + land > freeAt - slack) continue;
            // Distance walked while waiting past safeAt. 0.2 s gives 4.3 * 0.2 * 0.8 = 0.688
            // blocks.
            double walk = 4.3f * Math.max(0, start - safeAt) * 0.8;
            if (!reaches(move, opp.distance - walk, 0.1f)) continue;
            if (move.damage > bestDmg) {
                best = move;
                bestHeavy = heavy;
                bestStart = start;
                bestDmg = move.damage;
            }
        }
        if (best == null) return false;
        int at = now + Math.round(bestStart * 20.0f);
        int walkIn = now + Math.round(safeAt * 20.0f);
        // A heavy holds 2 ticks beyond the kit's minimum charge.
        plan = new Plan(bestHeavy ? Kind.HEAVY : Kind.LIGHT, at,
                        bestHeavy ? kit.minCharge + 2 : 0, 0,
                        "whiff punish " + profile.name, walkIn);
        planned();
        say(Phase.PUNISH, "whiff punish in " + (at - now) + "t");
        return true;
    }

    private float rollYaw(@Nullable AttackProfile profile, boolean punishAfter) {
        float toThem = self.body().yawTo(opp.entity);
        Tier tier = tier();
        Personality mind = mind();
        int side = random.m_188499_() ? 1 : -1;
        float angle;
        // A failed aim roll gives a loose angle of 60 to 150 degrees.
        if (random.m_188500_() > tier.rollAim()) {

            angle = 60 + random.m_188501_() * 90;
        } else if (punishAfter && !(mind.range > 0.7)) {

            if (profile != null && profile.sweep == AttackProfile.Sweep.VERTICAL) {
                angle = 60 + random.m_188501_() * 30;
            } else if (profile != null && profile.sweep == AttackProfile.Sweep.THRUST) {
                angle = 50 + random.m_188501_() * 40;
            } else {
                angle = 25 + random.m_188501_() * 20;
            }
        } else {

            // Otherwise the roll heads 120 to 150 degrees away from them.
            angle = 120 + random.m_188501_() * 30;
        }
        return toThem + side * angle;
    }

    private int jumpSide(AttackProfile profile) {
        // Jump autos always use side -1.
        if (isTheirJumpAuto(profile)) return -1;
        if (profile.lowSide == 0) return flankSide();
        LivingEntity them = opp.entity;
        // Projects the sweep's low side, taken in their frame, onto our own cos/sin yaw axis. The
        // sign picks the strafe direction.
        float ty = them.m_146908_() * 0.017453292F;
        double wx = -Mth.m_14089_(ty) * profile.lowSide;
        double wz = -Mth.m_14031_(ty) * profile.lowSide;
        float yaw = self.m_146908_() * 0.017453292F;
        double dot = wx * Mth.m_14089_(yaw) + wz * Mth.m_14031_(yaw);
        return dot >= 0 ? 1 : -1;
    }

    private static boolean heavyFamily(WeaponFamily family) {
        return family == WeaponFamily.GREATSWORD || family == WeaponFamily.CLAYMORE
                || family == WeaponFamily.COLOSSAL || family == WeaponFamily.CURVED_GREATSWORD
                || family == WeaponFamily.GREATAXE;
    }

    public enum Phase {
        APPROACH, PROBE, NEUTRAL, PRESSURE, COMMIT, ANSWER, PUNISH, RECOVER, PANIC, HEAL
    }

    private enum Kind {
        LIGHT, HEAVY, ROLL, JUMP, JUMP_LIGHT, JUMP_HEAVY, RUSH_LIGHT, RUSH_HEAVY,
        GUARD, PARRY, STRING, CROUCH
    }

    /**
     * walkInFrom is a tick. The five-argument constructor uses Integer.MAX_VALUE, which never
     * comes.
     */
    private record Plan(Kind kind, int at, int hold, float yaw, String why, int walkInFrom,
                        float side, float forward) {
        Plan(Kind kind, int at, int hold, float yaw, String why, int walkInFrom) {
            this(kind, at, hold, yaw, why, walkInFrom, 0);
        }

        Plan(Kind kind, int at, int hold, float yaw, String why, int walkInFrom, float side) {
            this(kind, at, hold, yaw, why, walkInFrom, side, 0);
        }

        Plan(Kind kind, int at, int hold, float yaw, String why) {
            this(kind, at, hold, yaw, why, Integer.MAX_VALUE, 0);
        }
    }
}
