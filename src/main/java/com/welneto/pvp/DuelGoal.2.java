package com.welneto.pvp;

import com.welneto.entity.HumanoidSpacing;
import com.welneto.entity.InvaderEntity;
import com.welneto.invader.Tier;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;

public class DuelGoal extends Goal {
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

    public final Opponent opp = new Opponent();
    public final PlayerTags tags = new PlayerTags();
    private int threatAnsweredAt;
    private final ArtPunishMemory artPunish = new ArtPunishMemory();

    /** When non-null, receives a line for each threat read and answer. */
    public static volatile Consumer<String> threatWatch;
    /** When set, incoming threats and aims are not answered. */
    public static volatile boolean threatsOff;
    private final Threats threats;

    /** Incoming threat the duel body is handling: whether it is read at all is
     * rolled ONCE per threat (by identity) and gated on tier skill. */
    private int threatSeen = -1;
    private boolean threatWillDodge;
    /**
     * -1073741824 is half of Integer.MIN_VALUE, so "now - x" on an unset time cannot overflow and
     * always reads as long ago. The other fields that start at this value rely on the same thing.
     */
    private int threatSeenAt = -1073741824;
    private int threatDoneFor = -1;
    private int sidestepUntil = -1073741824;
    /** Aim read: when an aim was last seen, and until when the step off its line runs. */
    private int aimSeenAt = -1073741824;
    private int aimStepUntil = -1073741824;
    private float sidestepYaw;
    private float learnedPanicDelay = 0.05F;
    private double learnedRollRetreat;

