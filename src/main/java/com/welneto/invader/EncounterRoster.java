/*
 * Holds a fixed cast of encounter fighters keyed by id, filled once by the static blocks, and the
 * factions that group resident fighter ids under a chief id. Every resident and chief named in
 * FACTIONS is a key of that map. Ranked fighters come from bandit(), which reuses the id as the
 * armour id and gives them the banditMind tuning. Chiefs and named elites come from elite(), with
 * rank 0 and their own armour, tier and mind. dress() turns an id into gear, stance, mind, rank
 * role, name and a cosmetic armour set, and spawn() creates, places, dresses and adds one invader.
 */
package com.welneto.invader;

import com.welneto.compat.ArmamentsRoster;
import com.welneto.entity.InvaderEntity;
import com.welneto.registry.InvaderEntities;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * The encounter cast: named fighters with their gear, stance, armour and mind, and the factions
 * that group ranked fighters under a chief.
 */
public final class EncounterRoster {

    /** One fighter: how to dress it, and how it fights. */
    public record Fighter(String id, String name, String armour, int rank, int tier,
                          String weapon, Arms.Hold hold, Arms.Armour weight, Archetype mind) {}

    /** A faction: its resident fighter ids and the id of its chief. */
    public record Faction(String id, String[] residents, String chief) {}

    /**
     * Insertion-ordered, so all() and ids() list ranked fighters, then chiefs, then the further
     * elites. A repeated id would replace the earlier fighter but keep its first position.
     */
    private static final Map<String, Fighter> FIGHTERS = new LinkedHashMap<>();

    /**
     * Residents may repeat an id, as godrick lists foot_soldier twice. One chief may lead several
     * factions, as steel_chief leads both outlaws and vagabonds.
     */
    public static final List<Faction> FACTIONS = List.of(
            new Faction("iron",       new String[] {"iron"},                          "bloodhound_chief"),
            new Faction("blue_cloth", new String[] {"blue_cloth"},                    "winged_chief"),
            new Faction("kaiden",     new String[] {"kaiden"},                        "elden_lord"),
            new Faction("godrick",    new String[] {"foot_soldier", "foot_soldier", "godrick_soldier"}, "godrick_chief"),
            new Faction("outlaws",    new String[] {"bandit", "highwayman"},           "steel_chief"),
            new Faction("sellswords", new String[] {"sellsword"},                      "sellsword_chief"),
            new Faction("vagabonds",  new String[] {"vagabond_knight"},                "steel_chief"),
            new Faction("confessors", new String[] {"confessor"},                      "captain_vessa"));

    // ranked fighters: their armour id doubles as their fighter id
    static {
        bandit("iron",            "Iron Bandit",        2, "long_sword", Arms.Hold.SHIELD,     Arms.Armour.MEDIUM);
        bandit("blue_cloth",      "Blue Cloth Bandit",  2, "uchigatana", Arms.Hold.TWO_HAND,   Arms.Armour.LIGHT);
        bandit("kaiden",          "Kaiden Bandit",      3, "claymore",   Arms.Hold.TWO_HAND,   Arms.Armour.MEDIUM);
        // Added directly rather than through bandit() because its armour id, godrick_foot_soldier,
        // differs from its fighter id. Its rank 1 and tier 1 match what bandit() would give.
        FIGHTERS.put("foot_soldier",    new Fighter("foot_soldier", "Godrick Foot Soldier", "godrick_foot_soldier",                  1, 1, "long_sword",       Arms.Hold.ONE_HAND,    Arms.Armour.LIGHT, banditMind()));
        bandit("godrick_soldier", "Godrick Soldier",    3, "long_sword", Arms.Hold.SHIELD,     Arms.Armour.MEDIUM);
        bandit("bandit",          "Bandit",             1, "long_sword", Arms.Hold.ONE_HAND,   Arms.Armour.LIGHT);
        bandit("highwayman",      "Highwayman",         1, "long_sword", Arms.Hold.TWO_HAND,   Arms.Armour.LIGHT);
        bandit("sellsword",       "Sellsword",          2, "long_sword", Arms.Hold.POWERSTANCE, Arms.Armour.LIGHT);
        // Rank 4 gets tier 6 from bandit(), so this fighter and the confessor below fight at tier
        // 6.
        bandit("vagabond_knight", "Vagabond Knight",    4, "claymore",   Arms.Hold.TWO_HAND,   Arms.Armour.MEDIUM);
        bandit("confessor",       "Confessor",          4, "long_sword", Arms.Hold.SHIELD,     Arms.Armour.LIGHT);
    }

