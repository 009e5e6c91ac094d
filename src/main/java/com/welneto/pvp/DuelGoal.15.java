package com.welneto.pvp;

import com.welneto.BksInvaders;
import com.welneto.config.InvaderConfig;
import com.welneto.entity.InvaderEntity;

import javax.annotation.Nullable;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.animation.types.DynamicAnimation;

public class DuelGoal extends Goal {
    public static boolean forceLog;
    private final InvaderEntity self;
    private final RandomSource random;

    /** What the body is doing toward the foe. */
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
    private Phase phase = Phase.NEUTRAL;
    private String intent = "";
    /** Stamps of the opponent events already learned from. */
    private int seenRollStart = -1073741824, seenRollEnd = -1073741824, seenAttackStart = -1073741824,
            seenStaggerEnd = -1073741824, seenHeal = -1073741824, seenJump = -1073741824;
    /** Short observation windows for evidence that is too sparse to tag immediately. */
    private int watchPanicUntil = -1073741824, watchRollAttackUntil = -1073741824,
            watchPunishUntil = -1073741824;
    /**
     * -1073741824 is -2^30 and marks "never". Unlike Integer.MIN_VALUE, subtracting it from a tick
     * below 2^30 cannot overflow. Every stamp check compares against it before using the value.
     */
    private int lastTheirAttackEnd = -1073741824, panicEvidence;
    private float learnedProtection, learnedRollResponse, learnedRollObservationAge, learnedRollAngle;
    /**
     * The start of our charge or swing whose early-roll read is already tallied,
     * the one currently watched, and whether they rolled early during it.
     */
    private int earlyObservedFor = -1073741824, earlyWindowFor = -1073741824;
    private boolean earlyRolled;
    /** The move we were last seen charging, and when that charge began. */
    private Move earlyChargeMove;
    private int earlyChargeAt = -1073741824;
    private float learnedRollAge = 0.75F;
    private float learnedPanicDelay = 0.05F;
    private double learnedRollRetreat;

    // --- Learning: their timing ---

    private int theirChargeStartedAt = -1073741824;
    private boolean wasTheirCharge;

    /** Smoothed length of their charges, in ticks. */
    private double theirChargeTicks = 5.0;

    /** Their most recent attack and when it started. */
    @Nullable private AttackProfile theirLastAttack;
    private int theirLastAttackAt = -1073741824;

    // --- Learning: their attacks ---

    private int readTheirAttack = -1073741824;
    private int theirAttackFromCharge = -1073741824;
    /** The last tick they were seen charging. */
    private int sawTheirChargeAt = -1073741824;

