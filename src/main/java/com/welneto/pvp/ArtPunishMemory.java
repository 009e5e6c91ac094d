package com.welneto.pvp;

import java.util.HashMap;
import java.util.Map;

/** A small state machine for the ways an invader's committed art can fail. The caller supplies the
 *  tick only. A punished art that reached contact without landing is blocked for 1200 ticks; an
 *  interrupted one for 600 ticks. */
final class ArtPunishMemory {
    private final Map<String, Integer> blockedUntil = new HashMap<>();
    private final Map<String, Integer> failures = new HashMap<>();
    /**
     * Starts at MIN_VALUE so that no outcome counts until observe has recorded an active tick.
     */
    private String committed = ""; private boolean landed, contact; private int observedAt = Integer.MIN_VALUE;

    void begin(String art) { committed = art; contact = landed = false; observedAt = Integer.MIN_VALUE; }
    void observe(int now, boolean active, boolean reachedContact) {
        if (!committed.isEmpty() && active) { observedAt = now; contact |= reachedContact; }
    }
    /**
     * The long cast keeps now minus MIN_VALUE from overflowing. An outcome counts within 2 ticks
     * of the last active tick: if observed at 100, tick 102 counts and 103 does not.
     */
    void landed(int now) { if ((long) now - observedAt <= 2) landed = true; }
    boolean punished(int now) { if (!committed.isEmpty() && !landed && contact && (long) now - observedAt <= 2) {
        // The max keeps a later block that is already running.
        blockedUntil.merge(committed, now + 1200, Math::max); failures.merge(committed, 1, Integer::sum);
        committed = ""; return true; }
        return false; }
    /** Ends a commitment that was cut off without landing, whether or not it reached contact; the art
     *  gets the shorter block and counts as a failure. */
    boolean interrupted(int now) { if (!committed.isEmpty() && !landed && (long) now - observedAt <= 2) {
        blockedUntil.merge(committed, now + 600, Math::max); failures.merge(committed, 1, Integer::sum);
        committed = ""; return true; }
        return false; }
    /** Halves with each recorded failure of the art, down to 0.125. */
    double willingness(String art) { return Math.max(0.125, Math.pow(0.5,
            Math.min(3, failures.getOrDefault(art, 0)))); }
    /**
     * Expired blocks are pruned on every query.
     */
    boolean blocked(String art, int now) { blockedUntil.entrySet().removeIf(e -> e.getValue() <= now);
        return now < blockedUntil.getOrDefault(art, Integer.MIN_VALUE); }
}