    // chiefs: rank 0, one fixed weapon, stance, armour and mind
    static {
        // grave_digger and bandit_king lead no faction; the other six here are faction chiefs.
        elite("bloodhound_chief", "Bloodhound Knight Darriwil", "bloodhound_knight",  6, "bloodhounds_fang",               Arms.Hold.TWO_HAND,    Arms.Armour.HEAVY, Archetype.DUELIST);
        elite("winged_chief",     "Winged Knight Gerhart",       "winged_knight",       7, "greataxe",                       Arms.Hold.TWO_HAND,    Arms.Armour.ULTRA, Archetype.BRAWLER);
        elite("godrick_chief",    "Godrick Knight Garran",       "godrick_knight",      6, "long_sword",                     Arms.Hold.SHIELD,      Arms.Armour.HEAVY, Archetype.DUELIST);
        elite("steel_chief",      "Steel Knight Roderic",        "steel",               7, "claymore",                       Arms.Hold.TWO_HAND,    Arms.Armour.ULTRA, Archetype.BRAWLER);
        elite("sellsword_chief",  "Steel Knight Jerren",         "steel",               8, "flamberge",                      Arms.Hold.TWO_HAND,    Arms.Armour.ULTRA, Archetype.DUELIST);
        elite("grave_digger",     "Grave Digger",                "gundyr",              8, "pickaxe",                        Arms.Hold.TWO_HAND,    Arms.Armour.ULTRA, Archetype.BRAWLER);
        elite("bandit_king",      "Bandit King",                 "scaled",             10, "claymore",                       Arms.Hold.TWO_HAND,    Arms.Armour.HEAVY, Archetype.BRAWLER);
        elite("captain_vessa",    "Captain Vessa",               "lionel",              10, "hand_of_malenia",                Arms.Hold.SHIELD,      Arms.Armour.ULTRA, Archetype.DUELIST);
    }

    // further named elites
    static {
        // Of these, only elden_lord is a faction chief, for kaiden. blue_swordsman reuses the
        // blue_cloth armour set that the Blue Cloth Bandit also wears.
        elite("blue_swordsman",     "Swordsman Yura",       "blue_cloth",         7, "uchigatana",              Arms.Hold.POWERSTANCE, Arms.Armour.LIGHT,  Archetype.DUELIST);
        elite("briar_knight",       "Elemer of the Briar",  "briar",              8, "marais_executioners_sword", Arms.Hold.TWO_HAND,   Arms.Armour.HEAVY, Archetype.BRAWLER);
        elite("carian_knight",      "Carian Knight Moongrum","carian_knight",     6, "long_sword",                Arms.Hold.SHIELD,      Arms.Armour.MEDIUM, Archetype.DUELIST);
        elite("eccentric_knight",   "Witch-Hunter Jerren",  "eccentric",          7, "flamberge",                 Arms.Hold.TWO_HAND,    Arms.Armour.LIGHT,  Archetype.DUELIST);
        elite("elden_lord",         "Godfrey, Elden Lord",  "elden_lord",         9, "greataxe",                  Arms.Hold.TWO_HAND,    Arms.Armour.HEAVY, Archetype.BRAWLER);
        elite("general_radahn",     "General Radahn",       "general_radahn",    10, "hefty_scimitar",            Arms.Hold.POWERSTANCE, Arms.Armour.ULTRA,  Archetype.BRAWLER);
        elite("raging_wolf",        "Raging Wolf Vargram",  "raging_wolf",        8, "astora_colossal_greatsword", Arms.Hold.TWO_HAND,    Arms.Armour.MEDIUM, Archetype.DUELIST);
        elite("rakshasa",           "Rakshasa",             "rakshasa",           8, "bloodhounds_fang",           Arms.Hold.TWO_HAND,    Arms.Armour.HEAVY,  Archetype.BRAWLER);
        elite("solitude_knight",    "Knight of Solitude",   "solitude",          10, "greatsword_of_solitude",     Arms.Hold.TWO_HAND,    Arms.Armour.ULTRA,  Archetype.DUELIST);
    }

    private EncounterRoster() {}

    /** A duelist variant: focus 9 scaled down, focus 10 fixed at 0.55. */
    private static Archetype banditMind() {
        // bandit() and the foot_soldier entry each call this, so every ranked fighter gets its own
        // Archetype.own result named Bandit, built on the duelist.
        double[] focuses = Archetype.DUELIST.focuses();
        focuses[9] *= 0.3;
        focuses[10] = 0.55;
        return Archetype.own("Bandit", Archetype.DUELIST, focuses);
    }

    /**
     * Ranked fighters wear the armour set named by their own id.
     */
    private static void bandit(String id, String name, int rank, String weapon,
                               Arms.Hold hold, Arms.Armour armour) {
        // tier tracks rank, except rank 4 which fights at tier 6
        FIGHTERS.put(id, new Fighter(id, name, id,
                rank, rank == 4 ? 6 : rank, weapon, hold, armour, banditMind()));
    }

