/*
 * Defines every tunable setting for invasions, invader makeup and diagnostics as ForgeConfigSpec
 * value handles. All of them are created in one static block that nests them under the TOML tables
 * "invasions", "invader" and "debug", then builds SPEC from the same builder. Other code reads a
 * setting by calling get() on its handle, so the stored value, not the Java default, is what takes
 * effect. Three static helpers replace a stored list that still equals a retired default with the
 * current one; the weapon one may also route weights through WeaponPool. currentSpells resolves
 * the spell pool through SpellPolicy.
 */
package com.welneto.config;

import com.welneto.compat.WeaponPool;
import com.welneto.pvp.SpellPolicy;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Settings for invasions, the invaders themselves and diagnostics.
 */
public final class InvaderConfig {
    /**
     * The finished specification, built as the last statement of the static initializer once every
     * define call has run, so a define placed after that build would not belong to it. Forge value
     * handles refuse get() until the config behind this spec has been loaded.
     */
    public static final ForgeConfigSpec SPEC;

    /**
     * This block and the two below it are stored in the "invasions" table. Each field is assigned
     * exactly once inside the static block, as Java requires for a static final left unassigned at
     * its declaration.
     */
    public static final ForgeConfigSpec.BooleanValue AMBIENT_INVASIONS;
    /**
     * Both interval bounds are game ticks (20 per second), each range-checked on its own from 200
     * ticks (10 seconds) to 20*60*60*24 = 1,728,000 ticks (one day); this spec does not tie the
     * minimum to the maximum.
     */
    public static final ForgeConfigSpec.IntValue AMBIENT_MIN_INTERVAL;
    public static final ForgeConfigSpec.IntValue AMBIENT_MAX_INTERVAL;
    /**
     * A probability from 0.0 to 1.0 applied to each eligible ambient roll; at the default 0.10
     * roughly one roll in ten sends an invader.
     */
    public static final ForgeConfigSpec.DoubleValue AMBIENT_CHANCE;
    /**
     * Stored under the key "minDistanceFromSpawn"; Java field names and TOML keys differ
     * throughout, and it is the key string, not the field, whose renaming orphans a stored value.
     */
    public static final ForgeConfigSpec.IntValue MIN_DISTANCE_FROM_SPAWN;
    /**
     * List handles are typed List<? extends String> because that is what ForgeConfigSpec's
     * defineList returns for string elements; callers read these lists rather than add to them.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> DIMENSIONS;
    public static final ForgeConfigSpec.BooleanValue REQUIRE_SURFACE;
    public static final ForgeConfigSpec.IntValue SPAWN_DISTANCE;

    /**
     * Chance, cooldowns and item durations for structure-triggered invasions and the apples, all
     * still in the "invasions" table.
     */
    public static final ForgeConfigSpec.DoubleValue STRUCTURE_CHANCE;
    /**
     * Both cooldowns are whole minutes from 0 to 1440 (one day); 0 removes the wait.
     */
    public static final ForgeConfigSpec.IntValue COOLDOWN_NEW_PLACE;
    public static final ForgeConfigSpec.IntValue COOLDOWN_SAME_PLACE;
    /**
     * The two apple factors multiply cooldown lengths, per their descriptions: with defaults, a
     * 20-minute new-place cooldown becomes 40 minutes under the longer factor 2.0 and 10 minutes
     * under the shorter factor 0.5.
     */
    public static final ForgeConfigSpec.DoubleValue APPLE_LONGER;
    public static final ForgeConfigSpec.DoubleValue APPLE_SHORTER;
    /**
     * Duration in hours of play, 1 to 240, default 8.
     */
    public static final ForgeConfigSpec.IntValue APPLE_HOURS;
    /**
     * Per its description the tongue quarters cooldowns, doubles the structure chance and triples
     * the ambient chance, so with defaults a 20-minute cooldown becomes 5 and the 0.10 ambient
     * chance becomes 0.30.
     */
    public static final ForgeConfigSpec.IntValue TONGUE_MINUTES;
    /**
     * Matched against structure ids whole or as a fragment, as described at its define call.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> STRUCTURE_BLACKLIST;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> STRUCTURE_THEMES;
    /**
     * Radius in blocks, 8 to 256, default 48.
     */
    public static final ForgeConfigSpec.IntValue BOSS_RANGE;

    /**
     * Phantom timings, recharge times and boss ids; these also land in the "invasions" table,
     * since they are defined before its pop.
     */
    public static final ForgeConfigSpec.IntValue ORANGE_MINUTES;
    public static final ForgeConfigSpec.IntValue ORANGE_RECHARGE;
    public static final ForgeConfigSpec.IntValue BLUE_RECHARGE;
    public static final ForgeConfigSpec.IntValue RED_RECHARGE;
    /**
     * Probability from 0.0 to 1.0 that a blue hunter comes to help after a red invades.
     */
    public static final ForgeConfigSpec.DoubleValue BLUE_HELP_CHANCE;
    /**
     * Tier bounds for phantoms, each range-checked separately within 1 to 10 (defaults 4 and 8).
     */
    public static final ForgeConfigSpec.IntValue PHANTOM_TIER_MIN;
    public static final ForgeConfigSpec.IntValue PHANTOM_TIER_MAX;
    /**
     * Minutes, 1 to 120, default 10.
     */
    public static final ForgeConfigSpec.IntValue RED_CALL_MINUTES;
    /**
     * Extra boss ids or id fragments; empty by default.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> BOSS_ENTITIES;

    /**
     * From here down to the debug flags every handle is stored in the "invader" table.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> NAMES;
    /**
     * Entries are '<archetype> <weight>' strings; weights are relative, so with the twenty
     * defaults summing to 212, duelist's 22 is about 10 %.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> ARCHETYPE_WEIGHTS;
    /**
     * currentWeaponClasses takes this handle's stored list and substitutes the current default
     * when it equals a retired one.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> WEAPON_CLASSES;
    /**
     * Per-class item lists; the default lines come from WeaponPool.configLines(null), evaluated
     * once while the class initialises.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> CLASS_WEAPONS;
    /**
     * Outfits default on, their share 0.4, and modded weapons off.
     */
    public static final ForgeConfigSpec.BooleanValue MODDED_OUTFITS;
    public static final ForgeConfigSpec.DoubleValue MODDED_OUTFIT_SHARE;
    public static final ForgeConfigSpec.BooleanValue MODDED_WEAPONS;
    /**
     * Share from 0.0 to 1.0, stored under the key "outfitEnchantShare", of modded-outfit invaders
     * at tier 3 or more that are enchanted.
     */
    public static final ForgeConfigSpec.DoubleValue GEAR_ENCHANT_SHARE;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> GEAR_EXCLUSIONS;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> GEAR_OUTFIT_RULES;
    /**
     * Both gear flags default to on.
     */
    public static final ForgeConfigSpec.BooleanValue TIER_GEAR;
    public static final ForgeConfigSpec.BooleanValue MATERIAL_ARMOUR;
    /**
     * Capped at 0.25; per its description tier 10 uses the full value, tier 9 two thirds and tier
     * 8 one third, so the default 0.06 gives 0.04 at tier 9 and 0.02 at tier 8.
     */
    public static final ForgeConfigSpec.DoubleValue LEGENDARY_CHANCE;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> LEGENDARY_WEAPONS;
    /**
     * Grip weights; currentGrips maps the retired four-entry default to DEFAULT_GRIPS.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> GRIPS;
    /**
     * A single item id string, default "minecraft:torch", not a list.
     */
    public static final ForgeConfigSpec.ConfigValue<String> ONE_HAND_OFFHAND;
    /**
     * Spell ids, resolved through currentSpells, where an empty list has its own meaning.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> INVADER_SPELLS;

    /**
     * Combines the stored spell list with the active SpellPolicy, reading both on every call, so a
     * config reload or a policy change shows up on the next call.
     */
    public static List<String> currentSpells() {
        // Fetched first because both branches below need it; how it decides is up to SpellPolicy.
        var policy = SpellPolicy.current();
        List<? extends String> configuredIds = INVADER_SPELLS.get();
        // An empty stored list returns the policy's allowedIds as they are; a nonempty list is
        // handed to permittedPool, which, per the setting's description, narrows the pool and
        // leaves out unknown and disabled ids.
        return configuredIds.isEmpty() ? policy.allowedIds() : policy.permittedPool(configuredIds);
    }

