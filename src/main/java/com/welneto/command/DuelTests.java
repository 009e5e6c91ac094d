/*
 * Reads a JSON test plan of invader duels from the config folder, lists it in chat and spawns one
 * chosen test against a player. load parses each entry into a Test record with defaults. When the
 * weapon pool is active, load also drops plan entries for unapproved er_animations weapons and
 * appends generated entries for each approved weapon in up to four grips. list and run each call
 * load afresh per command, so edits to the file apply without a restart. run checks the chosen
 * test, removes other invaders targeting the player, spawns through spawnTest, and applies grip,
 * armour, poise, health and a tag in a setup callback before reporting to chat.
 */
package com.welneto.command;

import com.welneto.compat.WeaponPool;
import com.welneto.entity.InvaderEntity;
import com.welneto.invader.Personality;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The test plan, as a file (config/bks_invaders_tests.json) and the code
 * that runs a test.
 *
 * Each test is one encounter: who you are, what the Invader plays, what
 * decides the outcome, what to learn. Running one tears down the previous
 * duel, spawns the test, and labels it with the test id.
 */
public final class DuelTests {
    private DuelTests() {}

    /**
     * The path is relative, so it resolves against the process working directory; load treats a
     * missing file as an empty plan.
     */
    public static Path file() {
        return Paths.get("config", "bks_invaders_tests.json");
    }

    /**
     * Empty strings mean a field was absent. A tier of 7 is load's default, and -1 for poise or
     * health means leave unchanged. A non-empty encounter spawns a roster encounter instead of a
     * plain weapon invader.
     */
    public record Test(String id, String block, String title, String weapon,
            int tier, String minds, double poise, double health,
            String you, String style, String stop, String watch, String grip, String armour, String encounter) {}

    /** The plan. */
    public static List<Test> load() throws Exception {
        // A missing file acts as an empty tests array, so list reports zero duels instead of an
        // error. A file that exists but is malformed or lacks a tests array throws to the caller,
        // which reports it.
        String text = Files.exists(file())
                ? Files.readString(file(), StandardCharsets.UTF_8) : "{\"tests\":[]}";
        JsonObject root = JsonParser.parseString(text).getAsJsonObject();
        JsonArray tests = root.getAsJsonArray("tests");
        List<Test> out = new ArrayList<>();
        for (JsonElement e : tests) {
            JsonObject o = e.getAsJsonObject();
            // Absent string fields become empty via str. An absent tier becomes 7, and absent
            // poise or health become -1, which run's setup skips because it checks poise >= 0 and
            // health > 0.
            out.add(new Test(str(o, "id"), str(o, "block"), str(o, "title"),
                    str(o, "weapon"), o.has("tier") ? o.get("tier").getAsInt() : 7,
                    str(o, "minds"),
                    o.has("poise") ? o.get("poise").getAsDouble() : -1,
                    o.has("health") ? o.get("health").getAsDouble() : -1,
                    str(o, "you"), str(o, "style"), str(o, "stop"), str(o, "watch"),
                    str(o, "grip"), str(o, "armour"), str(o, "encounter")));
        }
        // This runs only when WeaponPool found its roster class; otherwise the plan is returned
        // exactly as the file lists it.
        if (WeaponPool.active()) {
            java.util.Set<String> approved = WeaponPool.entries().stream()
                    .map(WeaponPool.Entry::id).collect(java.util.stream.Collectors.toSet());
            // Hand-written weapon tests for er_animations items outside the approved pool are
            // dropped. Encounter tests, and weapons in other namespaces, are kept whatever they
            // name.
            out.removeIf(t -> t.encounter().isEmpty()
                    && t.weapon().startsWith("er_animations:") && !approved.contains(t.weapon()));
            // Ids already in the plan win. Generated tests are added only under ids not yet taken,
            // so a hand-written entry with the same id replaces the generated one.
            java.util.HashSet<String> ids = new java.util.HashSet<>();
            for (Test test : out) {
                ids.add(test.id());
            }
            for (WeaponPool.Entry e : WeaponPool.entries()) {
                // For an id such as er_animations:armaments_long_sword, this strips the namespace
                // and a leading armaments_, giving long_sword, which the next line renames to
                // longsword.
                String name = e.id().substring("er_animations:".length()).replaceFirst("^armaments_", "");
                if (name.equals("long_sword")) name = "longsword";
                if (name.equals("bloodhounds_fang")) name = "bloodhound_fang";
                for (String grip : java.util.List.of("one_hand", "shield", "two_hand", "powerstance")) {
                    // The grip picks the suffix: longsword with two_hand gives longsword_2h, and
                    // the shield grip keeps its full word, giving longsword_shield.
                    String id = name + "_" + switch (grip) {
                        case "one_hand" -> "1h";
                        case "two_hand" -> "2h";
                        case "powerstance" -> "ps";
                        default -> "shield";
                    };
                    // Generated tests fix tier 9, duelist minds, poise 80, health 100 and medium
                    // armour. They carry the grip name so run's setup can apply it through
                    // Arms.Hold.byName.
                    if (ids.add(id)) out.add(new Test(id, "Complete weapon roster",
                            name.replace('_', ' ') + " / " + grip, e.id(), 9, "duelist",
                            80, 100, "Use Survival and consistent player gear.",
                            "Try heavies, directional rolls and post-stagger rolls.",
                            "Use /invader test stop to save the record.",
                            "Record misses, attack IDs, range, roll direction and interruptions. Native grip availability applies.",
                            grip, "medium", ""));
                }
            }
        }
        return out;
    }

