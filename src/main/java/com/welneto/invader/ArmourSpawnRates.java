/*
 * Reads a bundled JSON resource once, at class initialisation, into an immutable map from armour
 * set name to a weight from 1 to 10. weight uses that map, and index uses weight to make a
 * weighted random choice among armour candidates. Any load failure leaves the map empty, so every
 * weight becomes 10.
 */
package com.welneto.invader;

import com.welneto.BksInvaders;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.RandomSource;

/** Loads the bundled per-set cosmetic weights for sets under the bks_armor namespace. */
public final class ArmourSpawnRates {
    private static final Map<String, Integer> RATES = load();

    private ArmourSpawnRates() {
    }

    public static int weight(String namespace) {
        // The 10 in substring is the length of "bks_armor:": "bks_armor:plate" looks up "plate".
        // Unlisted sets and other namespaces get the top weight of 10.
        return namespace.startsWith("bks_armor:")
                ? RATES.getOrDefault(namespace.substring(10), 10)
                : 10;
    }

    public static int index(RandomSource random, List<String[]> candidates) {
        if (candidates.isEmpty()) {
            throw new IllegalArgumentException("Empty armour pool");
        }
        int total = 0;
        boolean equal = true;
        // Only the first element of each candidate array is used as its weight key.
        int first = weight(candidates.get(0)[0]);
        for (String[] candidate : candidates) {
            int weight = weight(candidate[0]);
            total += weight;
            equal &= weight == first;
        }
        // All weights alike: a plain uniform pick.
        if (equal) {
            return random.m_188503_(candidates.size());
        }
        // Example: weights 3 and 7 give a total of 10. A roll of 4 leaves 1 after the first
        // candidate and -6 after the second, so index 1 is chosen.
        int roll = random.m_188503_(total);
        for (int index = 0; index < candidates.size(); index++) {
            roll -= weight(candidates.get(index)[0]);
            if (roll < 0) {
                return index;
            }
        }
        throw new IllegalStateException("Invalid armour weight total");
    }

    private static Map<String, Integer> load() {
        Map<String, Integer> values = new HashMap<>();
        try (InputStream input = ArmourSpawnRates.class
                .getResourceAsStream("/assets/bks_invaders/armour_spawn_rates.json")) {
            // A missing resource is not an error: it yields an empty map without logging.
            if (input == null) {
                return Map.of();
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            JsonObject rates = root.getAsJsonObject("rates");
            for (Map.Entry<String, JsonElement> entry : rates.entrySet()) {
                // Non-numeric entries are skipped one by one rather than failing the whole file.
                if (!entry.getValue().isJsonPrimitive()
                        || !entry.getValue().getAsJsonPrimitive().isNumber()) {
                    continue;
                }
                double value = entry.getValue().getAsDouble();
                // Only whole numbers from 1 to 10 are accepted.
                if (value >= 1.0 && value <= 10.0 && value == Math.rint(value)) {
                    values.put(entry.getKey(), (int) value);
                }
            }
        } catch (IOException | RuntimeException error) {
            BksInvaders.LOGGER.warn("Cannot load armour spawn rates; using normal cosmetic weights", error);
            return Map.of();
        }
        return Map.copyOf(values);
    }
}
