package com.welneto.pvp;

/** Pure safety predicates for weapon-art trades. Any non-finite or out-of-range input makes a
 *  predicate answer unsafe. */
final class ArtTradeSafety {
    private ArtTradeSafety() {}

    /** True when contact, with a 0.05 second margin, comes before the opponent is free to act again.
     *  @param contactIn seconds until contact; must be positive. @param chain, skillFree, moveFree
     *  times at which the opponent becomes free; the earliest counts. @param elapsed seconds already
     *  spent of those times. @param theirSpeed positive playback speed of the opponent. */
    static boolean contactBeforeFreedom(double contactIn, double chain, double skillFree, double moveFree,
            double elapsed, double theirSpeed) {
        if (!Double.isFinite(contactIn) || contactIn <= 0 || !Double.isFinite(chain)
                || !Double.isFinite(skillFree) || !Double.isFinite(moveFree)
                || !Double.isFinite(elapsed) || elapsed < 0 || !Double.isFinite(theirSpeed)
                || theirSpeed <= 0) return false;
        // The earliest of the opponent's free times, minus what has elapsed, divided by their
        // speed. With chain 0.9, skill 0.6, move 1.2, elapsed 0.2 and speed 1, freeAt is 0.4, so
        // contact at 0.3 passes and at 0.36 fails.
        double freeAt = Math.min(chain, Math.min(skillFree, moveFree)) - elapsed;
        return contactIn + 0.05 < freeAt / theirSpeed - 1.0e-6;
    }

    /** Ticks before the stomp follow-up: the incoming contact time in ticks plus two, clamped to
     *  7..24, or 7 when the contact time is unknown. */
    static int stompFollowTicks(float incomingContact) {
        // For example, 0.3 s gives 6+2=8 ticks, 0.05 s gives 3 and is raised to 7, and 2 s gives
        // 42 and is capped at 24.
        return Float.isFinite(incomingContact)
                ? Math.max(7, Math.min(24, Math.round(incomingContact * 20f) + 2))
                : 7;
    }

    /** Seconds until the stomp follow-up makes contact: the follow delay plus the uppercut's own
     *  contact time, or infinity when either is invalid. */
    static double stompContactIn(int followTicks, double uppercutContact) {
        // For example, 8 ticks and a 0.25 s uppercut give 0.4+0.25=0.65 s. Fewer than 7 ticks
        // cannot come from stompFollowTicks.
        return followTicks >= 7 && Double.isFinite(uppercutContact) && uppercutContact > 0
                ? followTicks * 0.05 + uppercutContact
                : Double.POSITIVE_INFINITY;
    }

    /** Whether the stage's poise absorbs every incoming hit. Arrival times must be sorted; each is
     *  scaled by speed onto the stage clock and checked over a 0.05 second window, and hits that fall
     *  wholly under armor cost half their poise. */
    static boolean withstands(ArtPolicy.Stage stage, double basePoise, double hitPoise,
            float[] incoming, double transition, double duration) {
        return withstands(stage, basePoise, hitPoise, incoming, transition, duration, 1);
    }

    static boolean withstands(ArtPolicy.Stage stage, double basePoise, double hitPoise,
            float[] incoming, double transition, double duration, double speed) {
        if (!Double.isFinite(basePoise) || !Double.isFinite(hitPoise) || basePoise < 0
                || hitPoise < 0 || incoming == null || !Double.isFinite(transition) || transition < 0
                || !Double.isFinite(duration) || duration < 0 || !Double.isFinite(speed) || speed <= 0) return false;
        // A previous value of -1 lets the first arrival be anything from 0 up.
        double spent = 0, previous = -1;
        for (float arrival : incoming) {
            if (!Float.isFinite(arrival) || arrival < 0 || arrival < previous) return false;
            previous = arrival;
            // The hit's 0.1 s span is scaled by speed and shifted by the transition onto the stage
            // clock.
            double from = (arrival - 0.05) * speed - transition;
            double to = (arrival + 0.05) * speed - transition;
            // A span that reaches into the transition or past the stage end gets base poise only
            // and no armor.
            boolean active = stage != null && from >= -1e-6 && to < duration - 1e-6;
            double bonus = active ? Math.min(stage.poiseAt(from), stage.poiseAt(to)) : 0;
            boolean armor = active && stage.armorAt(from) && stage.armorAt(to);
            // A window that ends inside the span would stop applying mid-hit, so its end is
            // checked too and the weakest point is kept.
            if (active) for (ArtPolicy.Window window : stage.windows()) {
                if (window.end() >= from && window.end() <= to) {
                    bonus = Math.min(bonus, stage.poiseAt(window.end()));
                    armor &= stage.armorAt(window.end());
                }
            }
            // Spent poise accumulates over all hits in order.
            spent += hitPoise * (armor ? 0.5 : 1.0);
            if (spent > basePoise + bonus) return false;
        }
        return true;
    }
}
