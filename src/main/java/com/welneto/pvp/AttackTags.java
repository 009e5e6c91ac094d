/*
 * Classifies one attack by whether a defender can jump over it and when. describe calls
 * prepareJumpSweep on the profile, reads first-contact time and play speed, and builds tags from
 * the profile's flags and from how soon contact comes. It then calls window for three distances on
 * each of three sides. window first asks whether a defender standing still is hit at all. It then
 * applies vetoes for reviewed-unsafe and airborne attacks, and scans jump press times in
 * margin-sized steps. reactiveLead is the final test of whether a press made after a fixed
 * reaction delay still leaves the ground in time.
 */
package com.welneto.pvp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.util.Mth;

import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * The behavioural meaning of one attack. The policy has no creature- or
 * weapon-specific branches: it only combines native timing, every
 * authored contact box, and broad classifications.
 */
public final class AttackTags {
    /** Minimum temporal distance around a prediction so tick rounding cannot cut through the arc. */
    public static final float TIMING_MARGIN = 0.05F;

    /** Jump response latency, seconds. */
    private static final double PACK_JUMP_LATENCY_SECONDS = 0.15;

    private AttackTags() {
    }

    /** A validated correspondence between distance/direction and a jump call. */
    public record JumpWindow(double distance, String direction, boolean threatened, boolean geometricallyClear,
            boolean reactive, float earliestPress, float latestPress, String tag) {
    }

    public record Description(String animation, String role, List<String> tags, float firstContact,
            float contactDuration, float reach, List<JumpWindow> jumps) {
    }

    /**
     * Whether, after the given press delay, there is still enough time to
     * leave the ground before contact. Missing timing or native geometry
     * always vetoes.
     */
    public static boolean reactiveLead(AttackProfile p, float elapsed, float speed, float pressDelay) {
        if (!Float.isFinite(speed) || speed <= 0 || !Float.isFinite(elapsed) || !p.hasSweep()) {
            return false;
        }
        // contactStart and elapsed are on the animation clock, so dividing by speed gives real
        // seconds. The press delay is then spent from that time. Example: contactStart 0.6,
        // elapsed 0.2, speed 1 and pressDelay 0.2 leave 0.2 s.
        float remaining = (p.contactStart - elapsed) / speed - Math.max(0, pressDelay);
        return remaining >= InvaderJump.secondsToHeight(PACK_JUMP_LATENCY_SECONDS) + TIMING_MARGIN;
    }

    /** @param side 0 front, negative enemy-left, positive enemy-right */
    public static JumpWindow window(AttackProfile p, float first, float speed, double distance, int side) {
        String direction = side < 0 ? "left" : side > 0 ? "right" : "front";
        if (!p.hasNativeJumpSweep() || !Float.isFinite(first) || !Float.isFinite(speed) || speed <= 0) {
            return new JumpWindow(distance, direction, false, false, false, -1, -1, "jump_unverified");
        }
        // Moves the origin for press times onto the animation clock at the observed attack start.
        // Example: contactStart 0.5, first 0.4 and speed 1 give start 0.1.
        float start = p.contactStart - first * speed;
        // A defender standing at this distance, with no sideways shift and no height, is the
        // baseline. If that already clears the path, no jump is needed.
        boolean threatened = !p.clearsNativePath(start, i -> distance, i -> 0.0,
                i -> 0.0, TIMING_MARGIN);
        if (!threatened) {
            return new JumpWindow(distance, direction, false, false, false, -1, -1,
                    "outside_sampled_blade_path");
        }
        // Jumps reviewed as unsafe for this animation and side are never recommended.
        if (JumpSafetyReview.unsafe(p.jumpAnimationId(), side)) {
            return new JumpWindow(distance, direction, true, false, false, -1, -1,
                    "native_failure_avoid_reactive_jump");
        }
        if (p.airAttack()) {
            return new JumpWindow(distance, direction, true, false, false, -1, -1,
                    "airborne_requires_live_path");
        }

        // Press time is measured from the observed attack start. Presses
        // before and after first contact are explored; a press counts only
        // if it and its neighbours one margin away all clear the native path.
        float earliest = Float.POSITIVE_INFINITY;
        float latest = -Float.MAX_VALUE;
        // Presses run from -12 steps (-0.6 s) up to first contact, capped at 80 steps (4 s).
        // Example: first 0.35 gives steps up to 7, so the last press is at 0.35 s.
        int lastPressTick = Math.min(80, (int) Math.ceil(first * 20));
        for (int i = -12; i <= lastPressTick; i++) {
            float press = i * TIMING_MARGIN;
            // Requiring both neighbours to clear too means a press that is off by one margin still
            // clears. A single lucky sample is not enough.
            if (clear(p, start, speed, distance, side, press - TIMING_MARGIN)
                    && clear(p, start, speed, distance, side, press) && clear(p, start, speed, distance, side,
                    press + TIMING_MARGIN)) {
                earliest = Math.min(earliest, press);
                latest = Math.max(latest, press);
            }
        }
        // earliest stays infinite only when no press passed all three samples.
        boolean geometric = Float.isFinite(earliest);
        float requiredPressDelay = 0.20F;
        // With elapsed = start, reactiveLead computes first - 0.20 s remaining. Example: first 0.5
        // leaves 0.3 s, which must cover jump latency plus the margin. The latest clear press must
        // also come no earlier than the 0.20 s delay.
        boolean reactive = geometric && latest >= requiredPressDelay
                && reactiveLead(p, start, speed, requiredPressDelay);
        return new JumpWindow(distance, direction, true, geometric, reactive,
                geometric ? earliest : -1, geometric ? latest : -1,
                reactive ? (side == 0 ? "front_jumpable" : "side_jumpable_" + direction)
                        : geometric ? "prediction_only_avoid_reactive_jump" : "avoid_jump_path");
    }

