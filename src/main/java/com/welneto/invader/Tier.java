package com.welneto.invader;

/**
 * Combat tier, clamped to 1-10. Sets a soldier's reaction time, skill and
 * the other fight knobs below.
 */
public record Tier(int level) {
    /**
     * Every method relies on the clamp below; NERVE has exactly one entry per level from 1 to 10.
     */
    public static final int MIN = 1, MAX = 10;

    public Tier {
        // Out-of-range input is clamped, not rejected: Tier(0) is T1, Tier(15) is T10.
        level = Math.max(MIN, Math.min(MAX, level));
    }

    /** Ticks before reacting to a player's move. */
    public int reactionTicks() {
        return switch (level) {
            case 1 -> 8; case 2 -> 7; case 3 -> 6; case 4 -> 6; case 5 -> 5;
            case 6 -> 5; case 7 -> 4; case 8 -> 4; case 9 -> 3; default -> 3;
        };
    }

    /** Faster reaction for timing reads from T4 up. */
    public int readReactionTicks() {
        // Below T4 this equals reactionTicks; T4 gives 3, T5-T6 give 2, T7 and up give 1.
        return level >= 7 ? 1 : level >= 5 ? 2 : level == 4 ? 3 : reactionTicks();
    }

    /** 0 to 1 skill scale derived from the tier. */
    public double skill() {
        // T1 gives 0, T4 gives 0.333, T10 gives 1.
        return (level - 1) / 9.0;
    }

    public double readChance() {
        // Rises from 0.15 at T1 to 0.95 at T10.
        return 0.15 + 0.8 * skill();
    }

    public double mistakeChance() {
        // Falls from 0.30 at T1 to 0.02 at T10.
        return 0.30 - 0.28 * skill();
    }

    public float comboMargin() {
        return level >= 8 ? 0f : level >= 5 ? 0.05f : 0.10f;
    }

    public int openingProbes() {
        return level <= 1 ? 0 : level <= 3 ? 1 : level <= 6 ? 2 : level <= 8 ? 3 : 4;
    }

    private static final double[] NERVE = {1.5, 1.3, 1.15, 1.0, 0.5, 0.4, 0.3, 0.2, 0.12, 0.08};

    public double nerve() {
        return NERVE[level - 1];
    }

    public double calmPerSecond() {
        return level >= 5 ? 20 : 10;
    }

    /** Ticks of error in swing timing. */
    public int timingError() {
        // Integer division: T1 gives 5, T4 gives 3, T10 gives 0. The max keeps it non-negative.
        return Math.max(0, 5 - level / 2);
    }

    public double rollAim() {
        return 0.3 + 0.7 * skill();
    }

    public double staminaReserve() {  // stamina they always keep
        return 0.3 * skill();
    }

    public double jumpUse() {  // jump use in fights
        return 0.05 + 0.45 * skill();
    }

    public double jumpKnow() {
        // Reaches 1 at T5 and stays there.
        return Math.min(1, level * 0.2);
    }

    public double jumpShare(double top, boolean hard) {
        // The 0.88 cap holds before the 0.8 scale, so the share never exceeds 0.704. T10 with top
        // 0.5 gives 0.8 * 0.59 = 0.472.
        if (level >= 7) return 0.8 * Math.min(0.88, top + 0.06 + 0.01 * (level - 7));
        if (level == 6) return 0.8 * top * (hard ? 0.8 : 0.9);
        if (level <= 3) return 0;
        // Only T4 and T5 get this far. Hard: T4 gives 0.16 * top, T5 gives 0.48 * top.
        if (hard) return 0.8 * top * (level >= 5 ? 0.6 : level >= 3 ? 0.2 : 0);
        return 0.8 * top * (level >= 5 ? 0.8 : level >= 3 ? 0.5 : 0.25);
    }

    public double jumpGuardChance() {
        return level >= 7 ? 0.5 : level >= 5 ? 0.25 : 0;
    }

    public double discipline() {
        // T1 gives 0.4, T6 gives 0.9, T7 and up give 1.0.
        return level >= 7 ? 1.0 : 0.3 + 0.1 * level;
    }

    public double parryChance() {
        return 0.15 + 0.75 * skill();
    }

    @Override
    public String toString() {
        return "T" + level;
    }
}
