/*
 * Parses the weapon-art roster JSON into the three ordered stages of the waterfowl_dance art, each
 * with its timing and the combo windows that lead to the next stage. read throws
 * IllegalArgumentException when the art, a clip or a follow-up window is missing, when a number is
 * out of range, or when the first stage's animation differs from ENTRY. WaterfowlChain checks
 * elapsed clip time against these windows to decide when to chain.
 */
package com.welneto.pvp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/** Parsed contiguous triple-attack chain, validated against the bundled roster. */
public record WaterfowlSequence(List<Stage> stages) {
    /**
     * Full animation id the first stage must resolve to; begin arms the chain only for this id.
     */
    public static final String ENTRY = "bks_weapon_arts:biped/weapon_skills/biped_weapon_skill_waterfowl_dance_attack1";

    public record Window(double start, double end) {
        public boolean crossed(double from, double to) {
            // True when time moved forward and the step from "from" to "to" overlaps the window.
            // With a window from 0.4 to 0.6, a step from 0.35 to 0.45 crosses it, but a step from
            // 0.6 to 0.65 does not, since from must be below end.
            return to >= from && to >= start && from < end;
        }
    }

    public record Stage(String animation, double duration, double recovery, double transition,
                        List<Window> next) {
        /**
         * True if any window is crossed; the last stage has no windows, so it never follows.
         */
        public boolean follows(double from, double to) {
            return next.stream().anyMatch(window -> window.crossed(from, to));
        }
    }

    public static WaterfowlSequence read(Reader reader) {
        JsonObject data = JsonParser.parseReader(reader).getAsJsonObject();
        JsonObject art = null;
        for (JsonElement value : data.getAsJsonArray("arts")) {
            JsonObject candidate = value.getAsJsonObject();
            // There is no break, so the last art with this id wins, and its entry must be attack1.
            if ("waterfowl_dance".equals(candidate.get("id").getAsString())) art = candidate;
        }
        if (art == null || !"attack1".equals(art.get("entry").getAsString())) {
            throw new IllegalArgumentException("Missing authored Waterfowl entry");
        }
        List<Stage> result = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            String name = "attack" + i;
            String clipId = art.getAsJsonObject("stages").getAsJsonObject(name).get("clip").getAsString();
            JsonObject clip = null;
            for (JsonElement value : data.getAsJsonArray("clips")) {
                // The last clip whose id matches is used.
                if (clipId.equals(value.getAsJsonObject().get("id").getAsString())) clip = value.getAsJsonObject();
            }
            if (clip == null) throw new IllegalArgumentException("Missing Waterfowl " + name);
            double duration = number(clip, "duration");
            double recovery = number(clip, "recovery");
            double transition = number(clip, "transition");
            // Duration must be positive and recovery cannot exceed it; number has already rejected
            // negative and non-finite values.
            if (duration <= 0.0 || recovery > duration) {
                throw new IllegalArgumentException("Invalid Waterfowl timing");
            }
            List<Window> windows = new ArrayList<>();
            if (i < 3) {
                // Only links from this stage to the very next one with the source_combo_window
                // trigger add windows, and a window may end up to 0.001 past the duration.
                for (JsonElement value : art.getAsJsonArray("connections")) {
                    JsonObject link = value.getAsJsonObject();
                    if (!name.equals(link.get("from").getAsString())
                            || !("attack" + (i + 1)).equals(link.get("to").getAsString())
                            || !"source_combo_window".equals(link.get("trigger").getAsString())) continue;
                    for (JsonElement interval : link.getAsJsonArray("windows")) {
                        JsonArray pair = interval.getAsJsonArray();
                        double start = pair.get(0).getAsDouble();
                        double end = pair.get(1).getAsDouble();
                        if (!Double.isFinite(start) || !Double.isFinite(end) || start < 0.0
                                || end < start || end > duration + 0.001) {
                            throw new IllegalArgumentException("Invalid Waterfowl connection");
                        }
                        windows.add(new Window(start, end));
                    }
                }
            }
            // Stages 1 and 2 must each have at least one window.
            if (i < 3 && windows.isEmpty()) {
                throw new IllegalArgumentException("Missing Waterfowl follow-up");
            }
            // The animation path is prefixed with the bks_weapon_arts namespace.
            result.add(new Stage("bks_weapon_arts:" + clip.get("animation_path").getAsString(),
                    duration, recovery, transition, List.copyOf(windows)));
        }
        if (!ENTRY.equals(result.get(0).animation())) {
            throw new IllegalArgumentException("Unexpected Waterfowl entry");
        }
        return new WaterfowlSequence(List.copyOf(result));
    }

    private static double number(JsonObject row, String key) {
        // A missing key makes get return null, so this call throws before the range check.
        double result = row.get(key).getAsDouble();
        if (!Double.isFinite(result) || result < 0.0) {
            throw new IllegalArgumentException("Invalid " + key);
        }
        return result;
    }
}