    private boolean dodgeThreat(final int now, final Body body) {
        if (threatsOff) return false;
        if (now < sidestepUntil) {
            stepToward(body, sidestepYaw);
            return true;
        }
        final Tier tier = tier();
        final Threats.Incoming in = threats.scan(now);
        // Weapon arts are only read when no projectile is incoming.
        if (in == null && readArt(now, body, tier)) return true;
        if (in == null) {
            /* No projectile: answer an AIM instead by stepping off the aimed line,
             * checked every 5 ticks, at most once per step window, skill-gated. */
            if (now % 5 == 0 && now >= aimStepUntil) {
                final Threats.Aim aim = threats.aimedAt();
                if (aim != null) {
                    aimSeenAt = now;
                    if (random.m_188500_() < 0.25 + 0.7 * tier.skill() && body.canMove()) {
                        final float line = yawOf(aim.line());
                        final float yaw = line + (random.m_188499_() ? 90F : -90F);
                        // The 10-tick window, together with the 5-tick check, allows at most one
                        // aim step every 10 ticks.
                        aimStepUntil = now + 10;
                        threatStep(body, now, yaw, 10, "steps off the aimed line");
                        say(Phase.ANSWER, "steps off the line of "
                                + aim.archer().m_7755_().getString() + "'s shot");
                        if (threatWatch != null) threatWatch.accept("aim by "
                                + aim.archer().m_7755_().getString()
                                + ": steps off the line");
                        return true;
                    }
                }
            }
            return false;
        }
        final int id = in.identity();
        if (id != threatSeen) {
            /* New incoming: roll once whether this body reads it at all. Decided
             * ONCE per threat, not per tick. */
            threatSeen = id;
            threatSeenAt = now;
            // Rolled once per threat identity, so the outcome does not flicker from tick to tick.
            // Skill 0 gives 0.35 and skill 1 gives 0.97.
            threatWillDodge = random.m_188500_() < 0.35 + 0.62 * tier.skill();
            self.tally().count("threat.seen." + threatKey(in));
            if (!threatWillDodge) {
                self.tally().count("threat.not_seen_in_time." + threatKey(in));
                if (threatWatch != null) threatWatch.accept(threatKey(in) + " " + in.tags()
                        + ": not seen in time (tier roll)");
            }
        }
        // An aim seen within the last 40 ticks primes the body, so the reaction comes one tick
        // sooner, never below 0. With readReactionTicks 3 and an aim 20 ticks ago, the answer can
        // start 2 ticks after the threat is first seen.
        final int reaction = Math.max(0, tier.readReactionTicks()
                - (now - aimSeenAt < 40 ? 1 : 0));
        // Give up this tick if the roll said the threat is not read, or if the reaction delay has
        // not run out yet. An answered threat is normally not answered again. A lingering AREA is
        // the exception: it can be answered again 8 or more ticks after the last answer, as long
        // as the body is not mid-roll or its roll is ready.
        if (!threatWillDodge
                || (threatDoneFor == id
                && !(in.tags().contains(Threats.Tag.AREA)
                && now - threatAnsweredAt >= 8
                && (!body.inRoll() || body.rollReady())))
                || now - threatSeenAt < reaction) return false;
        final EnumSet<Threats.Tag> tags = in.tags();
        /* The answer is shaped by how the projectile arrives (its classification). */
        String how = null;
        final float path = yawOf(in.motion());
        final float away = path + 90.0F * in.side();
        final int t = in.ticks();
        if (tags.contains(Threats.Tag.AREA)) {
            how = t <= 4 && threatRoll(body, now, path) ? "rolls out of the lingering art"
                    : threatStep(body, now, path, Math.min(6, t + 2), "backs out of the lingering art");
        } else if (tags.contains(Threats.Tag.BEAM)) {
            how = threatRoll(body, now, away) ? "rolls out of the beam"
                    : threatStep(body, now, away, 10, "steps out of the beam");
        } else if (tags.contains(Threats.Tag.EXPLOSIVE)) {
            // Blasts are answered only within 10 ticks, moving 70 degrees off the path toward the
            // threat's side.
            how = t <= 10 ? (threatRoll(body, now, path + 70.0F * in.side())
                    ? "rolls away from the blast"
                    : threatStep(body, now, path + 70.0F * in.side(), 12, "runs from the blast")) : null;
        } else if (tags.contains(Threats.Tag.WIDE) && tags.contains(Threats.Tag.LOW)) {
            // Low waves are jumped between 4 and 8 ticks out. Closer than 4 ticks, the body rolls
            // back through them instead.
            how = t >= 4 && t <= 8 && startDefensiveCounterJump(now, body, body.kit(), null)
                    ? "jumps the wave" : t < 4 && threatRoll(body, now, path + 180.0F)
                    ? "rolls through the wave" : null;
        } else if (tags.contains(Threats.Tag.WIDE)) {
            how = t <= 4 && threatRoll(body, now, path + 180.0F) ? "rolls through the wave" : null;
        } else if (tags.contains(Threats.Tag.HOMING)) {
            how = t <= 4 && threatRoll(body, now, away) ? "rolls late under the homing shot" : null;
        } else if (tags.contains(Threats.Tag.FAST)) {
            how = t >= 1 && t <= 7 && threatRoll(body, now, away) ? "rolls across the arrow" : null;
        } else {
            how = t <= 4 && threatRoll(body, now, away) ? "rolls out of the shot"
                    : t <= 18 ? threatStep(body, now, away, Math.min(12, t + 4),
                    "steps out of its line") : null;
        }
        // threatDoneFor is set only after an answer actually started. When a roll or step is
        // refused, the same threat is tried again on the next tick.
        if (how == null) return false;
        threatDoneFor = id;
        threatAnsweredAt = now;
        self.tally().count("threat.dodged." + threatKey(in));
        if (threatWatch != null) threatWatch.accept(threatKey(in) + " " + in.tags() + " "
                + t + " ticks out: " + how);
        say(Phase.ANSWER, how + " (" + in.what() + ")");
        return true;
    }