    private void learn(int now, Kit kit) {
        Opponent o = opp;
        Body body = self.body();
        // A stagger just ended: watch a few ticks for a panic roll out of it.
        if (o.staggerEndedAt != seenStaggerEnd && o.staggerEndedAt != -1073741824) {
            seenStaggerEnd = o.staggerEndedAt;
            // The earlier panic window lapsed but the expiry check below has not run yet this
            // call. Count the miss now, before the new window overwrites it.
            if (watchPanicUntil != -1073741824 && now > watchPanicUntil) {
                panicEvidence = Math.max(0, panicEvidence - 1);
                tags.observe(PlayerTags.Tag.PANIC_ROLLER, false);
            }
            // The window is 8 ticks, 0.4 s at 0.05 s per tick.
            watchPanicUntil = now + 8;
        }
        // The move of ours they may be reacting to; a charge released into its swing keeps the charge's start.
        Move observedMove = body.charging() ? body.chargingMove() : body.current();
        if (body.charging()) {
            earlyChargeMove = observedMove;
            earlyChargeAt = now - body.chargeAge(now);
        }
        // A released charge keeps the charge's start, so the charge and its swing count as one
        // attempt. Example: charge began at 100, maxCharge is 10, swing starts at 108; 108 - 100 =
        // 8 <= 13, so observedAt stays 100.
        int observedAt = body.charging() ? now - body.chargeAge(now) : body.currentAt();
        if (!body.charging() && observedMove == earlyChargeMove && observedAt - earlyChargeAt <= kit.maxCharge + 3) {
            observedAt = earlyChargeAt;
        }
        boolean watching = observedMove != null && (body.charging() || body.swinging());
        // Each new attempt opens a fresh early-roll window.
        if (watching && observedAt != earlyWindowFor) {
            earlyWindowFor = observedAt;
            earlyRolled = false;
        }
        // Once our swing reaches contact, the attempt is tallied exactly once. earlyRolled is true
        // only if the roll branch below already saw an early roll, and that branch also sets
        // earlyObservedFor, so this cannot double count.
        if (watching && !body.charging() && body.elapsed() >= observedMove.profile.contactStart
                && earlyObservedFor != observedAt) {
            tags.observe(PlayerTags.Tag.EARLY_ROLLER, earlyRolled);
            earlyObservedFor = observedAt;
        }
        if (o.rollStartedAt != seenRollStart && o.rollStartedAt != -1073741824) {
            seenRollStart = o.rollStartedAt;
            if (o.knownRollTiming()) {
                learnedProtection = o.rollProtectionAge();
                learnedRollResponse = o.elapsed + o.rollActionIn();
            }
            if (o.knownRollTiming()) {
                // Even blend. Example: 0.75 and a new 0.55 give 0.65.
                learnedRollAge = 0.5F * learnedRollAge + 0.5F * o.rollCatchAge();
            }
            Move ours = observedMove;
            boolean threatened = ours != null
                    && (body.charging() || body.swinging() && body.elapsed() < ours.profile.contactEnd);
            tags.observe(PlayerTags.Tag.ROLL_SPAMMER, !threatened);
            if (threatened) {
                // Seconds left until our blade would have made contact.
                float toContact = body.charging() ? body.chargeLeft(now) * 0.05F + ours.profile.contactStart
                        : ours.profile.contactStart - body.elapsed();
                // Rolling with more than 0.3 s still to go counts as early; under 0.08 s counts as
                // late.
                if (toContact > 0.3F && earlyObservedFor != observedAt) {
                    tags.observe(PlayerTags.Tag.EARLY_ROLLER, true);
                    earlyObservedFor = observedAt;
                    earlyRolled = true;
                    self.tally().count("roll.pattern.early_observed");
                }
                tags.observe(PlayerTags.Tag.LATE_ROLLER, toContact < 0.08F);
            }
            if (watchPanicUntil != -1073741824 && now <= watchPanicUntil) {
                // Example: a roll 4 ticks after the stagger ended gives 0.2 s.
                float delay = Math.max(0, now - o.staggerEndedAt) * 0.05F;
                // The first evidence replaces the 0.05 default instead of blending with it. After
                // that, each sample is averaged 50/50.
                learnedPanicDelay = panicEvidence == 0 ? delay : 0.5F * learnedPanicDelay + 0.5F * delay;
                learnedRollObservationAge = Math.min(0.1F, Math.max(0.0F, o.elapsed));
                // Capped at 3, so three lapsed windows bring the evidence back to zero.
                panicEvidence = Math.min(3, panicEvidence + 1);
                tags.observe(PlayerTags.Tag.PANIC_ROLLER, true);
                self.tally().count("roll.pattern.post_stagger_observed");
                watchPanicUntil = -1073741824;
            }
        }
        if (o.rollEndedAt != seenRollEnd && o.rollEndedAt != -1073741824) {
            seenRollEnd = o.rollEndedAt;
            learnedRollRetreat = Math.max(0.0, o.lastRollRangeChange);
            learnedRollAngle = o.rollAngle;
            // Bounds are exclusive; 50 and 130 themselves do not count as lateral.
            tags.observe(PlayerTags.Tag.LATERAL_ROLLER, o.rollAngle > 50.0F && o.rollAngle < 130.0F);
            watchRollAttackUntil = now + 10;
        }
        boolean charging = o.action == Opponent.Action.CHARGE;
        if (charging) {
            sawTheirChargeAt = now;
            if (!wasTheirCharge) {
                theirChargeStartedAt = now;
            }
        } else if (wasTheirCharge && theirChargeStartedAt != -1073741824) {
            // The charge length is folded in on the first tick they are no longer charging.
            // Example: 5.0 and a 10-tick charge give 6.5.
            theirChargeTicks = 0.7 * theirChargeTicks + 0.3 * (now - theirChargeStartedAt);
        }
        wasTheirCharge = charging;
        if (o.attackStartedAt != seenAttackStart && o.attackStartedAt != -1073741824) {
            seenAttackStart = o.attackStartedAt;
            AttackProfile expected = theirNextLight();
            boolean outOfCharge = Opponent.since(sawTheirChargeAt, now, 2);
            // The attack counts as read when it came out of a seen charge or matches the light we
            // predicted next.
            readTheirAttack = o.attack != null
                    && (outOfCharge || expected != null && expected.name.equals(o.attack.name)) ? o.attackStartedAt
                    : -1073741824;
            theirAttackFromCharge = o.attack != null && outOfCharge ? o.attackStartedAt : -1073741824;
            if (o.attack != null) {
                theirLastAttack = o.attack;
                theirLastAttackAt = o.attackStartedAt;
            }
            if (now <= watchRollAttackUntil) {
                tags.observe(PlayerTags.Tag.ROLL_ATTACKER, true);
                watchRollAttackUntil = -1073741824;
            }
            if (now <= watchPunishUntil) {
                tags.observe(PlayerTags.Tag.PUNISHER, true);
                watchPunishUntil = -1073741824;
            }
            boolean weSwing = body.current() != null && body.swinging();
            tags.observe(PlayerTags.Tag.TRADER, weSwing);
            boolean chained = Opponent.since(lastTheirAttackEnd, now, 8);
            tags.observe(PlayerTags.Tag.MASHER, chained);
            if (o.attack != null) {
                tags.observe(PlayerTags.Tag.PROBER, o.distance > o.attack.reach - 0.3);
                tags.observe(PlayerTags.Tag.LINEAR,
                        o.attack.sweep == AttackProfile.Sweep.THRUST || o.attack.sweep == AttackProfile.Sweep.VERTICAL);
            }
            tags.observe(PlayerTags.Tag.PRESSURER, o.distance < kit.longestReach);
        }
        // The end is kept only when its stamp equals this tick.
        if (o.attackEndedAt != -1073741824 && o.attackEndedAt == now) {
            lastTheirAttackEnd = now;
        }
        // Windows that ran out without the evidence count against the tag.
        if (watchPanicUntil != -1073741824 && now > watchPanicUntil) {
            panicEvidence = Math.max(0, panicEvidence - 1);
            tags.observe(PlayerTags.Tag.PANIC_ROLLER, false);
            watchPanicUntil = -1073741824;
        }
        if (watchRollAttackUntil != -1073741824 && now > watchRollAttackUntil) {
            tags.observe(PlayerTags.Tag.ROLL_ATTACKER, false);
            watchRollAttackUntil = -1073741824;
        }
        if (watchPunishUntil != -1073741824 && now > watchPunishUntil) {
            tags.observe(PlayerTags.Tag.PUNISHER, false);
            watchPunishUntil = -1073741824;
        }
        if (o.healStartedAt != seenHeal && o.healStartedAt != -1073741824) {
            seenHeal = o.healStartedAt;
            tags.observe(PlayerTags.Tag.HEALS_AT_RANGE, o.distance > 6.0);
        }
        if (o.jumpedAt != seenJump && o.jumpedAt != -1073741824) {
            seenJump = o.jumpedAt;
            tags.observe(PlayerTags.Tag.JUMPER, true);
        }
        // Slow habits are sampled once a second.
        if (now % 20 == 0) {
            // A negative stamina is skipped.
            if (o.stamina >= 0.0) {
                tags.observe(PlayerTags.Tag.BURNS_STAMINA, o.stamina < 0.3);
            }
            tags.observe(PlayerTags.Tag.TURTLE, o.guarding);
            double ourReach = kit.longestReach + 0.3;
            tags.observe(PlayerTags.Tag.RANGE_CAMPER, o.distance > ourReach + 2.0 && o.closing <= 0.02);
            tags.observe(PlayerTags.Tag.APPROACHER, o.sprinting && o.closing > 0.15);
            // JUMPER is only ever observed true on a jump, so this false sample every 100 ticks
            // lets the tag decay.
            if (now % 100 == 0) {
                tags.observe(PlayerTags.Tag.JUMPER, false);
            }
            tags.observe(PlayerTags.Tag.HIT_AND_RUN, Opponent.since(lastTheirAttackEnd, now, 20) && o.closing < -0.1);
        }
    }

