/*
 * Builds invader outfits from a JSON roster that is read once into an ordered map of band name to
 * kit list. dress parses a slash-separated profile and swaps an incomplete band for the first
 * complete one in file order. It then filters that band's kits by role and by whether their items
 * resolve, picks one at random, and applies tier, weapon, name, cosmetic armour and persistent
 * tags to the entity. When no kit qualifies, it hands off to EncounterRoster.
 */
package com.welneto.invader;

import com.welneto.entity.InvaderEntity;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

/**
 * Dresses invaders from the structure band roster bundled with the mod.
 */
public final class SavedBands {
    /**
     * One roster row: armour is a set prefix expanded per slot, weapon is a full registry id, and
     * hold and weight are enum constant names.
     */
    private record Kit(String armour, String role, String name, int tier, String weapon, Arms.Hold hold,
                       Arms.Armour weight) {
    }

    /**
     * Filled during class initialisation, so a missing or malformed roster fails the first use of
     * this class rather than a single dress call.
     */
    private static final Map<String, List<Kit>> BANDS = read();
    /**
     * Slot suffixes in the same order as the cosmetic armour array built in dress.
     */
    private static final String[] SLOTS = {"helmet", "chestplate", "leggings", "boots"};

    private static ResourceLocation id(String value) {
        return new ResourceLocation(value);
    }

    private static Map<String, List<Kit>> read() {
        var result = new LinkedHashMap<String, List<Kit>>();
        try (var source = SavedBands.class.getResourceAsStream("/assets/bks_invaders/structure_bands.json")) {
            if (source == null) throw new IllegalStateException("Missing structure band roster");
            var root = JsonParser.parseReader(new InputStreamReader(source, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // The LinkedHashMap keeps file order, which decides the fallback band in dress; a row
            // missing a key or naming an unknown enum constant throws and aborts the whole load.
            for (var entry : root.entrySet()) {
                var kits = new ArrayList<Kit>();
                for (var row : entry.getValue().getAsJsonArray()) {
                    var k = row.getAsJsonObject();
                    kits.add(new Kit(k.get("armour").getAsString(), k.get("role").getAsString(),
                            k.get("name").getAsString(), k.get("tier").getAsInt(),
                            k.get("weapon").getAsString(), Arms.Hold.valueOf(k.get("hold").getAsString()),
                            Arms.Armour.valueOf(k.get("weight").getAsString())));
                }
                result.put(entry.getKey(), List.copyOf(kits));
            }
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot read structure bands", ex);
        }
        return Collections.unmodifiableMap(result);
    }

    private static boolean available(Kit k) {
        for (var slot : SLOTS) {
            // Ids are built as bks_armor:<armour>_<slot>, so armour "chain" checks
            // bks_armor:chain_helmet through bks_armor:chain_boots; a kit counts only if all four
            // and the weapon resolve to something other than Items.f_41852_.
            if (BuiltInRegistries.f_257033_.m_7745_(id("bks_armor:" + k.armour + "_" + slot)) == Items.f_41852_) return false;
        }
        return BuiltInRegistries.f_257033_.m_7745_(id(k.weapon)) != Items.f_41852_;
    }

    private static List<Kit> candidates(List<Kit> kits, String role) {
        // bandit accepts weak, bandit and elite_bandit kits; chief accepts weak_chief and chief;
        // elite or any unrecognised role selects only elite_chief kits.
        var out = kits.stream().filter(SavedBands::available).filter(k -> switch (role) {
            case "bandit" ->
                    k.role.equals("weak") || k.role.equals("bandit") || k.role.equals("elite_bandit");
            case "weak_chief" -> k.role.equals("weak_chief");
            case "regular_chief" -> k.role.equals("chief");
            case "chief" -> k.role.equals("weak_chief") || k.role.equals("chief");
            default -> k.role.equals("elite_chief");
        }).toList();
        // Only chief falls back, to the elite_chief pool; the recursive call passes elite, so it
        // never recurses again.
        return out.isEmpty() && role.equals("chief") ? candidates(kits, "elite") : out;
    }

    private static boolean complete(List<Kit> kits) {
        // A band is complete when it has at least one usable ordinary kit and at least one usable
        // elite_chief kit.
        return !candidates(kits, "bandit").isEmpty() && !candidates(kits, "elite").isEmpty();
    }

    /** @param profile saved_band/&lt;band&gt;/&lt;role&gt;/&lt;activity&gt;[/&lt;expected&gt;] */
    public static boolean dress(InvaderEntity entity, String profile) {
        // saved_band/forest/bandit/patrol/3 gives band forest, role bandit, activity patrol and
        // expected 3; a non-numeric fifth part throws NumberFormatException.
        var parts = profile.split("/");
        if (parts.length < 4 || !parts[0].equals("saved_band")) return false;
        var band = parts[1];
        var role = parts[2];
        var activity = parts[3];
        if (parts.length == 5) {
            entity.getPersistentData().m_128405_("bks_resident_expected", Integer.parseInt(parts[4]));
        }
        var kits = BANDS.getOrDefault(band, List.of());
        if (!complete(kits)) {
            band = BANDS.entrySet().stream().filter(e -> complete(e.getValue()))
                    .map(Map.Entry::getKey).findFirst().orElse("");
            kits = BANDS.getOrDefault(band, List.of());
        }
        var choices = candidates(kits, role);
        if (choices.isEmpty()) {
            // The legacy path still sets the activity and tags, but it records the band as
            // legacy_iron and returns whatever EncounterRoster reports.
            boolean done = EncounterRoster.dress(entity, role.equals("bandit") ? "iron" : "bloodhound_chief");
            entity.banditLife().activity(activity);
            entity.getPersistentData().m_128359_("bks_resident_band", "legacy_iron");
            entity.getPersistentData().m_128359_("bks_resident_role", role);
            return done;
        }
        var k = choices.get(entity.m_217043_().m_188503_(choices.size()));
        boolean ordinary = role.equals("bandit");
        // Ordinary bandits on a tier 4 kit fight at personality tier 6, while makeRankedBandit
        // still receives the kit's own tier 4.
        int tier = ordinary && k.tier == 4 ? 6 : k.tier;
        entity.dressEncounter(Personality.of(Archetype.DUELIST, tier), InvaderEntity.weaponNamed(k.weapon),
                k.hold, k.weight, k.name);
        if (ordinary) entity.makeRankedBandit(k.tier);
        else entity.makeCampElite();
        entity.m_6593_(Component.m_237113_(k.name));
        var armour = new ItemStack[4];
        for (int i = 0; i < 4; i++) {
            // Only kits that passed available reach this point, so each of these four ids was
            // already checked.
            armour[i] = new ItemStack((ItemLike) BuiltInRegistries.f_257033_
                    .m_7745_(id("bks_armor:" + k.armour + "_" + SLOTS[i])));
        }
        entity.setCosmeticArmour(armour);
        entity.banditLife().activity(activity);
        // This is the band actually used, which can differ from the profile's band after the
        // fallback above.
        entity.getPersistentData().m_128359_("bks_resident_band", band);
        entity.getPersistentData().m_128359_("bks_resident_role", role);
        entity.getPersistentData().m_128359_("bks_resident_armour", k.armour);
        return true;
    }

    private SavedBands() {
    }
}
