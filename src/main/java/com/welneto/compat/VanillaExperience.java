/*
 * Converts between a level plus progress fraction and a total point count, using quadratic running
 * totals and linear per-level costs, with the higher levels clamped at 100,000 so the long
 * arithmetic stays bounded.
 */
package com.welneto.compat;

/** Exact vanilla XP arithmetic used only when Leveling is not installed. */
public final class VanillaExperience {
    private VanillaExperience() {}

    public static long totalAtLevel(int level) {
        long l = Math.max(0, level);
        if (l <= 16) return l * l + 6 * l;
        if (l <= 31) return (5 * l * l - 81 * l + 720) / 2;
        l = Math.min(l, 100_000);
        return (9 * l * l - 325 * l + 4_440) / 2;
    }

    public static int needed(int level) {
        return level >= 30 ? 112 + (Math.min(100_000, level) - 30) * 9
             : level >= 15 ? 37 + (level - 15) * 5 : 7 + Math.max(0, level) * 2;
    }

    /**
     * Clamps progress to the range 0 to 1 and the result to Integer.MAX_VALUE; for example, level
     * 2 with progress 0.5 gives 16 + round(5.5), which is 22.
     */
    public static int balance(int level, float progress) {
        long points = totalAtLevel(level) + Math.round(Math.max(0f, Math.min(1f, progress)) * needed(level));
        return (int) Math.min(Integer.MAX_VALUE, points);
    }

    /**
     * Binary search for the highest level whose running total does not exceed the points; mid
     * rounds up so that low = mid always narrows the range, and 27 points returns level 3.
     */
    public static int levelFor(int points) {
        int low = 0;
        int high = 100_000;
        while (low < high) {
            int mid = low + (high - low + 1) / 2;
            if (totalAtLevel(mid) <= Math.max(0, points)) low = mid; else high = mid - 1;
        }
        return low;
    }
}
