/*
 * Decides which spells NPC invaders may cast and in which combat roles, using a JSON resource that
 * is validated once, on the first call to current(). read checks the document and builds Rule
 * records keyed by spell id. If load fails, the policy has no rules, so every lookup falls back to
 * the denied rule. Callers look up a spell by id and role, and then eligible or eligibleTrade
 * combine the range test with a Hit that says whether the cast can really connect in time.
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
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class SpellPolicy {
  public record Rule(String id, boolean allowed, Set<String> tags, String charging,
                     double preferredMin, Double preferredMax, String probeStatus) {
    /**
     * A role counts only for an allowed rule, so a denied spell reports no roles even if its tags
     * list them.
     */
    public boolean has(String role) { return allowed && tags.contains(role); }
  }
  public record Hit(boolean reaches, boolean lineOfSight, double contact, double earliest, double deadline) {
    /**
     * Contact must land inside [earliest, deadline), and an infinite deadline passes here. For
     * example, contact 0.4 with earliest 0.2 and deadline 0.5 fits, but contact 0.5 with the same
     * deadline does not.
     */
    public boolean fits() { return reaches && lineOfSight && Double.isFinite(contact)
        && contact >= 0 && Double.isFinite(earliest) && earliest >= 0 && !Double.isNaN(deadline)
        && contact >= earliest && contact < deadline; } }
  private static final Set<String> TAGS = Set.of("ranged_attack", "general_attack", "trade",
      "roll_catch", "chase_down", "heal_punish", "recovery_punish", "probe", "keep_away",
      "self_heal");
  private static final Set<String> CHARGES = Set.of("uncharged", "mostly_uncharged", "variable",
      "fully_charged", "channel");
  /**
   * Returned for unknown or blank ids so that lookups never yield null; it allows nothing and
   * carries no tags.
   */
  private static final Rule DENIED =
      new Rule("", false, Set.of(), "uncharged", 0.0, 0.0, "");
  private final Map<String, Rule> rules;
  private final boolean catchIgnoresMin;
  private final boolean healIgnoresRange;
  private SpellPolicy(Map<String, Rule> rules, boolean catchIgnoresMin, boolean healIgnoresRange) {
    // The rules are copied into an insertion-ordered map, so allowedIds lists spells in file
    // order.
    this.rules = Collections.unmodifiableMap(new LinkedHashMap<>(rules));
    this.catchIgnoresMin = catchIgnoresMin;
    this.healIgnoresRange = healIgnoresRange;
  }
  /**
   * Holder idiom: the resource is read on the first call to current(), and every later call shares
   * that result.
   */
  private static final class Holder { static final SpellPolicy VALUE = load(); }
  public static SpellPolicy current() { return Holder.VALUE; }
  public Rule rule(String id) { return rules.getOrDefault(normalize(id), DENIED); }
  public boolean permits(String id) { return rule(id).allowed(); }
  public List<String> allowedIds() { return rules.values().stream().filter(Rule::allowed).map(Rule::id).toList(); }
  public List<String> permittedPool(Collection<? extends String> configured) {
    // Ids are normalized before the check, so "bks_spellcraft:x" and " x" collapse into one entry.
    // First-appearance order is kept, and unknown or denied ids are dropped.
    return configured.stream().map(SpellPolicy::normalize).filter(this::permits).distinct().toList(); }
  public boolean inPreferredRange(String id, String role, double distance) {
    Rule rule = rule(id); if (!rule.has(role) || !Double.isFinite(distance) || distance < 0) return false;
    // The heal exception drops both bounds, while the roll-catch exception drops only the minimum.
    // For example, a rule with range [4, 10] accepts a roll catch at distance 1 but still rejects
    // one at 12.
    boolean heal = role.equals("heal_punish") && healIgnoresRange;
    boolean catchMin = role.equals("roll_catch") && catchIgnoresMin;
    return (heal || catchMin || distance >= rule.preferredMin())
        && (heal || rule.preferredMax() == null || distance <= rule.preferredMax());
  }
  public boolean eligible(String id, String role, double distance, Hit hit, boolean verifiedProbe) {
    if (!inPreferredRange(id, role, distance) || hit == null || !hit.fits()) return false;
    if (role.equals("probe") && !verifiedProbe) return false;
    // Timed roles need a finite deadline because Hit.fits accepts an unbounded one.
    return (role.equals("roll_catch") || role.equals("heal_punish")
        || role.equals("recovery_punish") || role.equals("trade")) ? Double.isFinite(hit.deadline) : true;
  }
  public boolean eligibleTrade(String id, double distance, Hit hit, boolean committedAttack,
                               boolean survives, boolean poiseOrHyperarmorSuffices) {
    return committedAttack && survives && poiseOrHyperarmorSuffices
        && eligible(id, "trade", distance, hit, false); }
  private static String normalize(String id) {
    if (id == null) return "";
    String key = id.trim();
    // Only this leading namespace is stripped. Ids with any other prefix keep a colon, so they
    // never match keys, which must pass [a-z0-9_]+.
    return key.startsWith("bks_spellcraft:") ? key.substring("bks_spellcraft:".length()) : key;
  }
  static SpellPolicy read(Reader reader) {
    JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
    // Any header mismatch, or a missing header field, throws, which aborts the whole policy
    // instead of loading part of it.
    if (root.get("schema").getAsInt() != 3 || !root.get("kind").getAsString().equals("invader_spell_assignments")
        || !root.get("catalogue").getAsString().equals("bk_spellcraft"))
          throw new IllegalArgumentException("Unsupported Invader spell policy");
    boolean heal = exception(root, "healPunish", "ignorePreferredRange");
    boolean roll = exception(root, "rollCatch", "ignorePreferredMinimum");
    Map<String, Rule> rules = new LinkedHashMap<>();
    for (JsonElement element : root.getAsJsonArray("spells")) {
      JsonObject spell = element.getAsJsonObject();
      String id = spell.get("id").getAsString(), charge = spell.get("charging").getAsString();
      Set<String> tags = new LinkedHashSet<>(); for (JsonElement tag : spell.getAsJsonArray("tags")) tags.add(tag.getAsString());
      JsonArray range = spell.getAsJsonArray("preferredRange"); if (range.size() != 2)
          throw new IllegalArgumentException("Invalid spell range " + id);
      // A JSON null upper bound means no maximum, and inPreferredRange treats that as unbounded.
      double min = range.get(0).getAsDouble(); Double max = range.get(1).isJsonNull() ? null : range.get(1).getAsDouble();
      if (!id.matches("[a-z0-9_]+") || !CHARGES.contains(charge) || !TAGS.containsAll(tags)
          || !Double.isFinite(min) || min < 0 || (max != null && (!Double.isFinite(max) || max < min)))
              throw new IllegalArgumentException("Invalid spell rule " + id);
      // Only a literal JSON true grants permission; a missing flag, the string "true" or a number
      // leaves the spell denied but still validated.
      JsonElement permission = spell.get("allowed"); boolean allowed = permission != null && permission.isJsonPrimitive()
          && permission.getAsJsonPrimitive().isBoolean() && permission.getAsBoolean();
      String probe = spell.has("probeStatus") && !spell.get("probeStatus").isJsonNull()
          ? spell.get("probeStatus").getAsString() : "";
      // put returns the earlier rule for a repeated id, so a second entry fails the load instead
      // of overriding the first.
      if (rules.put(id, new Rule(id, allowed, Set.copyOf(tags), charge, min, max, probe)) != null)
          throw new IllegalArgumentException("Duplicate spell " + id);
    }
    return new SpellPolicy(rules, roll, heal);
  }
  /** An exception section is only honoured if it keeps the reach, line-of-sight and timing checks. */
  private static boolean exception(JsonObject root, String key, String flag) {
    // An absent section means no exception. A present section that drops any required check
    // throws, and load then turns that into an empty policy.
    if (!root.has(key)) return false; JsonObject section = root.getAsJsonObject(key);
    for (String required : List.of("requireActualReach", "requireLineOfSight", "requireTimeToConnect"))
      if (!strictTrue(section.get(required))) throw new IllegalArgumentException("Unsafe spell exception " + key);
    return strictTrue(section.get(flag));
  }
  private static boolean strictTrue(JsonElement value) {
    return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean() && value.getAsBoolean(); }
  private static SpellPolicy load() {
    try (Reader reader = new InputStreamReader(Objects.requireNonNull(SpellPolicy.class.getResourceAsStream(
        "/data/bks_invaders/combat/spell_assignments.json")), StandardCharsets.UTF_8)) {
      // Any failure, including a missing resource caught by requireNonNull, is logged and disables
      // all NPC spells through an empty rule map.
      return read(reader); } catch (Exception e) {
          LogUtils.getLogger().error("Invader spell policy failed validation; NPC spells disabled", e);
          return new SpellPolicy(Map.of(), false, false);
    }
  }
}
