package com.welneto.pvp;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/**
 * Per-player combat traits. Each tag keeps an exponentially weighted rate of
 * how often the player did the thing when it was observed, plus a count of
 * observations so that a tag is only trusted once enough evidence exists.
 */
public final class PlayerTags {
    /** How much one observation moves the estimate. */
    private static final double RATE = 0.30D;
    /** Observations before any tag is trusted. */
    private static final int EVIDENCE = 2;

    public enum Tag {
        PANIC_ROLLER, ROLL_SPAMMER, EARLY_ROLLER, LATE_ROLLER, LATERAL_ROLLER, ROLL_ATTACKER,
        MASHER, TRADER, JUMPER, PUNISHER,
        TURTLE, HEALS_AT_RANGE, BURNS_STAMINA, RANGE_CAMPER, HIT_AND_RUN, PROBER, APPROACHER, PRESSURER, LINEAR,
    }

    private final Map<Tag, Double> value = new EnumMap<>(Tag.class);
    private final Map<Tag, Integer> seen = new EnumMap<>(Tag.class);

    /** Fold one observation in. */
    public void observe(Tag tag, boolean did) {
        double v = value.getOrDefault(tag, 0.0D);
        // With RATE 0.30, starting from 0, two yes answers give 0.3 and then 0.51. A yes followed
        // by a no gives 0.3 and then 0.21.
        value.put(tag, v + RATE * ((did ? 1D : 0D) - v));
        seen.merge(tag, 1, Integer::sum);
    }

    /** 0..1. Zero until the evidence exists, so silence is never mistaken for a read. */
    public double strength(Tag tag) {
        // With EVIDENCE 2, a single observation never counts, whatever it was.
        if (seen.getOrDefault(tag, 0) < EVIDENCE) return 0D;
        return value.getOrDefault(tag, 0D);
    }

    public int seen(Tag tag) {
        return seen.getOrDefault(tag, 0);
    }

    /** True once the evidence exists, independent of whether it leans yes or no. */
    public boolean known(Tag tag) {
        return seen.getOrDefault(tag, 0) >= EVIDENCE;
    }

    /** Leaning yes. */
    public boolean has(Tag tag) {
        // Strictly above half, so only two yes answers in a row from zero can pass after the
        // minimum evidence.
        return strength(tag) > 0.5D;
    }

    /**
     * Clears counts as well, so every tag must earn its evidence again.
     */
    public void forget() {
        value.clear();
        seen.clear();
    }

    /**
     * Space-separated lowercase names of up to three leaning-yes tags, strongest first. Ties keep
     * enum order, and the result is empty when no tag leans yes.
     */
    public String summary() {
        StringBuilder sb = new StringBuilder();
        value.entrySet().stream()
                .filter(e -> has(e.getKey()))
                .sorted((a, b) -> Double.compare(b.getValue(), a.getValue()))
                .limit(3)
                .forEach(e -> {
                    if (sb.length() > 0) sb.append(' ');
                    sb.append(e.getKey().name().toLowerCase(Locale.ROOT));
                });
        return sb.toString();
    }
}
