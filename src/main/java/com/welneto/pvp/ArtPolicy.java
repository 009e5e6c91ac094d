/*
 * Reads two JSON resources, one with authored rules for each art and one with each art's stages
 * and connections, checks them, and builds read-only maps from art ID and from stage animation ID
 * to Art records. current() runs the load once, on first use. Any failure is logged, and an empty
 * policy is used instead, so every lookup then denies. Rules join bindings by ID. A binding
 * without a rule gets DENIED, and a rule without a binding is never returned. Stage windows add
 * poise and armor over time, and Links say when one stage may continue into the next.
 */
package com.welneto.pvp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** The authored Invader weapon-art decisions and the binding from each art to the provider animations
 *  it uses. Everything is validated once and immutable afterwards. An art without a rule is denied by
 *  default, and every animation may be bound to at most one art. */
public final class ArtPolicy {
    /**
     * has() is false for every tag when the art is not allowed, so a denied art never matches a
     * role.
     */
    public record Rule(String id, boolean allowed, Set<String> tags, String sequence) {
        public boolean has(String tag) { return allowed && tags.contains(tag); }
    }
    public record Window(double start, double end, double poise, boolean armor) {
        /**
         * A half-open interval with 1.0e-6 slack: for start 0.3 and end 0.6, time 0.2999995 counts
         * and 0.5999995 does not.
         */
        boolean contains(double time) { return time + 1.0e-6 >= start && time < end - 1.0e-6; }
        /**
         * True when the step from before to now overlaps the window, so a window jumped over in
         * one large step still counts. For the window 0.4..0.5, before 0.3 and now 0.7 gives true.
         */
        boolean crossed(double before, double now) { return now >= before && now >= start && before < end; }
    }
    public record Stage(String name, String animation, double duration, double recovery, double transition,
                        double poise, boolean armor, List<Window> windows) {
        /**
         * Extra poise from every window covering the time is added to the base, so overlapping
         * windows stack. Windows from extraWindows add poise but never armor.
         */
        public double poiseAt(double time) { return poise + windows.stream()
                .filter(w -> w.contains(time)).mapToDouble(Window::poise).sum(); }
        public boolean armorAt(double time) { return armor || windows.stream()
                .anyMatch(w -> w.armor && w.contains(time)); }
    }
    public record Link(String from, String to, String trigger, List<Window> windows) {
        /**
         * A non-finite or backward clock never reaches. "clip_end" fires once the clock reaches
         * the duration, and any other trigger needs a connection window crossed between the two
         * times.
         */
        public boolean reached(double before, double now, double duration) {
            return Double.isFinite(now) && now >= before && (trigger.equals("clip_end") ? now >= duration
                    : windows.stream().anyMatch(w -> w.crossed(before, now)));
        }
    }
    public record Art(Rule rule, String entry, Map<String, Stage> stages, List<Link> links) {
        /**
         * Linear search by animation; null when no stage plays it.
         */
        public Stage stage(String animation) { return stages.values().stream()
                .filter(s -> s.animation.equals(animation)).findFirst().orElse(null); }
        /**
         * Only the first link leaving the stage is used, and later links from the same stage are
         * never followed.
         */
        public Link next(Stage stage) { return links.stream().filter(l -> l.from.equals(stage.name))
                .findFirst().orElse(null); }
    }

    /**
     * Returned for any ID with no binding, so lookups of unknown arts give allowed false instead
     * of null.
     */
    private static final Rule DENIED = new Rule("", false, Set.of(), "unassigned");
    /**
     * An assignment tag outside this set fails the whole load.
     */
    private static final Set<String> TAGS = Set.of("trade", "roll_catch", "chase_down", "heal_punish",
            "general_attack", "probe", "recovery_punish", "keep_away");
    private static final Set<String> SEQUENCES = Set.of("unassigned", "complete", "vary", "safe_followup",
            "first_only");
    /**
     * arts is keyed by binding ID and byClip by each stage's animation ID; both hold the same Art
     * objects.
     */
    private final Map<String, Art> arts;
    private final Map<String, Art> byClip;
    private ArtPolicy(Map<String, Art> arts, Map<String, Art> byClip) {
        this.arts = Map.copyOf(arts);
        this.byClip = Map.copyOf(byClip);
    }

    /**
     * The holder class is initialized on first access, so load runs once and its result is shared
     * by all callers.
     */
    private static final class Holder { static final ArtPolicy VALUE = ArtPolicy.load(); }
    public static ArtPolicy current() { return Holder.VALUE; }
    /** Every art the bindings provide. */
    public Collection<Art> all() { return arts.values(); }
    /**
     * The animation-ID map is tried first, then the art ID with the 16-character
     * "bks_weapon_arts:" prefix removed, so "bks_weapon_arts:stomp" and "stomp" find the same art.
     */
    public Art art(String id) {
        if (id == null) return null;
        Art a = byClip.get(id);
        if (a == null) a = arts.get(id.startsWith("bks_weapon_arts:") ? id.substring(16) : id);
        return a;
    }
    public Rule rule(String id) { Art a = art(id); return a == null ? DENIED : a.rule; }
    /**
     * Empty for unknown or disallowed arts, so callers cannot get an entry clip for a denied art.
     */
    public String entry(String id) { Art a = art(id); return a == null || !a.rule.allowed ? "" : a.entry; }
    public boolean permits(String id) { return rule(id).allowed; }