    private boolean knows(PlayerTags.Tag tag) {
        // A tag only counts when this tier manages to read it.
        return tags.has(tag) && random.m_188500_() < tier().readChance();
    }

    // === Feasibility ===

    /** Spacing margin kept for grounded moves; airborne and crouching moves get none. */
    private static double rangeMargin(Move move) {
        return move.role.airborne() || move.role == Move.Role.CROUCH ? 0.0 : 0.5;
    }

    /** This heavy is only allowed from 3.5 blocks or further. */
    private static boolean minimumRangeAllows(Move move, double distance) {
        String id = String.valueOf(move.animation.registryName());
        // The heavy named here is refused under 3.5 blocks; every other move passes.
        return !id.endsWith("/bk_assembly/great_katana/onehanded/heavy_1_uncharged")
            || distance >= 3.5;
    }

    /** Contact reach plus 0.3 blocks of slack, less the spacing margin, against the given distance. */
    private boolean reaches(Move move, double distance, float horiz) {
        return minimumRangeAllows(move, distance)
            && move.profile.contactReach() + 0.3 - rangeMargin(move) >= distance;
    }

    /**
     * Can {@code move}, started now, land on the foe as it will be at contact?
     */
    private boolean lands(Move move, float seen, double horiz) {
        if (opp.action == Opponent.Action.ROLL && opp.knownRollTiming()) {
            float speed = ((AttackAnimation) move.animation.get())
                .getPlaySpeed(self.body().patch(), (DynamicAnimation) move.animation.get());
            // A non-finite or non-positive speed would make the contact time meaningless, so the
            // move is refused.
            if (!Float.isFinite(speed) || speed <= 0.0F) return false;
            // Time already past the peak is kept as is; the rest of the peak is scaled by play
            // speed. Example: peak 0.4, seen 0.4, speed 2 gives 0.2 s.
            float contactAge = Math.max(0.0F, seen - move.profile.peak) + move.profile.peak / speed;
            Vec3 contact = opp.positionAt(contactAge);
            return minimumRangeAllows(move, contact.m_82554_(self.m_20182_()) - horiz)
                && contactAge >= opp.rollVulnerableIn() - 0.001F
                && canAimAt(contact)
                && move.profile.contactReach() + 0.3 - rangeMargin(move) >= contact.m_82554_(self.m_20182_()) - horiz;
        }

        double advance = opp.action == Opponent.Action.ATTACK && opp.attack != null
            ? opp.attack.forwardTravel(opp.elapsed, seen)
            : opp.closing * 20.0 * Math.min(0.2F, seen);
        // Airborne moves ignore how far the foe can walk away.
        double atContact = move.role.airborne()
            ? Math.max(0.0, opp.distance - advance - horiz)
            : distanceAtContact(seen, horiz);
        return minimumRangeAllows(move, atContact)
            && move.profile.contactReach() + 0.3 - rangeMargin(move) >= atContact;
    }

