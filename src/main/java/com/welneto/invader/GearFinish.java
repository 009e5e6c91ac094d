package com.welneto.invader;

import net.minecraft.util.RandomSource;

/** A rolled material finish; `property` is the suffix of the matching er_animations item,
 *  empty for none. */
public enum GearFinish {
    IRON("iron", ""),
    GOLD("gold", "sharp"),
    DIAMOND("diamond", "refined"),
    NETHERITE("netherite", "raw");

    public final String id;
    public final String property;

    GearFinish(String id, String property) {
        this.id = id;
        this.property = property;
    }

    public static GearFinish byId(String id) {
        for (GearFinish f : values()) if (f.id.equals(id)) return f;
        // Unknown ids fall back to IRON, whose empty property means no upgrade.
        return IRON;
    }

    /** Higher tiers roll better finishes; the netherite chance grows quadratically. */
    public static GearFinish roll(RandomSource r, int tier) {
        // The tier is clamped to 1..10. For example, tier 1 gives t=0, which is an 18% gold and
        // 82% iron chance. Tier 10 and above gives t=1: 22% netherite, 32% diamond, 18% gold, 28%
        // iron.
        double t = Math.max(0, Math.min(9, tier - 1)) / 9.0;
        double x = r.m_188500_();
        if (x < 0.22 * t * t) return NETHERITE;
        if (x < 0.22 * t * t + 0.32 * t) return DIAMOND;
        if (x < 0.22 * t * t + 0.32 * t + 0.18) return GOLD;
        return IRON;
    }
}