    private void observeCommittedArt(final int now, final Body body) {
        try {
            if (body.patch() == null) return;
            final AnimationPlayer player = body.patch().getAnimator()
                    .getPlayerFor(null);
            /* A finished or empty player means no authored action is running. */
            if (player == null || player.isEmpty() || player.isEnd()
                    || player.getRealAnimation() == null) {
                return;
            }
            final StaticAnimation animation = (StaticAnimation) player.getRealAnimation().get();
            final boolean owned = animation != null && animation.getRegistryName() != null
                    && animation.getRegistryName().toString().startsWith("bks_weapon_arts:");
            final boolean contact = owned && animation instanceof AttackAnimation attack
                    && body.elapsed() >= AttackProfile
                    .of(attack, body.patch()).contactStart;
            artPunish.observe(now, owned, contact);
        } catch (RuntimeException | LinkageError ignored) {
            // Animation data can be missing or transient; a missed observation must not abort the goal.
        }
    }

    private String artFollow = "";
    private String effectClip = "";
    private int effectAt;
    private int wakeArtSeen = -1073741824;
    private RollArt rollArt;

    private record RollArt(String id, int stagger, int roll, int releaseAt,
                           int contactAt, int expectedRollAt) {}

    private int habitStaggerSeen = -1073741824;
    private int habitRollSeen = -1073741824;
    private int habitReadyAt = -1073741824;
    private int chargeRollSeen = -1073741824;
    private boolean chargeRollRead;

    private CatchRead catchRead;
    private boolean catchConsumed;
    private boolean catchCharge;
    private Move catchMove;
    private int panicEvidence;
    private float learnedProtection;
    private float learnedRollResponse;
    private float learnedRollObservationAge;
    private float learnedRollAngle;

    private record CatchRead(int stagger, int roll, int expectedRollAt, int contactAt, int error,
                             boolean accepted, boolean learned) {}

    private boolean readCatch(final int now) {
        final boolean rolling = opp.action == Opponent.Action.ROLL;
        final boolean stagger = opp.action == Opponent.Action.STAGGER;
        if (rolling && opp.knownRollTiming()) {
            if (catchRead == null || catchRead.roll() != opp.rollStartedAt) {
                final CatchRead old = catchRead;
                // This roll fulfils a learned panic prediction only if that prediction had no roll
                // yet, came from the same stagger, and the roll started within 8 ticks of the
                // predicted start.
                final boolean inherited = old != null && old.learned()
                        && old.roll() == -1073741824
                        && opp.staggerStartedAt == old.stagger()
                        && Math.abs(opp.rollStartedAt - old.expectedRollAt()) <= 8;
                final int error = inherited ? old.error() : catchError();
                final boolean accepted = inherited ? old.accepted()
                        : random.m_188500_() < tier().readChance();
                /* A roll that matches a learned panic prediction keeps its error and decision. */
                catchRead = new CatchRead(
                        opp.staggerStartedAt, opp.rollStartedAt, opp.rollStartedAt,
                        now + RollCatchTiming.targetTicks(opp.rollVulnerableIn(), opp.rollActionIn()),
                        error, accepted, inherited);
                // An inherited read keeps its consumed flag, so a catch already spent on the
                // prediction is not granted twice.
                if (!inherited) catchConsumed = false;
                self.tally().count("roll.catch." + (inherited ? "prediction_synchronized"
                        : accepted ? "read_selected" : "read_declined"));
            }
            // Rolls are caught only once the read roll allows it and enough ticks of the roll have
            // passed. Tier level 5 and up uses the faster read reaction.
            return catchRead.accepted()
                    && AttackTiming.ticks(opp.elapsed) >= (tier().level() >= 5
                    ? tier().readReactionTicks() : tier().reactionTicks());
        }
        // Predicting a panic roll from a stagger needs tier level 5 or more, earlier panic
        // evidence, a learned protection window, and a finite lock time.
        if (tier().level() >= 5 && stagger && panicEvidence > 0
                && learnedProtection > 0.0F && Float.isFinite(opp.lockLeft)) {
            if (catchRead == null || catchRead.stagger() != opp.staggerStartedAt) {
                // The roll is expected when the lock ends, plus the learned panic delay, minus how
                // late such rolls were usually observed.
                final int start = now + AttackTiming.ticks(opp.lockLeft
                        + learnedPanicDelay - learnedRollObservationAge);
                catchRead = new CatchRead(opp.staggerStartedAt, -1073741824, start,
                        start + RollCatchTiming.targetTicks(learnedProtection, learnedRollResponse),
                        catchError(), random.m_188500_() < RollCatchTiming.panicChance(tier().level()),
                        true);
                catchConsumed = false;
                self.tally().count("roll.catch.panic." + (catchRead.accepted()
                        ? "selected" : "declined"));
            }
            return catchRead.accepted();
        }
        /* A learned panic read stays live until shortly after the expected roll. */
        return catchRead != null && catchRead.learned() && catchRead.accepted()
                && opp.action == Opponent.Action.NONE
                && now <= catchRead.expectedRollAt() + 2;
    }