    /**
     * Missing or JSON-null keys return empty, so callers test isEmpty rather than null; an array
     * or object value makes getAsString throw.
     */
    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /**
     * The search is linear and ignores case. With duplicate ids, the first in plan order wins;
     * null means no match.
     */
    public static @Nullable Test find(List<Test> tests, String id) {
        for (Test t : tests) {
            if (t.id().equalsIgnoreCase(id)) {
                return t;
            }
        }
        return null;
    }

    /** /invader test list, in chat, compact: the first 30 tests. */
    public static int list(CommandSourceStack source) {
        // Any failure in load, including bad JSON or a missing tests array, is shown with the
        // file's absolute path and the exception message, and the method returns 0.
        try {
            List<Test> tests = load();
            source.m_288197_(() -> Component.m_237113_("Test plan (" + tests.size()
                    + " duels) - /invader test <id>").m_130940_(ChatFormatting.GOLD), false);
            int shown = 0;
            for (Test t : tests) {
                // shown is post-incremented, so the 31st test trips the break and at most 30 lines
                // are sent.
                if (shown++ >= 30) break;
                // Optional parts are left out when unset: grip and armour when blank, poise when
                // negative. Poise is truncated to an int for display.
                source.m_288197_(() -> Component.m_237113_(t.id() + "  " + t.title()
                        + "  [" + t.weapon() + (t.grip().isEmpty() ? "" : " " + t.grip()) + " T" + t.tier()
                        + " " + t.minds()
                        + (t.armour().isEmpty() ? "" : ", " + t.armour() + " armour")
                        + (t.poise() >= 0 ? ", poise " + (int) t.poise() : "") + "]")
                        .m_130940_(ChatFormatting.GRAY), false);
            }
            // Only the count line and the first 30 tests are sent, so this note appears only when
            // some were left off.
            if (tests.size() > 30) {
                source.m_288197_(() -> Component.m_237113_(
                        "Showing the first 30. Use the review guide filters for the full catalogue."),
                        false);
            }
            // Returns the full plan size, not the number of lines shown.
            return tests.size();
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("No test plan at "
                    + file().toAbsolutePath() + " (" + e.getMessage() + ")"));
            return 0;
        }
    }

    /**
     * Weapon tests go through InvaderCommand.spawnInvader, which receives setup itself. Encounter
     * tests spawn through EncounterRoster, and setup runs here only if an invader came back.
     */
    private static @Nullable InvaderEntity spawnTest(ServerPlayer player, Test test, List<Personality.Share> shares,
            java.util.function.Consumer<InvaderEntity> setup) {
        if (test.encounter().isEmpty()) {
            return InvaderCommand.spawnInvader(player, test.weapon(), test.tier(), shares, setup);
        }
        net.minecraft.world.phys.Vec3 look = player.m_20154_();
        // The spawn point is the player's position shifted by 6 times look's f_82479_ and f_82481_
        // components, with the middle offset 0. The angle passed on the next line is m_146908_()
        // plus 180.
        net.minecraft.world.phys.Vec3 at = player.m_20182_().m_82520_(look.f_82479_ * 6.0, 0, look.f_82481_ * 6.0);
        InvaderEntity invader = com.welneto.invader.EncounterRoster.spawn(
                player.m_284548_(), at, player.m_146908_() + 180f, test.encounter());
        if (invader != null) {
            // For encounters, sendAfter is called before setup, so setup's overrides come after
            // it.
            invader.sendAfter(player);
            setup.accept(invader);
        }
        return invader;
    }

    /** /invader test <id>. */
    public static int run(CommandSourceStack source, ServerPlayer player, String id) {
        // The id stop, in any case, ends duels instead of starting one, so a plan entry named stop
        // can never be run.
        if (id.equalsIgnoreCase("stop")) {
            int stopped = 0;
            // Only invaders carrying bk_review_duel, the string run's setup passes to m_20049_,
            // and whose m_5448_() is this player match here. Each one's tally gets the reason
            // before m_146870_ is called.
            for (InvaderEntity other : player.m_284548_().m_6443_(InvaderEntity.class,
                    player.m_20191_().m_82400_(96), inv -> inv.m_19880_().contains("bk_review_duel")
                            && inv.m_5448_() == player)) {
                other.tally().removed("test stopped by player");
                other.m_146870_();
                stopped++;
            }
            // The counter is copied to a final local because the chat supplier lambda cannot
            // capture a variable that was changed.
            int count = stopped;
            source.m_288197_(() -> Component.m_237113_("Stopped " + count + " review duel(s); fight records saved."), false);
            return count;
        }
        Test t;
        try {
            // The plan is reloaded from disk on every run, so a failure here is reported the same
            // way list reports it.
            t = find(load(), id);
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("No test plan at "
                    + file().toAbsolutePath() + " (" + e.getMessage() + ")"));
            return 0;
        }
        if (t == null) {
            source.m_81352_(Component.m_237113_("No test '" + id + "' in the plan. /invader test list"));
            return 0;
        }
        // bandit_king is refused even if the roster knows it. Any other encounter name must
        // resolve through EncounterRoster.get.
        if (!t.encounter().isEmpty()
                && (t.encounter().equals("bandit_king") || com.welneto.invader.EncounterRoster.get(t.encounter()) == null)) {
            source.m_81352_(Component.m_237113_("Unknown/restricted encounter: " + t.encounter()
                    + ". Test the Bandit King in his Grand Fort."));
            return 0;
        }
        // Only weapon strings containing a colon are checked. A bare or empty weapon, as encounter
        // tests may have, skips this check.
        if (t.weapon().contains(":") && InvaderEntity.itemNamed(t.weapon()) == null) {
            source.m_81352_(Component.m_237113_("Test " + t.id()
                    + ": missing weapon " + t.weapon()
                    + ". Refresh the test catalogue for the installed Armaments version; nothing was spawned."));
            return 0;
        }
        // An empty share list aborts before any invader is removed or spawned.
        List<Personality.Share> shares = Personality.parse(t.minds());
        if (shares.isEmpty()) {
            source.m_81352_(Component.m_237113_("Test " + t.id()
                    + ": no archetype in '" + t.minds() + "'."));
            return 0;
        }
        // One duel at a time.
        for (InvaderEntity other : player.m_284548_().m_6443_(InvaderEntity.class,
                player.m_20191_().m_82400_(96), inv -> inv.m_6084_() && inv.m_5448_() == player)) {
            // Every check above runs first, so an unknown id or missing weapon leaves the current
            // duel in place. Unlike stop, this sweep matches any invader with m_6084_() true that
            // targets the player, tagged or not.
            other.tally().removed("replaced by test " + t.id());
            other.m_146870_();
        }
        InvaderEntity invader = spawnTest(player, t, shares, inv -> {
            // Grip and armour go through one rearm call. A name that does not resolve keeps the
            // invader's current value, and if neither resolves, rearm is skipped.
            com.welneto.invader.Arms.Hold hold = com.welneto.invader.Arms.Hold.byName(t.grip());
            com.welneto.invader.Arms.Armour armour = com.welneto.invader.Arms.Armour.byName(t.armour());
            if (hold != null || armour != null) {
                inv.rearm(hold != null ? hold : inv.hold(), armour != null ? armour : inv.armour());
            }
            // A poise of 0 is applied because only negatives mean unset. Health must be strictly
            // positive to change anything.
            if (t.poise() >= 0) {
                inv.setPoiseBase(t.poise());
            }
            if (t.health() > 0) {
                // The attribute's base is set when the attribute exists. m_21153_ then gets the
                // same figure even if the lookup returned null.
                var hp = inv.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_);
                if (hp != null) {
                    hp.m_22100_(t.health());
                }
                inv.m_21153_((float) t.health());
            }
            // This is the string the stop sweep filters on, so only test-spawned invaders end with
            // /invader test stop.
            inv.m_20049_("bk_review_duel");
            inv.tally().label(t.id(), t.title() + " | you: " + t.you() + " | play: " + t.style());
        });
        // Null means either spawn path failed; setup has not run in that case.
        if (invader == null) {
            source.m_81352_(Component.m_237113_("Test " + t.id() + ": the invader could not be made."));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("TEST " + t.id() + " (" + t.block() + ") - " + t.title())
                .m_130940_(ChatFormatting.GOLD), false);
        // The hp figure is read after setup ran, so a health override shows here.
        source.m_288197_(() -> Component.m_237113_("Invader: " + invader.who()
                + ", " + (int) invader.m_21233_() + " hp")
                .m_130940_(ChatFormatting.RED), false);
        // Each hint line is sent only when its field is non-empty.
        if (!t.you().isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("You: " + t.you())
                    .m_130940_(ChatFormatting.YELLOW), false);
        }
        if (!t.style().isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("Play: " + t.style())
                    .m_130940_(ChatFormatting.YELLOW), false);
        }
        if (!t.stop().isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("Until: " + t.stop())
                    .m_130940_(ChatFormatting.GRAY), false);
        }
        if (!t.watch().isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("Watch for: " + t.watch())
                    .m_130940_(ChatFormatting.GRAY), false);
        }
        // Returns 1 for a spawned duel; every failure path returns 0.
        return 1;
    }
}
