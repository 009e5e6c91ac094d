/*
 * Reads a bundled JSON table that maps exact weapon ids to three favourite style ids, once when
 * the class loads, and uses it to bias the style roll for those weapons. The read method builds
 * the immutable table. The choose method turns the configured archetype weight lines into a weight
 * map and asks probabilities for a distribution. It then walks that distribution with a single
 * random draw. Weapons without an entry skip all of this and take the ordinary archetype roll.
 */
package com.welneto.invader;

import com.welneto.BksInvaders;
import com.welneto.config.InvaderConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/** Immutable exact-weapon style preferences; all other weapons use the ordinary configured road. */
public final class WeaponStylePreferences {
    private WeaponStylePreferences() {}

    /**
     * Filled once during class initialisation. Any failure while reading leaves it empty, so every
     * weapon then uses the ordinary roll.
     */
    private static final Map<String, List<String>> PREFERRED = read();

    private static Map<String, List<String>> read() {
        try (InputStream stream = WeaponStylePreferences.class.getResourceAsStream(
                "/data/bks_invaders/weapon_style_preferences.json")) {
            if (stream == null) return Map.of();
            JsonObject preferred = JsonParser.parseReader(new InputStreamReader(stream,
                    StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("preferred");
            Map<String, List<String>> result = new LinkedHashMap<>();
            for (var entry : preferred.entrySet()) {
                LinkedHashSet<String> ids = new LinkedHashSet<>();
                for (JsonElement value : entry.getValue().getAsJsonArray()) {
                    String id = value.getAsString();
                    // The catch sits outside the loop, so one unknown style rejects the whole file
                    // rather than one entry.
                    if (!Archetype.exists(id)) throw new IllegalArgumentException("Unknown style " + id);
                    ids.add(id);
                }
                // Duplicates collapse in the set first, so a list such as [a, a, b] fails this
                // count.
                if (ids.size() != 3) throw new IllegalArgumentException("Expected three styles for "
                        + entry.getKey());
                // A bare key gets the er_animations namespace, so it matches the full registry id
                // that choose looks up.
                String key = entry.getKey().contains(":") ? entry.getKey()
                        : "er_animations:" + entry.getKey();
                result.put(key, List.copyOf(ids));
            }
            return Map.copyOf(result);
        } catch (Exception invalid) {
            BksInvaders.LOGGER.warn("Weapon style preferences could not be read; using configured random styles",
                    invalid);
            return Map.of();
        }
    }

    public static List<String> preferred(String weapon) {
        return PREFERRED.getOrDefault(weapon, List.of());
    }

    /**
     * Probability mass for the configured eligible styles. Each eligible favourite receives 0.20 (or an even
     * share when no other style is eligible) and the remaining mass is spread by relative configured chance.
     */
    public static Map<String, Double> probabilities(String weapon, int combatTier,
            Map<String, Integer> configuredWeights) {
        LinkedHashMap<String, Integer> configured = new LinkedHashMap<>();
        for (var entry : configuredWeights.entrySet()) {
            // Non-positive weights and unknown ids are dropped. Styles whose minTier is above the
            // combat tier are not eligible.
            if (entry.getValue() <= 0 || !Archetype.exists(entry.getKey())) continue;
            if (Archetype.byId(entry.getKey()).minTier() <= combatTier)
                configured.merge(entry.getKey(), entry.getValue(), Integer::sum);
        }
        if (configured.isEmpty()) return Map.of("duelist", 1.0);
        // Favourites keep their order from the table, and only the ones still eligible get the
        // fixed share.
        List<String> favoured = preferred(weapon).stream().filter(configured::containsKey).toList();
        double otherConfigured = configured.entrySet().stream()
                .filter(entry -> !favoured.contains(entry.getKey()))
                .mapToDouble(Map.Entry::getValue).sum();
        LinkedHashMap<String, Double> result = new LinkedHashMap<>();
        for (var entry : configured.entrySet()) {
            // Example: eligible favourites A and B, and others C weighing 3 and D weighing 1. A
            // and B get 0.20 each, and the remaining 0.60 gives C 0.45 and D 0.15. When only
            // favourites are eligible, each gets 1/favoured.size().
            double probability = favoured.contains(entry.getKey())
                    ? otherConfigured == 0 ? 1.0 / favoured.size() : 0.20
                    : (1.0 - 0.20 * favoured.size()) * entry.getValue() / otherConfigured;
            result.put(entry.getKey(), probability);
        }
        return Collections.unmodifiableMap(result);
    }

    public static Archetype choose(RandomSource random, ItemStack weapon, int combatTier) {
        String key = BuiltInRegistries.f_257033_.m_7981_(weapon.m_41720_()).toString();
        if (preferred(key).isEmpty()) return InvaderIdentity.rollArchetype(random);
        LinkedHashMap<String, Integer> configured = new LinkedHashMap<>();
        for (String line : InvaderConfig.ARCHETYPE_WEIGHTS.get()) {
            // Each line reads "id weight". A missing or unparsable weight counts as 1. A negative
            // one is clamped to 0 and then skipped.
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 0 || !Archetype.exists(parts[0])) continue;
            int configuredWeight = 1;
            try {
                if (parts.length > 1) configuredWeight = Math.max(0, Integer.parseInt(parts[1]));
            } catch (NumberFormatException ignored) {}
            if (configuredWeight > 0) configured.merge(parts[0], configuredWeight, Integer::sum);
        }
        // The draw lies in [0, 1) and is reduced entry by entry until it drops below zero. If
        // rounding leaves it non-negative, the last eligible style is returned.
        double roll = random.m_188500_();
        Archetype fallback = Archetype.DUELIST;
        for (var entry : probabilities(key, combatTier, configured).entrySet()) {
            fallback = Archetype.byId(entry.getKey());
            roll -= entry.getValue();
            if (roll < 0) return fallback;
        }
        return fallback;
    }
}