    private int catchError() {
        final int radius = RollCatchTiming.errorRadius(tier().level());
        // Uniform in [-radius, radius]. Radius 2 gives nextInt(5) - 2, so -2 to 2 ticks.
        return radius == 0 ? 0 : random.m_188503_(radius * 2 + 1) - radius;
    }

    /** Distance to the opponent's predicted position at contact, plus the learned retreat while staggered. */
    private double catchDistance(final float contactIn) {
        return opp.positionAt(contactIn).m_82554_(self.m_20182_())
                + (opp.action == Opponent.Action.STAGGER ? learnedRollRetreat : 0.0);
    }

    private boolean catchRange(final Move move, final float time) {
        return catchRange((AttackAnimation) move.animation.get(), move.profile, time);
    }

    private boolean catchRange(final AttackAnimation animation, final AttackProfile profile,
                               final float time) {
        return catchRangeFrom(animation, profile, time, self.m_20182_(), true);
    }

    /** Range from an explicit body position; {@code record} tallies rejections. */
    private boolean catchRangeFrom(final AttackAnimation animation, final AttackProfile profile,
                                   final float time, final Vec3 origin,
                                   final boolean record) {
        final double distance = opp.positionAt(time).m_82554_(origin)
                + (opp.action == Opponent.Action.STAGGER ? learnedRollRetreat : 0.0);
        if (profile.contactReach() + 0.3 - 0.5 < distance) return false;
        if (!canAimAt(opp.positionAt(time)) || !self.m_142582_(opp.entity)) return false;
        // Contact distance is never taken as closer than the two bodies' forecast separation.
        final double nearDistance = Math.max(HumanoidSpacing.forecastSeparation(self, opp.entity),
                distance - profile.catchAdvance());
        if (opp.action == Opponent.Action.ROLL) {
            /* Half-extent of the rolling target's box along the approach direction. */
            final AABB box = opp.entity.m_20191_();
            final Vec3 displacement = opp.positionAt(time).m_82546_(origin);
            final Vec3 path = new Vec3(displacement.f_82479_, 0.0, displacement.f_82481_).m_82541_();
            // Half-extent of the box projected onto the horizontal approach direction. The larger
            // of the two axis pairings is taken. For a 0.6 by 0.6 box approached diagonally, both
            // pairings give about 0.42.
            final double radius = Math.max(
                    box.m_82362_() * 0.5 * Math.abs(path.f_82481_)
                            + box.m_82385_() * 0.5 * Math.abs(path.f_82479_),
                    box.m_82362_() * 0.5 * Math.abs(path.f_82479_)
                            + box.m_82385_() * 0.5 * Math.abs(path.f_82481_));
            if (!profile.canTouchClose(animation, self.body().patch(), nearDistance, radius,
                    opp.bodyHeightAt(time))) {
                if (record) self.tally().count(nearDistance < 1.1
                        ? "roll.catch.rejected.inner_blade_gap"
                        : "roll.catch.rejected.contact_geometry");
                return false;
            }
        }
        return true;
    }

    private boolean canAimAt(final Vec3 position) {
        final double dx = position.f_82479_ - self.m_20185_();
        final double dz = position.f_82481_ - self.m_20189_();
        final float yaw = (float) (Mth.m_14136_(dz, dx) * 180.0 / Math.PI) - 90.0F;
        // While turning is locked, only targets within 20 degrees of the current yaw count as
        // aimable.
        return !self.body().patch().getEntityState().turningLocked()
                || Math.abs(Mth.m_14177_(yaw - self.m_146908_())) <= 20.0F;
    }