    private static boolean clear(AttackProfile p, float start, float speed, double distance, int side, float press) {
        // Press time in seconds is mapped onto the animation clock so it can be compared with the
        // sampled times i.
        float pressAt = start + press * speed;
        // For each sampled animation time, (i - pressAt) / speed is the seconds since the press.
        // That value drives both the sideways shift of up to half a block toward side and the feet
        // height from InvaderJump.
        return p.clearsNativePath(start, i -> distance, i -> side * 0.5
                * Mth.m_14008_(((i - pressAt) / speed + 0.15) / 0.4, 0.0, 1.0),
                i -> InvaderJump.feetHeight((i - pressAt) / speed), TIMING_MARGIN);
    }

    /** Exhaustive analysis for a resolved move. */
    public static Description describe(Move move, LivingEntityPatch<?> patch) {
        AttackProfile p = move.profile;
        // The jump sweep is prepared here, before any window call reads hasNativeJumpSweep or the
        // native path.
        p.prepareJumpSweep((AttackAnimation) move.animation.get(), patch);
        float first = AttackTiming.firstContact((AttackAnimation) move.animation.get(), patch);
        float speed = ((AttackAnimation) move.animation.get())
                .getPlaySpeed(patch, (DynamicAnimation) move.animation.get());
        List<String> tags = new ArrayList<>();

        tags.add(p.sweep.name().toLowerCase(Locale.ROOT));
        tags.add(move.role.name().toLowerCase(Locale.ROOT));
        for (int side : new int[] {0, -1, 1}) {
            if (JumpSafetyReview.unsafe(p.jumpAnimationId(), side)) {
                tags.add("native_failure_avoid_" + (side == 0 ? "front" : side < 0 ? "left" : "right")
                        + "_jump");
            }
        }
        if (p.multiPhase) {
            tags.add("multi_contact");
        }
        if (p.longStagger) {
            tags.add("long_stagger");
        }
        if (p.rising) {
            tags.add("rising_blade");
        }
        if (p.airAttack()) {
            tags.add("airborne_attack");
        }
        if (!Float.isFinite(first)) {
            tags.add("timing_unverified");
        } else {
            // Thresholds are in seconds of first contact. Example: 0.3 falls in fast_contact, and
            // 0.6 falls in slow_contact.
            tags.add(first <= 0.20F ? "very_fast_contact"
                    : first <= 0.35F ? "fast_contact"
                    : first <= 0.55F ? "medium_contact" : "slow_contact");
        }

        List<JumpWindow> windows = new ArrayList<>();
        // Builds nine windows: each distance crossed with front, left and right.
        for (double distance : new double[] {1.5, 2.5, 3.5}) {
            for (int side : new int[] {0, -1, 1}) {
                windows.add(window(p, first, speed, distance, side));
            }
        }
        // A single reactive window anywhere is enough to mark the attack as a conditional jump
        // candidate.
        if (windows.stream().anyMatch(JumpWindow::reactive)) {
            tags.add("conditional_jump_candidate");
        } else {
            tags.add("avoid_reactive_jump");
        }
        if (windows.stream().anyMatch(w -> w.geometricallyClear() && !w.reactive())) {
            tags.add("prediction_only_jump_window");
        }
        if (p.hasNativeJumpSweep()) {
            tags.add("all_native_contact_boxes_checked");
        } else {
            tags.add("geometry_unverified");
        }

        // An unknown first contact is reported as -1. Contact duration is measured on the
        // profile's animation clock.
        return new Description(move.animation.registryName().toString(), move.role.name(),
                List.copyOf(tags), Float.isFinite(first) ? first : -1, p.contactEnd - p.contactStart,
                p.contactReach(), List.copyOf(windows));
    }
}
