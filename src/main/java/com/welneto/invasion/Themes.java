package com.welneto.invasion;

import com.welneto.config.InvaderConfig;
import com.welneto.invader.Arms;
import com.welneto.invader.Personality;
import com.welneto.invader.Tier;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * What the structure around an invasion puts into its invader, read from the
 * {@code STRUCTURE_THEMES} config lines ({@code part|styles|classes|armour|tierMin-tierMax}).
 */
public final class Themes {
    /**
     * What a place lends an invader. Styles, weapon classes and armour are picked at random from
     * their lists, the tier from the listed range.
     */
    public record Theme(String part, List<String> styles, List<String> classes, List<Arms.Armour> armour,
                        int tierMin, int tierMax) {
        /** A mind from one of the theme's styles (or "duelist"), at a tier within the theme's range. */
        public Personality mind(net.minecraft.util.RandomSource random) {
            var style = styles.isEmpty()
                    ? "duelist"
                    : styles.get(random.m_188503_(styles.size()));
            var preference = Personality.parse(style);
            // With a range of 3-5 this is 3 + a number from 0 to 2, so 3, 4 or 5. An equal min and
            // max spends no random draw.
            int level = tierMin + (tierMax > tierMin ? random.m_188503_(tierMax - tierMin + 1) : 0);
            return new Personality(
                    preference.isEmpty() ? Personality.parse("duelist") : preference, new Tier(level));
        }

        /** A weapon id from one of the theme's classes, or {@code null} when the theme names no
         *  class or the class has no items. */
        @Nullable
        public String weapon(net.minecraft.util.RandomSource random) {
            if (classes.isEmpty()) {
                return null;
            }
            // The class is picked first, then an item from it, so each class is equally likely
            // whatever its item count.
            var items = Arms.itemsOf(classes.get(random.m_188503_(classes.size())));
            return items.isEmpty() ? null : items.get(random.m_188503_(items.size()));
        }

        /** One armour, or {@code null} when no set is named. */
        @Nullable
        public Arms.Armour armour(net.minecraft.util.RandomSource random) {
            return armour.isEmpty() ? null : armour.get(random.m_188503_(armour.size()));
        }
    }

    private Themes() {}

    /**
     * The first theme whose key appears in the structure id, or {@code null} if none matches.
     */
    @Nullable
    public static Theme of(String structureId) {
        // The match is a case-insensitive substring test, and config order decides ties: a key of
        // "village" catches "minecraft:village_plains".
        String id = structureId.toLowerCase(java.util.Locale.ROOT);
        for (String line : InvaderConfig.STRUCTURE_THEMES.get()) {
            var f = line.split("\\|");
            // A line needs at least a key and a styles field.
            if (f.length < 2) {
                continue;
            }
            String part = f[0].trim().toLowerCase(java.util.Locale.ROOT);
            // An empty key would match every structure id, so it is skipped.
            if (part.isEmpty() || !id.contains(part)) {
                continue;
            }
            var styles = list(f, 1);
            var classes = list(f, 2);
            var armour = new ArrayList<Arms.Armour>();
            for (String a : list(f, 3)) {
                var one = Arms.Armour.byName(a);
                // an unknown armour name is skipped
                if (one != null) {
                    armour.add(one);
                }
            }
            int tierMin = 1, tierMax = 10;
            if (f.length > 4) {
                var t = f[4].trim().split("-");
                try {
                    // Both ends are clamped to 1-10, and the maximum never drops below the
                    // minimum: "7-3" gives 7-7, and "12" gives 10-10. If only the second number
                    // fails to parse, the parsed minimum stays and the maximum stays 10.
                    tierMin = Math.max(1, Math.min(10, Integer.parseInt(t[0].trim())));
                    tierMax = t.length > 1 ? Math.max(tierMin, Math.min(10, Integer.parseInt(t[1].trim()))) : tierMin;
                } catch (NumberFormatException ignored) {
                    // keep the defaults: a typo'd tier must not cost the theme its styles
                }
            }
            return new Theme(part, styles, classes, armour, tierMin, tierMax);
        }
        return null;
    }

    /** Field {@code i} split on commas, trimmed and lower-cased, blanks dropped. */
    private static List<String> list(String[] f, int i) {
        var out = new ArrayList<String>();
        if (f.length <= i) {
            return out;
        }
        for (String s : f[i].split(",")) {
            s = s.trim().toLowerCase(java.util.Locale.ROOT);
            if (!s.isEmpty()) {
                out.add(s);
            }
        }
        return out;
    }
}