    private boolean lands(Move move) {
        return lands(move, move.profile.peak, 0.0);
    }

    /**
     * Where they will be when our swing connects, counting how far they can
     * walk away once they are free to move.
     */
    private double distanceAtContact(float seen, double horiz) {
        if (opp.action == Opponent.Action.ATTACK && opp.attack != null) {
            // Their own attack carries them; use their predicted position.
            return Math.max(0.0, opp.positionAt(seen).m_82554_(self.m_20182_()) + escape(seen) - horiz);
        }
        // Drift is limited to at most 0.1 s and never goes negative.
        double drift = opp.closing * 20.0 * Math.min(Math.max(0.0F, seen), 0.1F);
        return Math.max(0.0, opp.distance - drift + escape(seen) - horiz);
    }

    /** How far the foe can walk back within {@code seen} seconds once their current action frees them. */
    private double escape(float seen) {
        float busy = switch (opp.action) {
            case ATTACK -> opp.attack == null ? 0 : Math.max(0F, opp.attack.moveFree - opp.elapsed);
            case ROLL -> opp.rollMovementLeft();
            case STAGGER -> opp.movementLockLeft;
            // A charging foe is taken as rooted until it strikes.
            case CHARGE -> Float.POSITIVE_INFINITY;
            default -> opp.movementLockLeft;
        };
        // At least 0.1 s is assumed before they react, even when they are already free.
        float usable = seen - Math.max(0.1F, busy);
        return usable <= 0 ? 0 : walkBackPace() * usable;
    }

