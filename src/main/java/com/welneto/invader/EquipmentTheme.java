/*
 * Sorts item ids into theme names using ordered substring checks, and guesses an outfit's armour
 * weight the same way. It also scores how well a weapon suits an outfit: score calls of on the
 * weapon id and compares the result with a theme the caller supplies. setName reduces an armour
 * piece's path to a name its whole set shares. All methods are static and keep no state.
 */
package com.welneto.invader;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class EquipmentTheme {

    private EquipmentTheme() {}

    /**
     * Armour-piece words are removed only where they sit between underscores or at an end, then
     * underscores are collapsed and trimmed, so dark_chestplate_armor becomes dark__ and then
     * dark.
     */
    public static String setName(String path) {
        return path.replaceAll("(^|_)(helmet|helm|hood|hat|mask|crown|head|"
                        + "chestplate|chest|chestpiece|robe|robes|tunic|"
                        + "leggings|legs|pants|trousers|boots|feet|shoes|greaves|"
                        + "armor|armour)(?=_|$)",
                        "_")
                .replaceAll("_+", "_")
                .replaceAll("^_|_$", "");
    }

    /** Guesses a visual theme from an item id's path, then its namespace. */
    public static String of(String id) {
        // If the id has no colon, indexOf gives -1 and the whole id becomes the path. The checks
        // below run in order and the first hit wins, so frost_blood_blade is frost, not blood.
        String p = id.substring(id.indexOf(':') + 1).toLowerCase(Locale.ROOT);
        if (has(p, "samurai", "ronin", "shinobi", "ninja", "katana", "uchigatana", "nagakiba")) return "eastern";
        if (has(p, "frost", "ice_", "_ice", "arctic", "snow", "neptune", "cryomancer", "yeti", "salvager", "tide", "ocean")) return "frost";
        if (has(p, "ignitium", "fiery", "fire", "flam", "infernal", "blaz", "molten", "hell", "ember", "pyromancer", "frenzy")) return "fire";
        if (has(p, "lightning", "thunder", "storm", "electric", "electromancer")) return "storm";
        if (has(p, "vamp", "blood", "crimson", "sanguine", "scarlet")) return "blood";
        if (has(p, "dark", "shadow", "wither", "netherite", "void", "abyss", "death", "undead", "bone", "skull", "nightmare", "umbral", "cultist", "occult")) return "dark";
        if (has(p, "druid", "nature", "leaf", "leaves", "forest", "terra", "living", "sylvan", "vine", "wild")) return "nature";
        if (has(p, "mage", "magic", "arcan", "wizard", "spell", "enchanted", "moon", "spectral", "astral", "phantom")) return "arcane";
        if (has(p, "gold", "royal", "regal", "paladin", "holy", "sacred", "valkyrie", "radiant", "sun", "priest")) return "royal";
        if (has(p, "rogue", "assassin", "bandit", "scout", "hunter", "leather", "pelt", "ranger", "thief")) return "rogue";
        // These namespace fallbacks apply only when no path keyword matched, and they compare the
        // id as given, not lowercased.
        if (id.startsWith("aquamirae:")) return "frost";
        if (id.startsWith("irons_spellbooks:") || id.startsWith("ars_nouveau:")) return "arcane";
        return "steel";
    }

    /**
     * Light words are checked first, so netherite_mage_robe is LIGHT even though netherite alone
     * would make it ULTRA; anything unmatched is MEDIUM.
     */
    public static Arms.Armour weight(String outfit) {
        String p = outfit;
        if (has(p, "mage", "magic", "wizard", "mancer", "arcan", "robe", "cloth", "leather", "pelt", "rogue", "assassin", "ranger", "scout", "thief", "priest", "cultist")) return Arms.Armour.LIGHT;
        if (has(p, "ignitium", "netherite", "juggernaut", "bulwark", "joust", "dragonsteel", "heavy_plate")) return Arms.Armour.ULTRA;
        if (has(p, "knight", "paladin", "plate", "steel", "dragon", "scale", "sentinel", "diamond")) return Arms.Armour.HEAVY;
        return Arms.Armour.MEDIUM;
    }

    /**
     * Adds up independent bonuses and penalties. For example, outfit modA:samurai_armor with theme
     * eastern, weapon modA:katana and family katana gets 10 for the shared namespace, 18 for the
     * matching theme and 22 for the katana bonus, 50 in all.
     */
    public static int score(String outfit, String theme, String weapon, String family) {
        int s = 0;
        String[] out = outfit.split(":", 2);
        // A weapon id without a colon splits into one element, so the whole id serves as both
        // namespace and path.
        String[] weaponParts = weapon.split(":", 2);
        if (out[0].equals(weaponParts[0])) s += 10;
        // Cheap materials are valid, but rank at the bottom.
        String path = weaponParts[weaponParts.length - 1];
        if (has(path, "wooden", "stone_", "bokken")) s -= 20;

        String weaponTheme = of(weapon);
        // A shared steel theme earns only 5, so the fallback theme counts for less than a real
        // thematic match.
        if (weaponTheme.equals(theme)) s += theme.equals("steel") ? 5 : 18;

        // Words shared by the outfit and weapon names count too.
        Set<String> outfitWords = new HashSet<>(Arrays.asList(out[out.length - 1].split("_")));
        outfitWords.removeAll(Set.of("armor", "armour", "set", "of", "the", "a"));
        // Each weapon word found among the outfit words adds 8, and a weapon word that repeats
        // counts each time.
        for (String word : path.split("_")) if (outfitWords.contains(word)) s += 8;

        if (theme.equals("eastern") && family.equals("katana")) s += 22;
        if (theme.equals("rogue") && (family.equals("dagger") || family.equals("straight_sword"))) s += 8;
        if (theme.equals("royal") && (family.equals("greatsword") || family.equals("colossal"))) s += 6;
        if (theme.equals("blood") && (family.equals("katana") || family.equals("curved_greatsword"))) s += 5;
        return s;
    }

    private static boolean has(String p, String... words) {
        for (String w : words) if (p.contains(w)) return true;
        return false;
    }
}