    /**
     * Current class weights, summing to 100 (20+25+20+10+10+15), so straight_sword is picked about
     * a quarter of the time. Declared above the static block so it is already set when defineList
     * takes it as a default; static initialisers run in textual order, and a later declaration
     * would still be null there.
     */
    public static final List<String> DEFAULT_WEAPON_CLASSES = List.of(
            "katana 20", "straight_sword 25", "greatsword 20",
            "greataxe 10", "curved_greatsword 10", "colossal 15"
    );
    /**
     * Current grips, 40+40+20 = 100, with no shield entry, unlike the retired default currentGrips
     * recognises; also initialised before the static block that uses it.
     */
    public static final List<String> DEFAULT_GRIPS = List.of("two_hand 40", "one_hand 40", "powerstance 20");

    /** A list still at one of the old defaults follows the current default. */
    public static List<? extends String> currentWeaponClasses(List<? extends String> configured) {
        // When WeaponPool is active the same retired-default check runs, but the chosen list
        // passes through WeaponPool.weights before being returned; otherwise it is returned as is.
        if (WeaponPool.active()) {
            // The first retired default, five classes summing to 100. List.equals is
            // order-sensitive and works across List implementations, so a stored list in another
            // order or with any changed weight counts as customised and is kept.
            List<String> legacy = List.of("straight_sword 30", "greatsword 20", "katana 20", "curved_greatsword 15", "colossal 15");
            // The second retired default is the first plus "greataxe 15" at the end (total 115);
            // the ArrayList copy is needed because a List.of list is immutable and rejects add.
            ArrayList<String> legacyAxe = new ArrayList<>(legacy); legacyAxe.add("greataxe 15");
            // Example: a stored list equal to the six-entry list with greataxe last fails the
            // second inequality, so DEFAULT_WEAPON_CLASSES, not the stored list, goes to
            // WeaponPool.weights.
            return WeaponPool.weights(!configured.equals(legacy) && !configured.equals(legacyAxe) ? configured : DEFAULT_WEAPON_CLASSES);
        }
        // The same two retired lists, rebuilt for the inactive branch; configured must not be
        // null, since equals is called on it.
        List<String> old = List.of("straight_sword 30", "greatsword 20", "katana 20", "curved_greatsword 15", "colossal 15");
        ArrayList<String> oldAxe = new ArrayList<>(old); oldAxe.add("greataxe 15");
        // Any other list, an empty one included, is returned unchanged.
        return !configured.equals(old) && !configured.equals(oldAxe) ? configured : DEFAULT_WEAPON_CLASSES;
    }

    /** A list still at the old default follows the current default. */
    public static List<? extends String> currentGrips(List<? extends String> configured) {
        // Only an exact match with the four-entry retired list containing shield maps to
        // DEFAULT_GRIPS; a stored list with even one weight changed, such as "two_hand 26", is
        // returned unchanged.
        return configured.equals(List.of("two_hand 25", "one_hand 30", "shield 15", "powerstance 30")) ? DEFAULT_GRIPS : configured;
    }

    /**
     * Archetype-to-weight-class entries; per the description, unlisted archetypes count as medium.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> ARMOUR;
    /**
     * Lowest rolled tier, 1 to 10, default 3; checked separately from the maximum below.
     */
    public static final ForgeConfigSpec.IntValue TIER_MIN;

    /**
     * Highest rolled tier, 1 to 10, default 8.
     */
    public static final ForgeConfigSpec.IntValue TIER_MAX;

    /**
     * Probability from 0.0 to 1.0 that a single roll merges two archetypes; default 0.35.
     */
    public static final ForgeConfigSpec.DoubleValue MERGE_CHANCE;
    /**
     * Ten health values, tiers 1 to 10 in order; the element validator accepts any Number, so
     * whole and decimal values both load.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends Number>> HEALTH_BY_TIER;
    /**
     * Per-tier damage share counted from tier 1, so at the default 0.05 tier 10 hits 9 × 0.05 = 45
     * % harder than tier 1.
     */
    public static final ForgeConfigSpec.DoubleValue DAMAGE_PER_TIER;
    /**
     * Per-class set lists; currentArmourLooks swaps a retired list for DEFAULT_ARMOUR_LOOKS.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> ARMOUR_LOOKS;
    /**
     * Weapon art entries in the pipe-separated format described at their define call.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> INVADER_ARTS;
    /**
     * Default 0.8 of invaders at tier 3 or more.
     */
    public static final ForgeConfigSpec.DoubleValue ART_SHARE;
    /**
     * Share from 0.0 to 1.0 of unthemed invasions that send a player-made invader when the world
     * has one; 0 disables it.
     */
    public static final ForgeConfigSpec.DoubleValue MADE_SHARE;

    /**
     * Display, teleport and healing behaviour, also stored in the "invader" table.
     */
    public static final ForgeConfigSpec.BooleanValue SHOW_NAMES;
    public static final ForgeConfigSpec.BooleanValue TELEPORT;
    /**
     * Distance in blocks, 8 to 256, default 32.
     */
    public static final ForgeConfigSpec.IntValue TELEPORT_FAR;
    /**
     * Seconds without getting a block closer, 1 to 60, default 5.
     */
    public static final ForgeConfigSpec.IntValue TELEPORT_STUCK_SECONDS;
    /**
     * Heals per duel, 0 to 20, default 2; 0 removes healing.
     */
    public static final ForgeConfigSpec.IntValue INVADER_FLASKS;
    /**
     * Health fraction from 0.0 to 1.0; at the default 0.45, an invader with 100 maximum health
     * looks for room to heal below 45.
     */
    public static final ForgeConfigSpec.DoubleValue HEAL_BELOW;
    /**
     * This flag and the two after it are stored in the "debug" table.
     */
    public static final ForgeConfigSpec.BooleanValue LOG_DECISIONS;
    public static final ForgeConfigSpec.BooleanValue SHOW_BRAIN;
    public static final ForgeConfigSpec.BooleanValue RECORD_FIGHTS;

    /**
     * One of five retired armour-look defaults kept only so currentArmourLooks can recognise a
     * stored list equal to it. Each holds four strings, one per class: light, medium, heavy and
     * ultra. They must stay character-for-character identical, or a stored copy would no longer
     * match and would be kept as customised.
     */
    public static final List<String> LEGACY_ARMOUR_LOOKS = List.of(
            "light bks_armour:saxon_tunic+open_pot bks_armour:nasal_helm_kit-leggings+open_pot minecraft:leather",
            "medium bks_armour:byrnie bks_armour:haubergeon-boots+comb_burgonet bks_armour:lorica_hamata+comb_burgonet"
                    + " bks_armour:lamellar bks_armour:vambraced_mail-chestplate-leggings-boots"
                    + " bks_armour:surcoated_harness-chestplate-leggings-boots bks_invaders:spartan minecraft:chainmail",
            "heavy bks_armour:hound bks_armour:kettle bks_armour:rus_lamellar+zischagge bks_armour:rus_scale+three_bar_pot"
                    + " bks_armour:gothic_harness-boots bks_armour:northern_harness-boots bks_armour:greyjoy_harness-boots+closed_burgonet"
                    + " bks_armour:barbute_harness bks_armour:churburg_harness bks_armour:cuirassier_harness"
                    + " bks_armour:kastenbrust bks_armour:gilded_kastenbrust bks_armour:half_armour bks_armour:blued_half_armour minecraft:iron",
            "ultra bks_armour:steppe bks_armour:bastion bks_armour:sallet_knight bks_armour:plate_harness bks_armour:white_harness"
                    + " bks_armour:kuttenberg_plate bks_armour:blackened_gothic bks_armour:maximilian_harness bks_armour:jousting_harness"
                    + " bks_armour:gilded_jousting bks_armour:regal minecraft:netherite");