    /** Faces the body toward where the current target will be when the move makes contact. */
    public void aimContact(final Body body, final Move move, final float remainingLead) {
        if (move == null || opp.entity == null || opp.entity != self.m_5448_()) return;
        // Refresh the opponent read if it is not from this tick.
        if (opp.readAt != self.f_19797_) opp.read(self, opp.entity, self.f_19797_);
        final float lead = AttackTiming.contact((AttackAnimation) move.animation.get(), body.patch());
        if (!Float.isFinite(lead)) return;
        final float seconds;
        // A non-negative remainingLead is time before the move starts. Otherwise the move is
        // already playing, so the time already played, scaled by play speed and less 0.05 s, is
        // taken off. Lead 0.5 s with 0.3 s played at speed 1 leaves 0.25 s.
        if (remainingLead >= 0.0F) {
            seconds = remainingLead + lead;
        } else {
            final float speed = ((AttackAnimation) move.animation.get()).getPlaySpeed(
                    body.patch(), (DynamicAnimation) move.animation.get());
            seconds = Math.max(0.0F, lead - Math.max(0.0F, body.elapsed() / speed - 0.05F));
        }
        body.face(opp.positionAt(seconds), 60.0F);
    }

    private float catchAngle() {
        if (opp.action != Opponent.Action.ROLL) return learnedRollAngle;
        final Vec3 start = opp.entity.m_20182_();
        final Vec3 travel = opp.positionAt(Math.max(0.1F, opp.rollActionIn())).m_82546_(start);
        final Vec3 toward = self.m_20182_().m_82546_(start);
        // Roll travel of 0.2 blocks or less, or the opponent standing on this body, gives no
        // usable direction, so the reported roll angle is used instead.
        if (travel.m_165925_() <= 0.04 || toward.m_165925_() <= 1.0e-4) return opp.rollAngle;
        final double heading = Math.atan2(travel.f_82481_, travel.f_82479_)
                - Math.atan2(toward.f_82481_, toward.f_82479_);
        // Wrapped and made absolute, so the angle is 0 to 180 degrees between the roll's travel
        // and the line toward this body.
        return Math.abs((float) Mth.m_14175_(Math.toDegrees(heading)));
    }

    private boolean catchDirectionFits(final AttackProfile profile) {
        final float angle = catchAngle();
        // A roll across the line, at 50 to 130 degrees, is not caught by thrusts or vertical
        // swings.
        final boolean lateral = angle > 50.0F && angle < 130.0F;
        return !lateral || (profile.sweep != AttackProfile.Sweep.THRUST
                && profile.sweep != AttackProfile.Sweep.VERTICAL);
    }

    /** Whether a move with the given lead, started after {@code hold} ticks, meets the read catch timing. */
    private boolean nominalCatchFits(final int now, final float lead, final int hold) {
        if (!Float.isFinite(lead) || catchRead == null) return false;
        // Hold ticks plus lead. A hold of 4 with a lead of 0.35 s is contact at 0.55 s.
        final float contact = Math.max(0, hold) / 20.0F + lead;
        if (opp.action == Opponent.Action.ROLL) {
            return RollCatchTiming.fits(opp.rollVulnerableIn(), opp.rollActionIn(), contact);
        }
        // Outside a roll, contact must land within one tick of the predicted contact.
        return Math.abs(now + AttackTiming.ticks(contact) - catchRead.contactAt()) <= 1;
    }

    /** Timing-only wait before starting a catch; Integer.MAX_VALUE when there is nothing to time. */
    private int catchWait(final int now, final float firstContact, final int hold) {
        if (!Float.isFinite(firstContact) || catchRead == null) return Integer.MAX_VALUE;
        final float protection = opp.action == Opponent.Action.ROLL
                ? opp.rollVulnerableIn()
                : (catchRead.expectedRollAt() - now) / 20.0F + learnedProtection;
        // Wait until contact lines up with the end of protection, but never less than the hold.
        return Math.max(hold, AttackTiming.ticks(Math.max(0.0F, protection))
                - AttackTiming.ticks(firstContact));
    }

