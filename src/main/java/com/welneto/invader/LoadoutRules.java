/*
 * Picks a one-handed fighter's off-hand and a list of at most six spells, using only strings and
 * numbers supplied by the caller.
 */
package com.welneto.invader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.IntUnaryOperator;

/** Pure card rules: off-hand and spell rolls independent of Minecraft classes. */
public final class LoadoutRules {
    public enum Offhand { MAGIC, SHIELD, WEAPON }

    private LoadoutRules() {
    }

    /**
     * percentile must be 0 to 99, and under 30 is always magic. katana and straight_sword get a
     * shield for the rest; other families get a shield at 30 to 69 and a weapon at 70 to 99.
     */
    public static Offhand oneHand(String family, int percentile) {
        if (percentile < 0 || percentile >= 100)
            throw new IllegalArgumentException("percentile");
        if (percentile < 30)
            return Offhand.MAGIC;
        boolean light = "katana".equals(family) || "straight_sword".equals(family);
        return !light && percentile >= 70 ? Offhand.WEAPON : Offhand.SHIELD;
    }

    public static List<String> spells(List<? extends String> allowed,
            IntUnaryOperator nextInt) {
        LinkedHashSet<String> unique = new LinkedHashSet<>();
        for (String id : allowed)
            if (id != null && !id.isBlank())
                unique.add(id.trim());
        ArrayList<String> pool = new ArrayList<>(unique);
        // A partial Fisher-Yates shuffle over trimmed, deduplicated ids, where nextInt(n) must
        // return 0 to n-1. Five ids give count 5 and a full shuffle.
        int count = Math.min(6, pool.size());
        for (int i = 0; i < count; i++)
            Collections.swap(pool, i, i + nextInt.applyAsInt(pool.size() - i));
        return List.copyOf(pool.subList(0, count));
    }

    public static List<String> restoreSpells(List<? extends String> remembered,
            List<? extends String> allowed, IntUnaryOperator nextInt) {
        LinkedHashSet<String> kept = new LinkedHashSet<>();
        for (String id : remembered)
            if (allowed.contains(id) && kept.size() < 6)
                kept.add(id);
        // Remembered ids that are still allowed keep their order; spells() fills the gap from the
        // rest, so two kept ids take four from a shuffle.
        if (kept.size() == 6)
            return List.copyOf(kept);
        ArrayList<String> remaining = new ArrayList<>();
        for (String id : allowed)
            if (!kept.contains(id))
                remaining.add(id);
        for (String id : spells(remaining, nextInt))
            if (kept.size() < 6)
                kept.add(id);
        return List.copyOf(kept);
    }
}