    /**
     * Another retired default that currentArmourLooks compares as a whole list; editing any entry
     * stops it matching stored copies.
     */
    public static final List<String> PREVIOUS_BK_ARMOUR_LOOKS = List.of(
            "light bks_armor:black_knife bks_armor:blackflame_monk bks_armor:blue_cloth bks_armor:blue_silver bks_armor:confessor bks_armor:eccentric bks_armor:foot_soldier bks_armor:noble bks_armor:zamor bks_armor:sellsword bks_armor:snow_witch",
            "medium bks_armor:carian_knight bks_armor:cleanrot_knight bks_armor:godrick_soldier bks_armor:hoslow bks_armor:iron bks_armor:kaiden bks_armor:raging_wolf bks_armor:royal_knight bks_armor:royal_remains bks_armor:vagabond_knight bks_armor:silver_grooved bks_armor:dragonslayer bks_armor:night bks_armor:armour_of_the_sun bks_armor:sunless bks_armor:dancer",
            "heavy bks_armor:banished_knight bks_armor:bloodhound_knight bks_armor:briar bks_armor:cuckoo_knight bks_armor:elden_lord bks_armor:godrick_knight bks_armor:knight bks_armor:nights_cavalry bks_armor:scaled bks_armor:alva bks_armor:oathseeker_knight bks_armor:rakshasa bks_armor:rellana bks_armor:morne bks_armor:outrider_knight bks_armor:faraam",
            "ultra bks_armor:beast_champion bks_armor:blaidd bks_armor:crucible_axe bks_armor:general_radahn bks_armor:tree_sentinel bks_armor:veteran bks_armor:steel bks_armor:drakeblood bks_armor:black_knight bks_armor:solitude bks_armor:verdigris bks_armor:exile bks_armor:cathedral_knight bks_armor:gundyr bks_armor:winged_knight bks_armor:lionel");

    /**
     * Retired default matched only as a whole list; equality is per element, so each class string
     * must stay one unbroken string.
     */
    public static final List<String> PREVIOUS_REVIEW_ARMOUR_LOOKS = List.of(
            "light bks_armor:black_knife bks_armor:blue_cloth bks_armor:blue_silver bks_armor:confessor bks_armor:eccentric bks_armor:foot_soldier bks_armor:noble bks_armor:zamor bks_armor:sellsword bks_armor:snow_witch bks_armor:bandit bks_armor:vulgar_militia bks_armor:godrick_foot_soldier bks_armor:raya_lucaria_foot_soldier bks_armor:leyndell_foot_soldier bks_armor:radahn_foot_soldier bks_armor:haligtree_foot_soldier bks_armor:mausoleum_foot_soldier bks_armor:highwayman bks_armor:road_bandit bks_armor:astrologer bks_armor:aristocrat bks_armor:blue_festive bks_armor:old_aristocrat bks_armor:page bks_armor:spellblade bks_armor:traveler bks_armor:ordained",
            "medium bks_armor:blackflame_monk bks_armor:carian_knight bks_armor:cleanrot_knight bks_armor:godrick_soldier bks_armor:hoslow bks_armor:iron bks_armor:kaiden bks_armor:raging_wolf bks_armor:royal_knight bks_armor:royal_remains bks_armor:vagabond_knight bks_armor:silver_grooved bks_armor:dragonslayer bks_armor:armour_of_the_sun bks_armor:sunless bks_armor:dancer bks_armor:raya_lucaria_soldier bks_armor:leyndell_soldier bks_armor:redmane_soldier bks_armor:haligtree_soldier bks_armor:mausoleum_soldier bks_armor:errant_sorcerer bks_armor:fire_knight bks_armor:mirrah_chain bks_armor:northern bks_armor:deserter",
            "heavy bks_armor:banished_knight bks_armor:bloodhound_knight bks_armor:briar bks_armor:cuckoo_knight bks_armor:elden_lord bks_armor:godrick_knight bks_armor:knight bks_armor:nights_cavalry bks_armor:scaled bks_armor:alva bks_armor:night bks_armor:oathseeker_knight bks_armor:rakshasa bks_armor:rellana bks_armor:morne bks_armor:outrider_knight bks_armor:faraam bks_armor:leyndell_knight bks_armor:redmane_knight bks_armor:gelmir_knight bks_armor:haligtree_knight bks_armor:mausoleum_knight bks_armor:exile_soldier bks_armor:messmer_soldier bks_armor:millwood",
            "ultra bks_armor:beast_champion bks_armor:blaidd bks_armor:crucible_axe bks_armor:general_radahn bks_armor:tree_sentinel bks_armor:veteran bks_armor:steel bks_armor:drakeblood bks_armor:black_knight bks_armor:solitude bks_armor:verdigris bks_armor:exile bks_armor:cathedral_knight bks_armor:gundyr bks_armor:winged_knight bks_armor:lionel"
    );

    /**
     * Retired default with the same four-class layout, recognised by currentArmourLooks.
     */
    public static final List<String> PREVIOUS_TREE_SENTINEL_ARMOUR_LOOKS = List.of(
            "light bks_armor:black_knife bks_armor:blue_cloth bks_armor:blue_silver bks_armor:confessor bks_armor:eccentric bks_armor:noble bks_armor:zamor bks_armor:sellsword bks_armor:snow_witch bks_armor:bandit bks_armor:vulgar_militia bks_armor:godrick_foot_soldier bks_armor:raya_lucaria_foot_soldier bks_armor:leyndell_foot_soldier bks_armor:radahn_foot_soldier bks_armor:haligtree_foot_soldier bks_armor:mausoleum_foot_soldier bks_armor:highwayman bks_armor:astrologer bks_armor:aristocrat bks_armor:blue_festive bks_armor:old_aristocrat bks_armor:page bks_armor:spellblade bks_armor:traveler bks_armor:ordained",
            "medium bks_armor:oathseeker_knight bks_armor:blackflame_monk bks_armor:carian_knight bks_armor:cleanrot_knight bks_armor:godrick_soldier bks_armor:hoslow bks_armor:iron bks_armor:kaiden bks_armor:raging_wolf bks_armor:royal_knight bks_armor:royal_remains bks_armor:vagabond_knight bks_armor:silver_grooved bks_armor:dragonslayer bks_armor:armour_of_the_sun bks_armor:sunless bks_armor:dancer bks_armor:raya_lucaria_soldier bks_armor:leyndell_soldier bks_armor:redmane_soldier bks_armor:haligtree_soldier bks_armor:mausoleum_soldier bks_armor:errant_sorcerer bks_armor:fire_knight bks_armor:mirrah_chain bks_armor:northern bks_armor:deserter",
            "heavy bks_armor:banished_knight bks_armor:bloodhound_knight bks_armor:briar bks_armor:cuckoo_knight bks_armor:elden_lord bks_armor:godrick_knight bks_armor:knight bks_armor:nights_cavalry bks_armor:scaled bks_armor:alva bks_armor:night bks_armor:rakshasa bks_armor:rellana bks_armor:morne bks_armor:outrider_knight bks_armor:faraam bks_armor:leyndell_knight bks_armor:redmane_knight bks_armor:gelmir_knight bks_armor:haligtree_knight bks_armor:mausoleum_knight bks_armor:exile_soldier bks_armor:messmer_soldier bks_armor:millwood",
            "ultra bks_armor:beast_champion bks_armor:blaidd bks_armor:crucible_axe bks_armor:general_radahn bks_armor:tree_sentinel bks_armor:veteran bks_armor:steel bks_armor:drakeblood bks_armor:black_knight bks_armor:solitude bks_armor:verdigris bks_armor:exile bks_armor:cathedral_knight bks_armor:gundyr bks_armor:winged_knight bks_armor:lionel"
    );