    private record CatchChoice(Kit kit, Move move, int delay, double overrun) {}

    private int approachedRoll = -1073741824;

    /** The approach half of roll catching: when a candidate move would be out of range,
     * walk a step toward the roll's intercept point so the move can reach it in time. */
    private boolean approachCatch(final int now, final Body body,
                                  final List<CatchChoice> candidates) {
        if (candidates.isEmpty() || opp.action != Opponent.Action.ROLL || !body.canMove()
                || body.inAction() || body.patch().getEntityState().turningLocked()
                || self.m_20069_() || self.m_20077_() || self.m_6147_() || self.m_20159_())
            return false;
        // Aim for the predicted contact plus its error and 2 ticks. Stay at least one tick inside
        // the roll's action.
        final int until = Math.min(catchRead.contactAt() + catchRead.error() - now + 2,
                AttackTiming.ticks(opp.rollActionIn()) - 1);
        if (until <= 1) return false;
        final Vec3 intercept = opp.positionAt(until / 20.0F);
        final Vec3[] path = MotionForecast.walk(self, intercept, Math.min(12, until - 1));
        if (path.length < 2 || path[1] == null || path[1].m_82557_(self.m_20182_()) < 1.0e-8)
            return false;
        CatchChoice chosen = null;
        for (final CatchChoice candidate : candidates) {
            // A charged move needs minCharge plus 2 ticks that cannot be spent walking.
            final int setup = candidate.move.role.charged() ? candidate.kit.minCharge + 2 : 0;
            final float lead = AttackTiming.contact(
                    (AttackAnimation) candidate.move.animation.get(), body.patch());
            int delay = candidate.delay;
            /* Probe up to two extra ticks of hold that still fit the catch timing. */
            for (int extra = 1; extra <= 2 && nominalCatchFits(now, lead,
                    candidate.delay + extra); extra++) delay = candidate.delay + extra;
            final int available = Math.min(path.length - 1, delay - setup);
            final float contact = delay / 20.0F + lead;
            if (available < 1 || catchDistance(contact)
                    <= candidate.move.profile.contactReach() + 0.3 - 0.5) continue;
            // The first forecast step that brings the move in range qualifies the candidate.
            // preferCatch then decides among the qualifying candidates.
            for (int step = 1; step <= available && path[step] != null; step++) {
                if (catchRangeFrom((AttackAnimation) candidate.move.animation.get(),
                        candidate.move.profile, contact, path[step], false)) {
                    if (preferCatch(candidate, chosen)) chosen = candidate;
                    break;
                }
            }
        }
        if (chosen == null) return false;
        body.face(intercept, 60.0F);
        final Vec3 toward = intercept.m_82546_(self.m_20182_());
        final double length = toward.m_165924_();
        if (length < 1.0e-3) return false;
        final double yaw = Math.toRadians(self.m_146908_());
        // Turns the world direction into body-relative forward and right inputs using the current
        // yaw, each normalised by the horizontal length.
        final float forward = (float) ((-toward.f_82479_ * Math.sin(yaw) + toward.f_82481_ * Math.cos(yaw)) / length);
        final float right = (float) ((toward.f_82479_ * Math.cos(yaw) + toward.f_82481_ * Math.sin(yaw)) / length);
        if (!body.safeStep(forward, right)) return false;
        self.m_6858_(false);
        body.move(forward, right, Body.Pace.WALK);
        approachedRoll = opp.rollStartedAt;
        self.tally().count("roll.catch.approach.step");
        self.tally().count("roll.catch.approach.for." + chosen.move.role.name().toLowerCase(Locale.ROOT));
        say(Phase.PUNISH, "closing for roll catch " + chosen.move.name());
        return true;
    }
}