    private static void elite(String id, String name, String armour, int tier, String weapon,
                              Arms.Hold hold, Arms.Armour armourWeight, Archetype mind) {
        // Rank 0 is what sends dress() to makeCampElite instead of makeRankedBandit.
        FIGHTERS.put(id, new Fighter(id, name, armour, 0, tier, weapon, hold, armourWeight, mind));
    }

    /**
     * A read-only view in roster order; the map behind it is written only during class
     * initialisation.
     */
    public static Collection<Fighter> all() {
        return Collections.unmodifiableCollection(FIGHTERS.values());
    }

    /** Every fighter id in the roster. */
    public static Set<String> ids() {
        return Collections.unmodifiableSet(FIGHTERS.keySet());
    }

    /**
     * Returns null for an unknown id. No key contains a slash, so the grand_fort/ and saved_band/
     * ids that dress() routes elsewhere also give null.
     */
    public static Fighter get(String id) {
        return FIGHTERS.get(id);
    }

    /**
     * Dress an invader as fighter {@code id}: its named gear, stance, armour and mind.
     * Returns false for an id this roster does not know.
     */
    public static boolean dress(InvaderEntity invader, String id) {
        // Prefixed ids go to KingGang or SavedBands before the roster lookup, so their result and
        // gear are up to those classes, and the auto activity set at the end is skipped.
        if (id.startsWith("grand_fort/")) return KingGang.dress(invader, id);
        if (id.startsWith("saved_band/")) return SavedBands.dress(invader, id);
        Fighter fighter = get(id);
        if (fighter == null) {
            return false;
        }
        // The Bandit King is dressed wholly by BanditKing.dress with the invader's m_217043_()
        // value. This skips the weapon, rank, name and costume steps, but it still gets the auto
        // activity.
        if (id.equals("bandit_king")) {
            BanditKing.dress(invader, invader.m_217043_());
        } else {
            // Roster weapon ids are bare er_animations item paths. The requested stack goes
            // through ArmamentsRoster.resolveAcquisitionStack before it is equipped.
            ItemStack requested = InvaderEntity.weaponNamed("er_animations:" + fighter.weapon);
            ItemStack weapon = ArmamentsRoster.resolveAcquisitionStack(requested);
            // The mind is built for the fighter's tier, not its rank, so a rank 4 bandit gets a
            // tier 6 Personality.
            invader.dressEncounter(Personality.of(fighter.mind, fighter.tier), weapon,
                    fighter.hold, fighter.weight, fighter.name);
            if (fighter.rank > 0) invader.makeRankedBandit(fighter.rank);
            else invader.makeCampElite();
            invader.m_6593_(Component.m_237113_(fighter.name));
            // cosmetic bks_armor set; if any piece is missing, no costume is applied
            ItemStack[] armour = new ItemStack[4];
            String[] parts = {"helmet", "chestplate", "leggings", "boots"};
            for (int i = 0; i < 4; i++) {
                // Armour id iron gives bks_armor:iron_helmet, iron_chestplate, iron_leggings and
                // iron_boots, filling the array in that order.
                ResourceLocation slot = new ResourceLocation("bks_armor:" + fighter.armour + "_" + parts[i]);
                Item piece = BuiltInRegistries.f_257033_.m_7745_(slot);
                // Stopping here keeps the gear, name and mind already applied and still sets the
                // "auto" activity below; the result is still true.
                if (piece == Items.f_41852_) {
                    armour = null;
                    break;
                }
                armour[i] = new ItemStack(piece);
            }
            // The four-piece set is applied whole or not at all.
            if (armour != null) invader.setCosmeticArmour(armour);
        }
        invader.banditLife().activity("auto");
        return true;
    }

    /**
     * Spawn and dress roster fighter {@code id} at {@code pos}. Returns null for an id the roster
     * doesn't know, or when the entity could not be created or added.
     */
    public static InvaderEntity spawn(ServerLevel world, Vec3 pos, float yaw, String id) {
        // Checked before creating an entity, so prefixed ids that dress() would accept still
        // return null here.
        if (get(id) == null) {
            return null;
        }
        InvaderEntity invader = InvaderEntities.INVADER.get().m_20615_(world);
        if (invader == null) {
            return null;
        }
        // Placed with the given yaw and zero pitch, then dressed, finished with finishSpawn and
        // added. Null means m_7967_ did not accept it.
        invader.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, yaw, 0.0F);
        // The result is not needed: the get() check above means this id takes the roster path,
        // where dress returns true.
        dress(invader, id);
        invader.finishSpawn(world);
        return world.m_7967_(invader) ? invader : null;
    }
}