    /**
     * Retired default; the blank line inside the List.of call does not affect its elements, and
     * its ultra entry has no tree_sentinel set.
     */
    public static final List<String> PREVIOUS_ARMOR_2_ARMOUR_LOOKS = List.of(
            "light bks_armor:black_knife bks_armor:blue_cloth bks_armor:blue_silver bks_armor:confessor bks_armor:eccentric bks_armor:noble bks_armor:zamor bks_armor:sellsword bks_armor:snow_witch bks_armor:bandit bks_armor:vulgar_militia bks_armor:godrick_foot_soldier bks_armor:raya_lucaria_foot_soldier bks_armor:leyndell_foot_soldier bks_armor:radahn_foot_soldier bks_armor:haligtree_foot_soldier bks_armor:mausoleum_foot_soldier bks_armor:highwayman bks_armor:astrologer bks_armor:aristocrat bks_armor:blue_festive bks_armor:old_aristocrat bks_armor:page bks_armor:spellblade bks_armor:traveler bks_armor:ordained",
            "medium bks_armor:oathseeker_knight bks_armor:blackflame_monk bks_armor:carian_knight bks_armor:cleanrot_knight bks_armor:godrick_soldier bks_armor:hoslow bks_armor:iron bks_armor:kaiden bks_armor:raging_wolf bks_armor:royal_knight bks_armor:royal_remains bks_armor:vagabond_knight bks_armor:silver_grooved bks_armor:dragonslayer bks_armor:armour_of_the_sun bks_armor:sunless bks_armor:dancer bks_armor:raya_lucaria_soldier bks_armor:leyndell_soldier bks_armor:redmane_soldier bks_armor:haligtree_soldier bks_armor:mausoleum_soldier bks_armor:errant_sorcerer bks_armor:fire_knight bks_armor:mirrah_chain bks_armor:northern bks_armor:deserter",
            "heavy bks_armor:banished_knight bks_armor:bloodhound_knight bks_armor:briar bks_armor:cuckoo_knight bks_armor:elden_lord bks_armor:godrick_knight bks_armor:knight bks_armor:nights_cavalry bks_armor:scaled bks_armor:alva bks_armor:night bks_armor:rakshasa bks_armor:rellana bks_armor:morne bks_armor:outrider_knight bks_armor:faraam bks_armor:leyndell_knight bks_armor:redmane_knight bks_armor:gelmir_knight bks_armor:haligtree_knight bks_armor:mausoleum_knight bks_armor:exile_soldier bks_armor:messmer_soldier bks_armor:millwood",

            "ultra bks_armor:beast_champion bks_armor:blaidd bks_armor:crucible_axe bks_armor:general_radahn bks_armor:veteran bks_armor:steel bks_armor:drakeblood bks_armor:black_knight bks_armor:solitude bks_armor:verdigris bks_armor:exile bks_armor:cathedral_knight bks_armor:gundyr bks_armor:winged_knight bks_armor:lionel"
    );

    /**
     * Current armour-look default, used both as the defineList default and as the list
     * currentArmourLooks returns for any retired one. Declared above the static block so it is set
     * when defineList reads it. Each string is '<class> <set> ...', with one set chosen evenly per
     * invader, as described at its define call.
     */
    public static final List<String> DEFAULT_ARMOUR_LOOKS = List.of(
            "light bks_armor:blue_cloth bks_armor:confessor bks_armor:noble bks_armor:snow_witch bks_armor:bandit bks_armor:vulgar_militia bks_armor:godrick_foot_soldier bks_armor:raya_lucaria_foot_soldier bks_armor:leyndell_foot_soldier bks_armor:radahn_foot_soldier bks_armor:haligtree_foot_soldier bks_armor:mausoleum_foot_soldier bks_armor:highwayman bks_armor:astrologer bks_armor:aristocrat bks_armor:blue_festive bks_armor:old_aristocrat bks_armor:page bks_armor:spellblade bks_armor:traveler bks_armor:ordained",
            "medium bks_armor:black_knife bks_armor:blue_silver bks_armor:eccentric bks_armor:zamor bks_armor:sellsword bks_armor:oathseeker_knight bks_armor:blackflame_monk bks_armor:carian_knight bks_armor:godrick_soldier bks_armor:hoslow bks_armor:iron bks_armor:kaiden bks_armor:raging_wolf bks_armor:royal_knight bks_armor:royal_remains bks_armor:vagabond_knight bks_armor:sunless bks_armor:raya_lucaria_soldier bks_armor:leyndell_soldier bks_armor:redmane_soldier bks_armor:haligtree_soldier bks_armor:mausoleum_soldier bks_armor:errant_sorcerer bks_armor:fire_knight bks_armor:mirrah_chain bks_armor:northern bks_armor:deserter bks_armor:bloodhound_knight bks_armor:night",
            "heavy bks_armor:cleanrot_knight bks_armor:silver_grooved bks_armor:dragonslayer bks_armor:armour_of_the_sun bks_armor:dancer bks_armor:banished_knight bks_armor:cuckoo_knight bks_armor:elden_lord bks_armor:godrick_knight bks_armor:knight bks_armor:nights_cavalry bks_armor:scaled bks_armor:alva bks_armor:rakshasa bks_armor:rellana bks_armor:outrider_knight bks_armor:faraam bks_armor:leyndell_knight bks_armor:redmane_knight bks_armor:gelmir_knight bks_armor:haligtree_knight bks_armor:mausoleum_knight bks_armor:exile_soldier bks_armor:messmer_soldier bks_armor:millwood bks_armor:beast_champion bks_armor:blaidd",

            "ultra bks_armor:briar bks_armor:morne bks_armor:crucible_axe bks_armor:general_radahn bks_armor:veteran bks_armor:steel bks_armor:drakeblood bks_armor:black_knight bks_armor:solitude bks_armor:verdigris bks_armor:exile bks_armor:cathedral_knight bks_armor:gundyr bks_armor:winged_knight bks_armor:lionel"
    );