    /**
     * The choices header must match these exact values or the load throws. Missing fields make the
     * Gson calls throw too, and load catches both.
     */
    static ArtPolicy read(Reader choices, Reader bindings) {
        JsonObject root = JsonParser.parseReader(choices).getAsJsonObject();
        if (root.get("schema").getAsInt() != 1
                || !root.get("kind").getAsString().equals("invader_weapon_art_assignments")
                || root.get("maxArtsPerInvader").getAsInt() != 1
                || root.get("whiffPunishCooldownTicks").getAsInt() != 1200) {
            throw new IllegalArgumentException("Unsupported Invader art policy");
        }
        Map<String, Rule> rules = new LinkedHashMap<>();
        for (JsonElement e : root.getAsJsonArray("arts")) {
            JsonObject r = e.getAsJsonObject();
            String id = r.get("id").getAsString();
            String sequence = r.get("sequence").getAsString();
            Set<String> tags = new HashSet<>();
            for (JsonElement tag : r.getAsJsonArray("tags")) tags.add(tag.getAsString());
            // IDs may use only lowercase ASCII letters, digits and underscores, and each tag and
            // sequence must be one of the known names.
            if (!TAGS.containsAll(tags) || !SEQUENCES.contains(sequence) || !id.matches("[a-z0-9_]+")) {
                throw new IllegalArgumentException("Invalid art rule " + id);
            }
            // allowed is true only for a JSON boolean true; a present string or number counts as
            // not allowed.
            if (rules.put(id, new Rule(id, r.get("allowed").isJsonPrimitive()
                    && r.get("allowed").getAsJsonPrimitive().isBoolean() && r.get("allowed")
                    .getAsBoolean(), Set.copyOf(tags), sequence)) != null) {
                throw new IllegalArgumentException("Duplicate art " + id);
            }
        }
        Map<String, Art> arts = new LinkedHashMap<>();
        Map<String, Art> aliases = new HashMap<>();
        for (JsonElement e : JsonParser.parseReader(bindings).getAsJsonObject().getAsJsonArray("arts")) {
            JsonObject a = e.getAsJsonObject();
            String id = a.get("id").getAsString();
            // A binding with no rule is still stored, so its animations are still claimed in the
            // alias map.
            Rule rule = rules.getOrDefault(id, DENIED);
            Map<String, Stage> stages = new LinkedHashMap<>();
            for (JsonElement se : a.getAsJsonArray("stages")) {
                JsonObject s = se.getAsJsonObject();
                List<Window> windows = new ArrayList<>();
                for (JsonElement we : s.getAsJsonArray("hyperArmor")) {
                    JsonObject w = we.getAsJsonObject();
                    // Windows whose end is null are dropped. hyperArmor windows carry armor, and
                    // extraWindows carry only poise.
                    if (!w.get("end").isJsonNull()) windows.add(new Window(w.get("start").getAsDouble(),
                            w.get("end").getAsDouble(), w.get("extraPoise").getAsDouble(), true));
                }
                for (JsonElement we : s.getAsJsonArray("extraWindows")) {
                    JsonObject w = we.getAsJsonObject();
                    if (!w.get("end").isJsonNull()) windows.add(new Window(w.get("start").getAsDouble(),
                            w.get("end").getAsDouble(), w.get("extraPoise").getAsDouble(), false));
                }
                String name = s.get("name").getAsString();
                // Missing or null timing and poise numbers become 0 through number(), but
                // customHyperArmor must be present.
                stages.put(name, new Stage(name, s.get("animation").getAsString(), number(s, "duration"),
                        number(s, "recovery"), number(s, "transition"), number(s, "poise"),
                        s.get("customHyperArmor").getAsBoolean(), List.copyOf(windows)));
            }
            List<Link> links = new ArrayList<>();
            for (JsonElement le : a.getAsJsonArray("connections")) {
                JsonObject l = le.getAsJsonObject();
                List<Window> windows = new ArrayList<>();
                for (JsonElement we : l.getAsJsonArray("windows")) {
                    JsonArray w = we.getAsJsonArray();
                    // Connection windows are two-element [start, end] arrays with no poise or
                    // armor.
                    windows.add(new Window(w.get(0).getAsDouble(), w.get(1).getAsDouble(), 0, false));
                }
                String from = l.get("from").getAsString(), to = l.get("to").getAsString();
                // Every stage of the art is built before its connections, so a link may name
                // stages in any order but only from the same art.
                if (!stages.containsKey(from) || !stages.containsKey(to)) {
                    throw new IllegalArgumentException("Missing art stage");
                }
                links.add(new Link(from, to, l.get("trigger").getAsString(), List.copyOf(windows)));
            }
            Art art = new Art(rule, a.get("entry").getAsString(), Map.copyOf(stages), List.copyOf(links));
            arts.put(id, art);
            // An animation may belong to only one stage in all bindings; reuse across arts or
            // within one art throws.
            for (Stage s : stages.values()) {
                if (aliases.put(s.animation, art) != null) throw new IllegalArgumentException("Ambiguous animation binding");
            }
        }
        return new ArtPolicy(arts, aliases);
    }

    private static double number(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : 0;
    }
    /**
     * Both readers are closed by try-with-resources. A missing resource fails requireNonNull and
     * is handled like a validation error.
     */
    private static ArtPolicy load() {
        try (Reader c = resource("weapon_art_assignments.json"); Reader b = resource("weapon_art_bindings.json")) {
            return read(c, b);
        } catch (Exception e) {
            LogUtils.getLogger().error("Invader art policy failed validation; NPC weapon arts disabled", e);
            return new ArtPolicy(Map.of(), Map.of());
        }
    }
    private static Reader resource(String name) {
        return new InputStreamReader(Objects.requireNonNull(ArtPolicy.class.getResourceAsStream(
                "/data/bks_invaders/combat/" + name)), StandardCharsets.UTF_8);
    }
}
