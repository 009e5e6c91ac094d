package com.welneto.pvp;

/** Pure timing rules for when a defensive action against an incoming attack is open, and how the
 *  reaction to such a window is labelled. */
final class DefenceOpportunity {
    private static final float TOO_FAR = 0.45f;

    private DefenceOpportunity() {}

    /**
     * All three flags must hold and age must reach reaction. lead must lie between about 0.15 and
     * TOO_FAR, both inclusive, and remaining must be at most 0.6.
     */
    static boolean open(float lead, float remaining, int age, int reaction,
                        boolean rollReady, boolean uncommitted, boolean threatened) {
        return rollReady && uncommitted && threatened
                && age >= reaction
                && lead >= 0.1499f
                && lead <= TOO_FAR && remaining <= 0.6f;
    }

    static String response(int consecutiveTicks, boolean avoidanceAttempt, boolean counterAttempt) {
        // Under two consecutive ticks is no window, whatever was attempted. Avoidance outranks a
        // counter.
        if (consecutiveTicks < 2) return "no_clear_window";
        if (avoidanceAttempt) return "attempted_avoidance";
        return counterAttempt ? "chose_counter" : "ignored";
    }
}