    static {
        // One builder carries every table: comment() attaches to the next push or define, and
        // push/pop nest TOML tables, so the order of these calls is the layout of the file.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        // Opens "invasions"; every define until the pop that closes this table is stored inside
        // it.
        b.comment("When an invasion happens.").push("invasions");
        // Defaults on; when off, per the description, only the soapstone, spawn eggs and the
        // /invader command start invasions.
        AMBIENT_INVASIONS = b.comment("Whether invaders arrive on their own while you are out in the world.",
                "Turn this off to keep invasions to the soapstone, the spawn eggs and /invader.")
                .define("ambientInvasions", true);
        // Default 6000 ticks is 5 minutes.
        AMBIENT_MIN_INTERVAL = b.comment("Shortest gap between two ambient invasion ROLLS for one player, in ticks.")
                .defineInRange("ambientMinInterval", 6000, 200, 20 * 60 * 60 * 24);
        // Default 18000 ticks is 15 minutes, three times the minimum default.
        AMBIENT_MAX_INTERVAL = b.comment("Longest gap between two ambient invasion rolls for one player, in ticks.")
                .defineInRange("ambientMaxInterval", 18000, 200, 20 * 60 * 60 * 24);
        // Defaults to 0.10.
        AMBIENT_CHANCE = b.comment("Chance an eligible roll actually sends someone. 1.0 is every time.")
                .defineInRange("ambientChance", 0.10, 0.0, 1.0);
        // Structure chance defaults to 0.5; away from structures the ambient chance applies
        // instead, per the description.
        STRUCTURE_CHANCE = b.comment("The chance an invader comes when you enter a structure and your cooldown is over (BK, 29 Sep: \"when he visits",
                "a structure he can be invaded\"). Outside structures the ambient roll above applies (low: \"the chance shall be",
                "low when the player is not near a new location\").")
                .defineInRange("structureChance", 0.5, 0.0, 1.0);
        // The new-place default of 20 minutes is half the same-place default of 40 below.
        COOLDOWN_NEW_PLACE = b.comment("Minutes after an invasion before another can come at a NEW place (BK: \"on cooldown for like 20 minutes\"). Per player.")
                .defineInRange("cooldownNewPlaceMinutes", 20, 0, 1440);
        COOLDOWN_SAME_PLACE = b.comment("Minutes after an invasion before another can come at the SAME place (BK: \"or in the same location after 40 minutes\").")
                .defineInRange("cooldownSamePlaceMinutes", 40, 0, 1440);
        // The lower bound 1.0 keeps this factor from shortening cooldowns; the shorter factor
        // below is capped at 1.0 and floored at 0.05, so it can neither lengthen cooldowns nor
        // make them zero.
        APPLE_LONGER = b.comment("The Apple of Respite: cooldowns times this, for appleHours (BK: \"one apple is making cooldowns longer\").")
                .defineInRange("appleLongerFactor", 2.0, 1.0, 20.0);
        APPLE_SHORTER = b.comment("The Apple of Challenge: cooldowns times this (\"the last one makes the cooldown shorter\"). The Apple of Balance",
                "puts them back to default.")
                .defineInRange("appleShorterFactor", 0.5, 0.05, 1.0);
        APPLE_HOURS = b.comment("How long an apple lasts, in hours of play (BK: \"for 8 hours; does not clear on death but can be cleared by another",
                "apple\").")
                .defineInRange("appleHours", 8, 1, 240);
        // Minutes, 1 to 1440, default 60.
        TONGUE_MINUTES = b.comment("How long the Taunter's Tongue draws invaders, in minutes (BK: \"an item that makes the player encounter more",
                "invaders during one hour\"): cooldowns a quarter, structure chance doubled, ambient chance tripled.")
                .defineInRange("tongueMinutes", 60, 1, 1440);
        // The default holds one namespace prefix ending in a colon, so as a fragment it matches
        // every structure in that namespace.
        STRUCTURE_BLACKLIST = b.comment("Structures no invader comes to, by id or by a part of it (BK: \"better not near Ice and Fire, it is almost only",
                "bosses\"). The colosseum is always left out.")
                .defineList("structureBlacklist", List.of("iceandfire:"), o -> o instanceof String);
        // Lines are tried in order and the first whose fragment occurs in the structure id wins,
        // so order matters: "fortress" comes before "fort", and "pyramid" before "jungle", so an
        // id containing both jungle and pyramid takes the pyramid line. Styles, classes and armour
        // are comma lists; tiers are written 'a-b'.
        STRUCTURE_THEMES = b.comment("Who comes where (BK: \"the invaders who spawn in each location must be themed to it\"). Format:",
                "'<part of the structure id> | <styles> | <weapon classes> | <armour> | <tiers>' - the first line whose part is in the",
                "id wins; styles, classes and armour are comma lists picked from evenly; tiers 'a-b'. No line: anyone, as before.")
                .defineList("structureThemes", List.of(
                        "village | brawler,berserker,duelist,hunter | straight_sword,greatsword | light,medium | 1-5",
                        "outpost | berserker,relentless,hunter | greatsword,curved_greatsword | light,medium | 3-7",
                        "stronghold | knight,sentinel,warden,duelist | straight_sword,greatsword | heavy,ultra | 5-9",
                        "ancient_city | stalker,opportunist,riposte | katana,curved_greatsword | medium | 7-10",
                        "pyramid | stalker,trickster,skirmisher | katana,curved_greatsword | light | 3-7",
                        "jungle | stalker,trickster,hunter | katana,straight_sword | light | 3-7",
                        "temple | stalker,trickster,skirmisher | katana,curved_greatsword | light | 3-7",
                        "fortress | juggernaut,berserker,bulwark | colossal,greatsword | heavy,ultra | 6-10",
                        "bastion | juggernaut,berserker,relentless | colossal,curved_greatsword | heavy,ultra | 6-10",
                        "mansion | riposte,counterpuncher,duelist | katana,straight_sword | medium | 6-9",
                        "end_city | riposte,warden,duelist | katana,colossal | medium,heavy | 8-10",
                        "monument | skirmisher,gambler,spacer | straight_sword,katana | light | 3-7",
                        "shipwreck | skirmisher,gambler,brawler | straight_sword,curved_greatsword | light | 2-6",
                        "ruin | skirmisher,gambler,spacer | straight_sword,katana | light | 2-6",
                        "mineshaft | duelist,opportunist,brawler | straight_sword,greatsword | medium | 2-6",
                        "trial | duelist,counterpuncher,opportunist | straight_sword,katana | medium | 4-8",
                        "castle | knight,vanguard,bulwark,sentinel | straight_sword,greatsword | heavy,ultra | 5-9",
                        "keep | knight,vanguard,sentinel | straight_sword,greatsword | heavy,ultra | 5-9",
                        "fort | knight,vanguard,duelist | straight_sword,greatsword | heavy | 4-8",
                        "tower | spacer,opportunist,sentinel | straight_sword,katana | medium | 4-8",
                        "dungeon | juggernaut,warden,stalker | colossal,greatsword | heavy | 5-9",
                        "crypt | juggernaut,warden,stalker | colossal,greatsword | heavy | 5-9",
                        "tomb | juggernaut,warden,stalker | colossal,greatsword | heavy | 5-9",
                        "catacomb | juggernaut,warden,stalker | colossal,greatsword | heavy | 5-9",
                        "camp | brawler,hunter,gambler | straight_sword,katana | light,medium | 2-6",
                        "house | brawler,hunter,gambler | straight_sword,katana | light,medium | 2-6",
                        "town | brawler,duelist,hunter | straight_sword,greatsword | light,medium | 2-6"
                ), o -> o instanceof String);
        // Blocks, 8 to 256, default 48.
        BOSS_RANGE = b.comment("A boss within this many blocks of you sends invaders home and keeps new ones away (BK: \"if a boss is near, like a",
                "boss bar appearing, they would go home\").")
                .defineInRange("bossRange", 48, 8, 256);
        // Cooperator stay, 1 to 600 minutes, default 30. The three recharge settings that follow
        // use 0 to 1440 minutes, where 0 means no wait.
        ORANGE_MINUTES = b.comment("How long an orange cooperator stays with you, in minutes (BK, 29 Sep: \"would help you for 30 minutes\").")
                .defineInRange("orangeMinutes", 30, 1, 600);
        ORANGE_RECHARGE = b.comment("The Apple of Kinship (summons an orange cooperator) recharges in this many minutes (BK: \"40 minutes cooldown\").")
                .defineInRange("orangeRechargeMinutes", 40, 0, 1440);
        BLUE_RECHARGE = b.comment("The Apple of the Hunter (you are summoned as a blue) recharges in this many minutes (BK: \"blue one same\", 5).")
                .defineInRange("blueRechargeMinutes", 5, 0, 1440);
        RED_RECHARGE = b.comment("The Apple of Blood (you invade as a red) recharges in this many minutes (BK: \"for the invaders one it recharges",
                "for 5 minutes\").")
                .defineInRange("redRechargeMinutes", 5, 0, 1440);
        // Probability from 0.0 to 1.0, default 0.25; per the description it is rolled fifteen
        // seconds after a red invades.
        BLUE_HELP_CHANCE = b.comment("The chance a blue hunter comes to help you, fifteen seconds after a red invades you.")
                .defineInRange("blueHelpChance", 0.25, 0.0, 1.0);
        // Bounds 1 to 10, each checked separately; the default range is 4 to 8.
        PHANTOM_TIER_MIN = b.comment("The tiers of the phantoms the apples bring (cooperators, hosts, hunters, helping reds): from ...")
                .defineInRange("phantomTierMin", 4, 1, 10);
        PHANTOM_TIER_MAX = b.comment("... to this.")
                .defineInRange("phantomTierMax", 8, 1, 10);
        RED_CALL_MINUTES = b.comment("An invasion you make as a red ends after this many minutes if the host still stands.")
                .defineInRange("redCallMinutes", 10, 1, 120);
        // Empty by default; its validator accepts only String elements.
        BOSS_ENTITIES = b.comment("Extra entity ids (or parts of them) that count as bosses, beside the bosses tag, the Wither and the dragon.")
                .defineList("bossEntities", List.of(), o -> o instanceof String);
        // 0 turns the spawn exemption off; the upper bound is 100000 blocks.
        MIN_DISTANCE_FROM_SPAWN = b.comment("No ambient invasions within this many blocks of world spawn. 0 disables the exemption.")
                .defineInRange("minDistanceFromSpawn", 256, 0, 100000);
        // Dimension ids as strings; the default allows only the overworld.
        DIMENSIONS = b.comment("Dimensions ambient invasions may happen in.")
                .defineList("dimensions", List.of("minecraft:overworld"), o -> o instanceof String);
        // Defaults on: only a player who can see the sky is invaded.
        REQUIRE_SURFACE = b.comment("Only invade a player who can see the sky.")
                .define("requireSurface", true);
        // Arrival distance in blocks, 6 to 64, default 20.
        SPAWN_DISTANCE = b.comment("How far from you an invader arrives, in blocks.")
                .defineInRange("spawnDistance", 20, 6, 64);
        // Closes "invasions", so the next push opens a sibling table, not a nested one.
        b.pop();

        // Opens "invader", which holds every define up to its matching pop.
        b.comment("Who the invader is (ambient invasions and the Red Sign Soapstone).").push("invader");
        // Each default entry is 'Name | class | m/f'; the defaults use five of the six weapon
        // classes and list no greataxe names.
        NAMES = b.comment("BK's characters (29 Sep): 'Name | weapon class | m/f' - an invader takes a name listed under its weapon's class",
                "(classWeapons: straight_sword, greatsword, katana, curved_greatsword, colossal), a woman's name a woman's skin, and a",
                "title by its tier and armour: Lord / Lady at tier 9-10, Ser at tier 6-8 in heavy or ultra armour. A name used twice at",
                "once never wears the same skin twice. Old 'Name|Title' lines still work (a man, any weapon).")
                .defineList("names", List.of(
                        "Jaime | straight_sword | m", "Jon | greatsword | m",
                        "Arthur | greatsword | m", "Robert | colossal | m",
                        "Gerold | greatsword | m", "Duncan | straight_sword | m",
                        "Donnel | straight_sword | m", "Robb | greatsword | m",
                        "Dickon | straight_sword | m", "Lyonel | straight_sword | m",
                        "Harwin | curved_greatsword | m", "Roderick | straight_sword | m",
                        "Raymun | colossal | m", "Lucas | curved_greatsword | m",
                        "Manson | katana | m", "Locke | curved_greatsword | m",
                        "Rodrik | straight_sword | m", "Edward | colossal | m",
                        "Mero | curved_greatsword | m", "Aron | greatsword | m",
                        "John | greatsword | m", "Willem | curved_greatsword | m",
                        "Talbert | straight_sword | m", "Uthor | greatsword | m",
                        "Glendon | greatsword | m", "Lyn | straight_sword | m",
                        "Arlan | curved_greatsword | m", "Lorent | curved_greatsword | m",
                        "Lordan | curved_greatsword | m", "Simon | straight_sword | m",
                        "Styr | colossal | m", "Hugh | straight_sword | m",
                        "Jared | greatsword | m", "Otto | colossal | m",
                        "Oswell | straight_sword | m", "Robar | curved_greatsword | m",
                        "Emmett | greatsword | m", "Robin | katana | m",
                        "Parmen | straight_sword | m", "Jack | straight_sword | m",
                        "Cotter | greatsword | m", "Kyle | katana | m",
                        "Eustace | colossal | m", "Hunt | katana | m",
                        "Jory | straight_sword | m", "Rickard | katana | m",
                        "Raff | katana | m", "Karyn | katana | f",
                        "Boros | colossal | m", "Lyle | colossal | m",
                        "Yara | curved_greatsword | f", "Emmon | straight_sword | m",
                        "Stafford | greatsword | m", "Janos | katana | m",
                        "Raynald | greatsword | m", "Bryan | colossal | m",
                        "Daryn | katana | m", "Marlon | colossal | m",
                        "Alan | greatsword | m", "Colin | colossal | m",
                        "Wendel | colossal | m", "Whalen | straight_sword | m",
                        "Horas | straight_sword | m", "Rast | greatsword | m",
                        "Harys | straight_sword | m", "Vaclav | greatsword | m",
                        "Mikulas | greatsword | m", "Ota | straight_sword | m",
                        "Vojtech | straight_sword | m", "Zdenek | greatsword | m",
                        "Borek | greatsword | m", "Ondrej | greatsword | m",
                        "Havel | katana | m", "Jirik | greatsword | m",
                        "Vavrinec | straight_sword | m", "Prokop | straight_sword | m",
                        "Stepan | straight_sword | m", "Vit | katana | m",
                        "Zikmund | katana | m", "Benes | straight_sword | m",
                        "Bohuslav | greatsword | m", "Ctibor | greatsword | m",
                        "Dobes | curved_greatsword | m", "Hynek | straight_sword | m",
                        "Jaros | straight_sword | m", "Oldrich | katana | m",
                        "Pribik | curved_greatsword | m", "Racek | katana | m",
                        "Sobeslav | colossal | m", "Zbynek | greatsword | m",
                        "Jesek | curved_greatsword | m", "Mikes | greatsword | m",
                        "Pesek | greatsword | m", "Radek | greatsword | m",
                        "Borivoj | straight_sword | m", "Matous | greatsword | m",
                        "Bartos | greatsword | m", "Jakoubek | straight_sword | m",
                        "Konrad | greatsword | m", "Ulrich | colossal | m",
                        "Dietrich | colossal | m", "Gerhard | curved_greatsword | m",
                        "Wolfram | colossal | m", "Lambert | greatsword | m",
                        "Anselm | colossal | m", "Godfrey | straight_sword | m",
                        "Baldwin | colossal | m", "Osric | colossal | m",
                        "Walter | greatsword | m", "Reinhard | colossal | m",
                        "Leopold | colossal | m", "Leonhard | greatsword | m",
                        "Horace | straight_sword | m", "Andre | colossal | m",
                        "Alva | straight_sword | m", "Creighton | colossal | m",
                        "Karla | curved_greatsword | f", "Irina | straight_sword | f",
                        "Emma | katana | f", "Gertrude | straight_sword | f",
                        "Alexander | colossal | m", "Kenneth | greatsword | m",
                        "Edgar | colossal | m", "Kristoff | greatsword | m",
                        "Gideon | straight_sword | m", "Rogier | straight_sword | m",
                        "Gaius | colossal | m", "Dane | katana | m",
                        "Ansbach | curved_greatsword | m", "Moore | greatsword | m",
                        "Igon | colossal | m", "Millicent | katana | f",
                        "Leda | straight_sword | f", "Freyja | greatsword | f",
                        "Tanith | straight_sword | f", "Bertram | straight_sword | m",
                        "Cedric | greatsword | m", "Everard | katana | m",
                        "Fulk | straight_sword | m", "Gilbert | straight_sword | m",
                        "Humphrey | straight_sword | m", "Merek | greatsword | m",
                        "Odo | straight_sword | m", "Percival | straight_sword | m",
                        "Ranulf | straight_sword | m", "Theobald | straight_sword | m",
                        "Warin | greatsword | m", "Wystan | greatsword | m",
                        "Tancred | greatsword | m", "Roland | straight_sword | m",
                        "Tristan | katana | m", "Bohemond | greatsword | m",
                        "Aldric | straight_sword | m", "Hereward | curved_greatsword | m",
                        "Ivo | straight_sword | m", "Piers | katana | m",
                        "Alfred | greatsword | m", "Eileen | katana | f",
                        "Henryk | greatsword | m", "Ludwig | greatsword | m",
                        "Laurence | colossal | m", "Maria | katana | f",
                        "Adella | straight_sword | f", "Arianna | katana | f",
                        "Amelia | greatsword | f", "Annalise | straight_sword | f",
                        "Thomas | greatsword | m", "Urbain | straight_sword | m",
                        "Rydell | greatsword | m", "Doran | straight_sword | m",
                        "Freke | straight_sword | m", "Astraea | straight_sword | f",
                        "Adelard | greatsword | m", "Aldous | katana | m",
                        "Amaury | greatsword | m", "Arnulf | straight_sword | m",
                        "Benedikt | straight_sword | m", "Berengar | greatsword | m",
                        "Eudo | greatsword | m", "Gervase | greatsword | m",
                        "Giles | straight_sword | m", "Guiscard | straight_sword | m",
                        "Hamon | straight_sword | m", "Ingram | greatsword | m",
                        "Jocelin | katana | m", "Leofric | katana | m",
                        "Manfred | greatsword | m", "Milo | katana | m",
                        "Norbert | straight_sword | m", "Orderic | straight_sword | m",
                        "Raimund | greatsword | m", "Reginald | greatsword | m",
                        "Rolf | katana | m", "Sigebert | colossal | m",
                        "Tybalt | katana | m", "Walram | curved_greatsword | m",
                        "Wido | katana | m", "Wulfstan | greatsword | m",
                        "Aymer | katana | m", "Radulf | straight_sword | m",
                        "Engelbert | straight_sword | m", "Emeric | katana | m",
                        "Florian | katana | m", "Guntram | curved_greatsword | m",
                        "Hartwig | greatsword | m", "Kasimir | katana | m",
                        "Ludolf | straight_sword | m", "Meinhard | straight_sword | m",
                        "Rupert | colossal | m", "Thietmar | colossal | m"
                ), o -> o instanceof String);
        // Twenty default archetypes whose weights sum to 212; turtle's 10, for example, comes to
        // about 4.7 %.
        ARCHETYPE_WEIGHTS = b.comment("Which autopilot archetypes turn up, and how often. Format: '<archetype> <weight>'.",
                "Damage dealers: berserker, brawler, relentless, juggernaut, gambler, hunter, skirmisher.",
                "Readers: duelist, spacer, stalker, counterpuncher, opportunist, trickster, turtle.",
                "Guards (30-70 % guard or parry; most with a shield on a straight sword): knight, bulwark,",
                "vanguard, sentinel (no shield), warden (no shield).")
                .defineList("archetypes", List.of(
                        "berserker 12", "brawler 14", "hunter 16", "duelist 22", "spacer 14",
                        "stalker 12", "turtle 10", "relentless 10", "juggernaut 8", "gambler 8",
                        "skirmisher 10", "counterpuncher 10", "opportunist 8", "trickster 10",
                        "knight 10", "bulwark 8", "vanguard 8", "sentinel 8", "warden 8", "riposte 6"
                ), o -> o instanceof String);
        // Defaults to 0.35.
        MERGE_CHANCE = b.comment("Chance a rolled invader is a merge of two archetypes rather than one.")
                .defineInRange("mergeChance", 0.35, 0.0, 1.0);
        // Defaults to DEFAULT_WEAPON_CLASSES, so a fresh config already equals the current default
        // and passes through currentWeaponClasses unchanged.
        WEAPON_CLASSES = b.comment("Which weapon classes invaders carry, as a relative rule (BK, 29 Sep). Format: '<class> <weight>'.",
                "Classes: straight_sword, greatsword, katana, curved_greatsword, colossal, greataxe.")
                .defineList("weaponClasses", DEFAULT_WEAPON_CLASSES, o -> o instanceof String);
        // The default is computed once by WeaponPool.configLines(null) during class
        // initialisation, so the stored default does not follow later changes inside WeaponPool.
        CLASS_WEAPONS = b.comment("The items of each class, picked evenly. Format: '<class> <item> <item> ...' (bare names are Armaments').",
                "Armaments 5 uses the complete approved roster; legacy lists remain readable for older installations.")
                .defineList("classWeapons", WeaponPool.configLines(null), o -> o instanceof String);
        TIER_GEAR = b.comment("Automatic invaders favour diamond/refined and netherite/raw Armaments variants as tier rises.").define("tierGear", true);
        MATERIAL_ARMOUR = b.comment("Give invader armour a coherent iron, gold, diamond or netherite finish, weighted by tier. Cosmetic only.").define("materialArmour", true);
        // Range 0.0 to 0.25, default 0.06.
        LEGENDARY_CHANCE = b.comment("Legendary chance at tier 10 within an eligible weapon class. Tier 8 gets one third, tier 9 two thirds; lower tiers none.").defineInRange("legendaryChance", 0.06, 0.0, 0.25);
        // Default lines from WeaponPool.configLines(true), also computed once during class
        // initialisation.
        LEGENDARY_WEAPONS = b.comment("Rare automatic weapons, grouped by class. Missing items are skipped; weapon drops are governed separately.").defineList("legendaryWeapons", WeaponPool.configLines(true), o -> o instanceof String);
        // Defaults to DEFAULT_GRIPS, which currentGrips also substitutes for the retired grip
        // list.
        GRIPS = b.comment("Relative grip weights. Automatic one_hand rolls choose magic/shield/mixed by weapon class.",
                "Explicit shield remains supported. Personality does not alter these probabilities.")
                .defineList("grips", DEFAULT_GRIPS, o -> o instanceof String);
        // Uses defineListAllowEmpty because an empty list is both the default and a meaningful
        // setting, which currentSpells turns into the policy's full allowedIds.
        INVADER_SPELLS = b.comment("NPC spell pool. Empty follows BK's approved assignments; a nonempty list narrows that pool.",
                "Magic users remember six distinct permitted spells. Unknown and disabled ids are excluded.",
                "The loadout does not bypass the NPC casting controller's resource, reach or timing gates.")
                .defineListAllowEmpty("invaderSpells", List.of(), o -> o instanceof String);
        // Defined with a String default, so only the value's type is checked, not whether it names
        // an item.
        ONE_HAND_OFFHAND = b.comment("What a one-handed invader holds in the off hand (anything that is not a weapon or a shield).")
                .define("oneHandOffhand", "minecraft:torch");
        // Twenty default archetype entries covering all four classes: seven light, eight medium,
        // three heavy and two ultra.
        ARMOUR = b.comment("How heavy each style's armour is: light (poise 60, +20 % damage), medium (80), heavy (100, +20 health,",
                "+40 from tier 7), ultra (120, +40 health, +60 from tier 7). It gives no armour points and no damage",
                "reduction (BK, 29 Sep). Format: '<archetype> <light|medium|heavy|ultra>'; unlisted styles are medium.")
                .defineList("armour", List.of(
                        "berserker light", "relentless light", "hunter light", "skirmisher light",
                        "spacer light", "stalker light", "trickster light",
                        "brawler medium", "gambler medium", "duelist medium", "counterpuncher medium",
                        "opportunist medium", "sentinel medium", "warden medium", "riposte medium",
                        "knight heavy", "vanguard heavy", "turtle heavy",
                        "juggernaut ultra", "bulwark ultra"
                ), o -> o instanceof String);
        // The two tier bounds are validated separately within 1 to 10.
        TIER_MIN = b.comment("Lowest tier (1-10) a rolled invader can be.")
                .defineInRange("tierMin", 3, 1, 10);
        TIER_MAX = b.comment("Highest tier (1-10) a rolled invader can be.")
                .defineInRange("tierMax", 8, 1, 10);
        // The (Number) cast on the first element makes List.of infer a List<Number>, matching the
        // handle's element type. Tiers 1 to 3 share 50.0 and tier 10 has 140.0.
        HEALTH_BY_TIER = b.comment("An invader's health at tiers 1 to 10 (BK, 29 Sep), before its armour's bonus.")
                .defineList("healthByTier", List.of(
                        (Number) 50.0, 50.0, 50.0, 60.0, 70.0, 80.0, 90.0, 100.0, 120.0, 140.0), o -> o instanceof Number);
        // Range 0.0 to 1.0, default 0.05.
        DAMAGE_PER_TIER = b.comment("Extra damage for every tier above the first, as a share (0.05: tier 10 hits 45 % harder than tier 1).")
                .defineInRange("damagePerTier", 0.05, 0.0, 1.0);
        // Entries are '<classes> | <clip> | <cooldown seconds> | <range blocks>', with classes
        // space-separated, so an entry naming several classes serves all of them. Default
        // cooldowns run from 3 seconds for the thrust to 16.
        INVADER_ARTS = b.comment("The weapon arts invaders cast (BK, 29 Sep: invaders see weapon skills and use them): '<classes> | <art clip> | <cooldown",
                "seconds> | <range blocks>' - an invader of tier 3 or more takes one art listed for its weapon class and casts its clip as a",
                "contextual skill; range is how far off it is worth casting from. Thrust/stance have short tactical cooldowns.")
                .defineList("invaderArts", List.of(
                        "greatsword colossal curved_greatsword greataxe | bks_weapon_arts:biped/greatsword/biped_greatsword_weapon_art_lions_claw | 16 | 6",
                    "greatsword colossal curved_greatsword straight_sword spear | bks_weapon_arts:biped/greatsword/biped_greatsword_weapon_art_impaling_thrust | 3 | 5",
                    "greatsword colossal curved_greatsword | bks_weapon_arts:biped/greatsword/biped_greatsword_weapon_art_spinning_slash1 | 12 | 4",
                    "greatsword colossal curved_greatsword straight_sword greataxe | bks_weapon_arts:biped/greatsword/biped_greatsword_weapon_art_sword_dance | 10 | 5",
                    "greatsword colossal curved_greatsword | bks_weapon_arts:biped/greatsword/biped_greatsword_weapon_art_stance_attack2 | 4 | 5",
                    "greatsword colossal curved_greatsword straight_sword | bks_weapon_arts:biped/greatsword/biped_greatsword_weapon_art_vacuum_slash | 10 | 14",
                        "katana | bks_weapon_arts:biped/katana/biped_katana_weapon_art_stance_attack2 | 4 | 5",
                        "straight_sword | bks_weapon_arts:biped/arts/stance_attack1 | 4 | 5",
                        "greatsword colossal curved_greatsword straight_sword greataxe | bks_weapon_arts:biped/arts/stomp_attack | 12 | 5"
                ), o -> o instanceof String);
        // Default 0.8; per the description, no invader below tier 3 carries an art.
        ART_SHARE = b.comment("The share of invaders of tier 3 or more that carry a weapon art (below tier 3 none do).")
                .defineInRange("artShare", 0.8, 0.0, 1.0);
        // Default 0.2; 0 never sends a player-made invader.
        MADE_SHARE = b.comment("The share of invasions away from themed places that send one of the world's PLAYER-MADE invaders (the invader",
                "maker: /invasion maker or the colosseum stone) instead of a rolled one, when the world has any. 0: never.")
                .defineInRange("madeInvaderShare", 0.2, 0.0, 1.0);
        // Defaults to DEFAULT_ARMOUR_LOOKS, the same list currentArmourLooks returns for a retired
        // one.
        ARMOUR_LOOKS = b.comment("What each armour class LOOKS like (BK, 29 Sep: \"armour visually on them while not having it\"): worn for the",
                "eye only - every stat of the pieces is taken off (armour, toughness, poise, weight). Format: '<class> <set> <set> ...',",
                "a set is 'namespace:name' for the four pieces name_helmet / _chestplate / _leggings / _boots; one set per invader,",
                "evenly. The defaults use complete bks_armor:<set> sets from the required BK's Armor mod.",
                "Legacy bks_armour:<set> and bks_invaders:<set> entries still use the invaders' historic copies.",
                "minecraft:<material> is vanilla armour, worn only when no look is listed.",
                "'set-helmet-boots' wears the set without those pieces (helmet, chestplate, leggings, boots); 'set+helm' wears one of the",
                "invaders' own helmets instead of its own: zischagge, comb_burgonet, closed_burgonet, three_bar_pot, open_pot.")
                .defineList("armourLooks", DEFAULT_ARMOUR_LOOKS, o -> o instanceof String);
        // Outfit settings: the outfit flag is on, the share 0.4 and modded weapons off by default.
        MODDED_OUTFITS = b.comment("Automatically rolled invaders can wear coherent armour sets from installed mods as display-only cosmetics.").define("moddedOutfits", true);
        MODDED_OUTFIT_SHARE = b.comment("Share of random invaders offered a modded outfit; the rest keep the existing roster. Pick a mod first, then a matching set.").defineInRange("moddedOutfitShare", 0.4, 0.0, 1.0);
        MODDED_WEAPONS = b.comment("Allow weapons from other mods for automatic outfit matching. Off by default: use BK's Armaments weapons with modded armour.").define("moddedWeapons", false);
        // Share from 0.0 to 1.0, default 0.25.
        GEAR_ENCHANT_SHARE = b.comment("Share of modded-outfit invaders at tier 3+ receiving Sharpness I (II at tier 8+) or Fire Aspect I for fire-themed outfits.").defineInRange("outfitEnchantShare", 0.25, 0.0, 1.0);
        // Exact ids or 'namespace:*'; the single default entry excludes a whole namespace.
        GEAR_EXCLUSIONS = b.comment("Equipment to exclude from discovery: exact item ids or namespace:*. GeckoLib's example equipment is excluded by default.").defineList("equipmentExclusions", List.of("geckolib:*"), o -> o instanceof String);
        // Each rule is 'namespace:set | weight class | theme | four piece ids | weapon ids', with
        // '-' for a missing piece. Both defaults end in an empty weapon field, which per the
        // description selects automatic matching.
        GEAR_OUTFIT_RULES = b.comment("Optional exact pairings/irregular sets: 'namespace:set | light/medium/heavy/ultra | theme | head chest legs feet | weapon_ids'.",
                "Use - for a missing piece. Theme may be steel/eastern/frost/fire/storm/blood/dark/nature/arcane/royal/rogue; empty infers it.",
                "Empty weapon list uses automatic matching. Absent items skip a rule. A rule replaces the same discovered set id.")
                .defineList("equipmentOutfits", List.of(
                        "magistuarmory:knight | heavy | steel | magistuarmory:armet magistuarmory:knight_chestplate magistuarmory:knight_leggings magistuarmory:knight_boots |",
                        "magistuarmory:jousting | ultra | royal | magistuarmory:grand_bascinet magistuarmory:jousting_chestplate magistuarmory:jousting_leggings magistuarmory:jousting_boots |"
                ), o -> o instanceof String);
        // Default off; per the description, the server's value applies to everyone connected to
        // it.
        SHOW_NAMES = b.comment("Show the text over the invaders' heads: its name, what it is (tier, style, weapon) and, with [debug] showBrain,",
                "what its mind is doing. Off: no text at all, not even when you look at one (BK, 30 Sep: \"remove the text above",
                "their head but make that it can be turned on in config\"). The server's setting counts for everyone on it.")
                .define("showNames", false);
        // Default on; per the description, teleports land 8 to 12 blocks from the target.
        TELEPORT = b.comment("Invaders teleport back into the fight (BK, 29 Sep: \"I also want them to teleport\"): when far from their target, stuck",
                "(not getting any closer), or in lava or deep water - to solid ground 8 to 12 blocks from the target.")
                .define("teleport", true);
        // Blocks, 8 to 256, default 32, combined with the three-second wait the description gives.
        TELEPORT_FAR = b.comment("Farther than this from its target (blocks) for 3 seconds, an invader teleports.")
                .defineInRange("teleportFar", 32, 8, 256);
        TELEPORT_STUCK_SECONDS = b.comment("Trying to reach its target without getting a block closer for this long, an invader teleports.")
                .defineInRange("teleportStuckSeconds", 5, 1, 60);
        // Heals per duel, 0 to 20.
        INVADER_FLASKS = b.comment("How many times an invader may heal itself in one duel. 0 takes healing away.")
                .defineInRange("flasks", 2, 0, 20);
        // Fraction from 0.0 to 1.0, default 0.45.
        HEAL_BELOW = b.comment("Health fraction below which the invader looks for room to heal.")
                .defineInRange("healBelow", 0.45, 0.0, 1.0);
        // Closes "invader".
        b.pop();

        // Opens "debug"; of its three flags only fight recording defaults on.
        b.comment("Diagnostics.").push("debug");
        LOG_DECISIONS = b.comment("Write a line to the log for every decision the duel brain changes to.")
                .define("logDecisions", false);
        SHOW_BRAIN = b.comment("Show what the invader's mind is doing on its name tag (phase and intent).")
                .define("showBrain", false);
        // Defaults on; per the description, records go under bks_invaders/fights/ in the game
        // folder.
        RECORD_FIGHTS = b.comment("Keep a fight record for every invader: every swing, answer, hit, roll, jump, guard and stagger counted,",
                "written to bks_invaders/fights/ in the game folder (a report and an event log per fight, a line per fight in",
                "index.tsv). /invader stats shows the nearest invader's headline.")
                .define("recordFights", true);
        // Closes "debug", pairing every push with a pop so the build below sees the builder back
        // at the top level.
        b.pop();

        // Built only after every define, so every handle assigned above belongs to this spec.
        SPEC = b.build();
    }

    /** A list still at one of the old defaults follows the current default. */
    public static List<? extends String> currentArmourLooks(List<? extends String> configured) {
        // Returns DEFAULT_ARMOUR_LOOKS when configured equals any of the five retired lists, and
        // configured otherwise. A stored list equal to the last retired one maps to the current
        // default, while adding a single set to it keeps it as customised; configured must not be
        // null.
        return !configured.equals(LEGACY_ARMOUR_LOOKS) && !configured.equals(PREVIOUS_BK_ARMOUR_LOOKS)
                && !configured.equals(PREVIOUS_REVIEW_ARMOUR_LOOKS) && !configured.equals(PREVIOUS_TREE_SENTINEL_ARMOUR_LOOKS)
                && !configured.equals(PREVIOUS_ARMOR_2_ARMOUR_LOOKS) ? configured : DEFAULT_ARMOUR_LOOKS;
    }

    /**
     * Private constructor: the class only holds static handles and helpers and is never
     * instantiated.
     */
    private InvaderConfig() {}
}
