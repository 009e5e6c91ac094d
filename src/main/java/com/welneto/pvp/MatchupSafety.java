package com.welneto.pvp;

import javax.annotation.Nullable;

import yesman.epicfight.api.animation.property.AnimationProperty;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** Timing math for dodges and punishes between two kits. */
final class MatchupSafety {

    private MatchupSafety() {
    }

    /** Three-state result, so UNKNOWN stays distinct from either answer. */
    enum Risk {
        UNKNOWN,
        CAN_PUNISH,
        TOO_LATE
    }

    /** The reply after a roll: the crouch attack, else the first light. */
    @Nullable
    static Move postRoll(Kit kit) {
        // A null kit gives null.
        return kit == null ? null : kit.crouch != null ? kit.crouch : kit.light(0);
    }

    /** Only a crouch attack or the first light counts as a reply. */
    static boolean replyAllowed(Move move) {
        // Heavy and airborne roles are refused even when they are crouch or first-light moves.
        return move != null
                && !move.role.heavy()
                && !move.role.airborne()
                && (move.role == Move.Role.CROUCH
                || (move.role == Move.Role.LIGHT && move.index == 0));
    }

    /**
     * Seconds from the attack's contact end to its first chain opening, scaled by
     * play speed. NaN when either argument is null, the clip has a speed or
     * elapsed-time modifier, the speed is not positive, or no opening is found.
     */
    static float dodgeAfterContact(Move attack, LivingEntityPatch<?> patch) {
        if (attack == null || patch == null) {
            return Float.NaN;
        }
        AttackAnimation clip = attack.animation.get();
        // Either modifier makes a single fixed play speed meaningless, so the result is NaN.
        if (clip.getProperty(AnimationProperty.StaticAnimationProperty.PLAY_SPEED_MODIFIER).isPresent()
                || clip.getProperty(AnimationProperty.StaticAnimationProperty.ELAPSED_TIME_MODIFIER).isPresent()) {
            return Float.NaN;
        }
        float speed = clip.getPlaySpeed(patch, clip);
        if (!Float.isFinite(speed) || speed <= 0) {
            return Float.NaN;
        }
        // The contact end is measured from the clip start by dropping the transition.
        float end = attack.profile.contactEnd - attack.profile.transition;
        int first = AttackTiming.ticks(end);
        int last = AttackTiming.ticks(clip.getTotalTime());
        int t;
        try {
            // The first tick from contact end on at which the chain is open, sampled just past the tick.
            t = first;
            while (true) {
                if (t > last) {
                    return Float.NaN;
                }
                if (Boolean.TRUE.equals(clip.getState(
                        EfCompat.CHAIN_OPEN, patch, Math.nextUp(t / 20F)))) {
                    break;
                }
                t++;
            }
        } catch (RuntimeException | LinkageError unknown) {
            return Float.NaN;
        }
        // The result adds a 0.15 s margin. For example, an end of 0.4 s and an opening at tick 12
        // give 0.6 + 0.15 - 0.4 = 0.35 s, or 0.25 s at speed 1.4.
        return (t / 20F + 0.15F - end) / speed;
    }

    /**
     * Whether the defender's reply after a perfect dodge lands before the
     * attacker's chain opens again; UNKNOWN when the reply, roll profile or
     * timings cannot be read.
     */
    static Risk afterPerfectDodge(Move attack, LivingEntityPatch<?> attacker,
                                  Kit replyKit, LivingEntityPatch<?> defender) {
        Move reply = postRoll(replyKit);
        if (!replyAllowed(reply) || defender == null) {
            return Risk.UNKNOWN;
        }
        RollWindows roll = MobilityBridge.expectedProfile(defender);
        if (roll == null) {
            return Risk.UNKNOWN;
        }
        float startup = AttackTiming.firstContact(reply.animation.get(), defender);
        float deadline = dodgeAfterContact(attack, attacker);
        if (!Float.isFinite(startup) || !Float.isFinite(deadline)) {
            return Risk.UNKNOWN;
        }
        // Times are compared as rounded microseconds, so float noise below that cannot flip the
        // result.
        long arrival = Math.round((roll.attack() - roll.protectedUntil() + startup) * 1E06);
        // The off-hand opener, from the roll's secondary attack, may arrive sooner.
        Move left = Kit.left(defender, 0);
        if (replyAllowed(left)) {
            float leftStartup = AttackTiming.firstContact(left.animation.get(), defender);
            if (Float.isFinite(leftStartup)) {
                arrival = Math.min(arrival, Math.round(
                        (roll.secondaryAttack() - roll.protectedUntil() + leftStartup) * 1E06));
            }
        }
        long free = Math.round(deadline * 1E06);
        // An arrival exactly at the deadline counts as too late.
        return arrival < free ? Risk.CAN_PUNISH : Risk.TOO_LATE;
    }

    /**
     * Whether the defender's first light, or his off-hand opener, plus the
     * approach over the given distance lands before the attacker's chain opens.
     * True when the kit, defender or timings are unknown.
     */
    static boolean whiffCounter(
            Move attack,
            LivingEntityPatch<?> attacker,
            Kit replies,
            LivingEntityPatch<?> defender,
            double distance
    ) {
        if (replies == null || defender == null) {
            return true;
        }
        Move opener = replies.light(0);
        Move left = Kit.left(defender, 0);
        // The off-hand opener is tried only when one exists. Unlike afterPerfectDodge, it is not
        // filtered by replyAllowed.
        return whiffCounterFor(attack, attacker, opener, defender, distance)
                || (left != null && whiffCounterFor(attack, attacker, left, defender, distance));
    }

    private static boolean whiffCounterFor(
            Move attack, LivingEntityPatch<?> attacker, Move opener,
            LivingEntityPatch<?> defender, double distance
    ) {
        float contact = AttackTiming.firstContact(opener.animation.get(), defender);
        float deadline = dodgeAfterContact(attack, attacker);
        if (!Float.isFinite(contact) || !Float.isFinite(deadline)) {
            return true;
        }
        // The distance loses the attacker's catch advance, the opener's reach and 0.3, is floored
        // at 0, then is divided by 4.3 into the seconds added to contact. For example, 5 - 1 - 2.4
        // - 0.3 = 1.3, which gives about 0.30 s.
        double approach = Math.max(0.0,
                distance - attack.profile.catchAdvance()
                        - opener.profile.contactReach()
                        - 0.3) / 4.3;
        // Landing exactly at the deadline counts as no counter.
        return Math.round((contact + approach) * 1E06)
                < Math.round(deadline * 1E06);
    }
}