    /**
     * Their walking pace in blocks per second, with the sprint bonus taken out
     * of the speed attribute and slowed by item use, guarding and sneaking.
     */
    private double walkBackPace() {
        LivingEntity them = opp.entity;
        double base = them.m_21051_(Attributes.f_22279_) == null ? 0.1 : them.m_21133_(Attributes.f_22279_);
        // Dividing by 1.3 takes the sprint bonus out of the attribute.
        if (them.m_20142_()) base /= 1.3;
        // A base of 0.1 maps to 4.3 blocks per second. Example: 0.13 with the bonus gives 0.1, so
        // 4.3.
        double speed = 4.3F * base / 0.1;
        if (them.m_6117_()) speed *= 0.2;
        else if (opp.guarding) speed *= PoiseRules.guardMoveSpeed();
        // This factor stacks on the 0.2 or guard factor above.
        if (them.m_6047_()) speed *= 0.3;
        return speed;
    }

    /** Reach of our next light, or our fastest move, less what they can walk back before it peaks. */
    private double effectiveReach(Body body, Kit kit, int now) {
        Move move = body.nextLight(now, false, false);
        if (move == null) move = kit.fastest;
        return move.profile.contactReach() + 0.3 - rangeMargin(move) - escape(move.profile.peak);
    }

    /** Our hit with {@code move} as a fraction of their max health. */
    private float ourDamage(Move move) {
        double attack = self.m_21133_(Attributes.f_22281_);
        // Flooring at 1 avoids dividing by zero health; 395 does the same.
        float max = Math.max(1.0F, opp.entity.m_21233_());
        return (float) (attack * move.damage / max);
    }

    // === Armour ===

    private boolean theirArmourAt(float seen) {
        Kit kit = theirKit();
        AttackProfile threat = threat();
        if (threat == null || kit == null) return false;
        // The first move whose profile matches decides the answer. Otherwise the platform's
        // hyper-armour window is used, converted from ticks at 0.05 s.
        for (Move move : kit.all) if (move.profile == threat) return move.armouredAt(seen);
        PoiseBridge.Window platform = PoiseBridge.windowFor(opp.entity.m_21205_(), opp.entity.m_21206_().m_41619_());
        if (!platform.hyperArmor()) return false;
        float start = threat.transition + platform.delay() * 0.05F;
        return seen >= start && seen <= start + platform.duration() * 0.05F;
    }

    private float theirHitDamage() {
        Kit their = theirKit();
        AttackProfile c = threat();
        if (their != null && c != null) {
            for (Move m : their.all) if (m.profile == c) return theirDamage() * m.damage;
        }
        return theirDamage();
    }

    private double theirReach() {
        Kit their = theirKit();
        // With no kit, 3.5 blocks is assumed.
        return their == null ? 3.5 : their.longestReach + 0.3;
    }

    private float theirFastestContact() {
        Kit their = theirKit();
        return their == null ? 0.35F : their.fastest.profile.contactStart;
    }

    /** Their kit, or null when they have no patch or it cannot be built. */
    @Nullable
    private Kit theirKit() {
        if (opp.patch == null) return null;
        try {
            return Kit.of(opp.patch);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Their attack damage as a fraction of our max health. */
    private float theirDamage() {
        LivingEntity them = opp.entity;
        double base = them.m_21051_(Attributes.f_22281_) != null
            ? them.m_21133_(Attributes.f_22281_) : 4.0;
        return (float) (base / Math.max(1, self.m_21233_()));
    }

    private void say(Phase phase, String intent) {
        // Every call is tallied, even a repeated intent; only a changed intent is logged.
        self.tally().said(phase, intent);
        this.phase = phase;
        if (!intent.equals(this.intent)) {
            this.intent = intent;
            // Always tallied; printed only when decision logging is on.
            if (forceLog || InvaderConfig.LOG_DECISIONS.get()) {
                BksInvaders.LOGGER.info("[duel {} {}] {} - {} | tags: {}",
                    self.m_19879_(), mind().label(), phase, intent, tags.summary());
            }
        }
    }

}
