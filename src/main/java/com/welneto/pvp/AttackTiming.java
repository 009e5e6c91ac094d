package com.welneto.pvp;

import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.property.AnimationProperty;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.api.animation.types.LinkAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** Converts native animation frames to the elapsed seconds used by runtime prediction. */
final class AttackTiming {
    private AttackTiming() {
    }

    /** Peak of the first real catch: the time avoidance is sized against. */
    static float contact(AttackAnimation clip, LivingEntityPatch<?> patch) {
        return contact(clip, patch, true);
    }

    /** Earliest catch start, seconds. */
    static float firstContact(AttackAnimation clip, LivingEntityPatch<?> patch) {
        return contact(clip, patch, false);
    }

    private static float contact(AttackAnimation clip, LivingEntityPatch<?> patch, boolean peak) {
        // Positive infinity means "timing unknown"; callers test for finiteness.
        if (clip == null || patch == null || clip.phases.length == 0) {
            return Float.POSITIVE_INFINITY;
        }
        // Only steady play is accepted. Runtime-dependent timing properties
        // and dynamic speed are not predicted.
        if (clip.getProperty(AnimationProperty.StaticAnimationProperty.PLAY_SPEED_MODIFIER).isPresent()
                || clip.getProperty(AnimationProperty.StaticAnimationProperty.ELAPSED_TIME_MODIFIER).isPresent()) {
            return Float.POSITIVE_INFINITY;
        }
        float speed = clip.getPlaySpeed(patch, clip);
        if (!Float.isFinite(speed) || speed <= 0) {
            return Float.POSITIVE_INFINITY;
        }
        AttackProfile profile = AttackProfile.of(clip, patch);
        float contact = peak ? profile.catchPeak() : profile.contactStart;
        // Assembled-weapon attacks: the blend time, rounded up to whole ticks,
        // is taken off the contact time, but no more than the first phase's
        // pre-delay leaves room for.
        if (clip.getClass().getName().equals("com.er.gameasset.AssembledWeapons$AssemblyAttack")) {
            float blend = clip.getTransitionTime();
            // Extra time from rounding the blend up to whole ticks. Example: blend 0.12 s gives 3
            // ticks, or 0.15 s, so rounding is 0.03.
            float rounding = Math.max(0, ticks(blend) * 0.05F - blend);
            // The deduction never goes below zero and leaves one margin plus the rounding inside
            // the first pre-delay.
            float limit = Math.max(0, clip.phases[0].preDelay - AttackTags.TIMING_MARGIN - rounding);
            contact -= Math.min(blend, limit);
        }
        // Whole ticks, one tick early, never negative. Example: contact 0.5 at speed 1 gives 10
        // ticks, minus 1, so 0.45 s.
        return Float.isFinite(contact) ? Math.max(0, ticks(contact / speed) - 1) / 20.0F
                : Float.POSITIVE_INFINITY;
    }

    /** Elapsed seconds on the authored attack clock, also while a transition plays. */
    static float elapsed(AnimationPlayer player, StaticAnimation real) {
        DynamicAnimation playing = player.getAnimation().get();
        if (playing instanceof LinkAnimation link) {
            // During a link, link time is mapped onto the real clip's clock, so both branches
            // agree once the link ends.
            return real.getTransitionTime() + link.getNextStartTime() - link.getTotalTime()
                    + player.getElapsedTime();
        }
        return real.getTransitionTime() + player.getElapsedTime();
    }

    static int ticks(float seconds) {
        // The small offset keeps an exact tick multiple that float error pushed just above it from
        // rounding up a whole extra tick.
        return (int) Math.ceil(seconds * 20 - 0.0001F);
    }
}
