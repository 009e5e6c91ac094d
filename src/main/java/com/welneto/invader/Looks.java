package com.welneto.invader;

import com.welneto.config.InvaderConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/** The transmog looks: model files, weight classes and worn items, the latter
 *  two derived from config LEGACY_ARMOUR_LOOKS. */
public final class Looks {
    public static final List<String> SETS = List.of();
    public static final List<String> HELMS = List.of();
    public static final Set<String> SCULPTED = Set.of();
    public static final String[] PIECES = {"helmet", "chestplate", "leggings", "boots"};

    private Looks() {}

    /** The model file a set uses. Sculpted sets keep their own name; listed
     *  config names borrow a sculpted form; everything else falls back to
     *  "painted". */
    public static String modelFile(String set) {
        // Checked before the switch, so a sculpted set keeps its own model even if a case below
        // names it.
        if (SCULPTED.contains(set)) return set;
        return switch (set) {
            case "valyrian_steel" -> "plate_champion";
            case "plate_harness", "jousting_harness" -> "plate_bulwark";
            case "blued_half_armour" -> "plate_duelist";
            case "barbute_harness" -> "plate_barbute";
            case "white_harness", "gilded_jousting", "kuttenberg_plate" -> "plate_guard";
            case "gothic_harness", "sallet_and_bevor", "crusader_harness" -> "plate_knightly";
            case "milanese_harness", "kastenbrust", "great_helm" -> "plate_knightly";
            case "fluted_gothic", "northern_harness", "maximilian_harness" -> "plate_layered";
            case "churburg_harness", "talmberg_harness", "gilded_kastenbrust" -> "plate_court";
            case "blackened_gothic", "greyjoy_harness", "dark_lord" -> "plate_exile";
            case "half_armour", "munition_harness", "cuirassier_harness" -> "plate_rider";
            case "surcoated_harness" -> "cloth_surcoat";
            case "saxon_tunic" -> "cloth_robe";
            default -> "painted";
        };
    }

    /** Weight class of a look set, or null if none of its entries carry one. */
    public static @Nullable LookWeight weightOf(String set) {
        // The first call here or to wornItems builds the roster once. Config changes after that
        // are not seen.
        return Roster.WEIGHTS.get(set);
    }

    /** Every look item that may appear in a loadout: each mapped set's pieces
     *  minus those its entry leaves off, plus any named helms. Derived alongside
     *  the weights so the two can never disagree. */
    public static List<String> wornItems() {
        return Roster.WORN;
    }

    /** config: legacy_armour_looks materialised once -- set to weight class, and
     *  the looks that may appear worn. Lines without a known weight class and
     *  entries naming no look are skipped. */
    private static final class Roster {
        static final Map<String, LookWeight> WEIGHTS = new HashMap<>();
        static final List<String> WORN;
        static {
            // Insertion order is kept, and duplicates across lines are dropped.
            LinkedHashSet<String> worn = new LinkedHashSet<>();
            for (String line : InvaderConfig.LEGACY_ARMOUR_LOOKS) {
                String[] f = line.trim().split(" +");
                // A line needs a known weight word and at least one entry.
                LookWeight weight = f.length < 2 ? null : LookWeight.byId(f[0]);
                if (weight == null) {
                    continue;
                }
                for (int i = 1; i < f.length; i++) {
                    // entry: set[-piece...][+helm]; the listed pieces are left off
                    String[] plus = f[i].split("[+]");
                    String[] dash = plus[0].split("-");
                    String set = lookOf(dash[0]);
                    if (set == null) {
                        continue;
                    }
                    // A helm missing from HELMS is ignored, and the set's own helmet stays worn.
                    String helm = plus.length > 1 && HELMS.contains(plus[1]) ? plus[1] : null;
                    // The first line that lists a set fixes its weight; later lines only add worn
                    // items.
                    WEIGHTS.putIfAbsent(set, weight);
                    if (helm != null) {
                        WEIGHTS.putIfAbsent(helm, weight);
                        worn.add(itemId(helm, "helmet"));
                    }
                    for (int p = 0; p < PIECES.length; p++) {
                        if (!List.of(dash).subList(1, dash.length).contains(PIECES[p])
                                && !(p == 0 && helm != null)) {
                            worn.add(itemId(set, PIECES[p]));
                        }
                    }
                }
            }
            WORN = List.copyOf(new ArrayList<>(worn));
        }
    }

    /** Item id of a look's piece. */
    public static String itemId(String set, String piece) {
        return "look_" + set + "_" + piece;
    }

    /** The look a mapping entry names (namespace bks_armour or bks_invaders,
     *  default bks_invaders), or null when it names no known set. */
    public static @Nullable String lookOf(String entry) {
        int colon = entry.indexOf(':');
        String ns = colon < 0 ? "bks_invaders" : entry.substring(0, colon);
        String name = colon < 0 ? entry : entry.substring(colon + 1);
        // This reads as (namespace not accepted) or (name not in SETS), and either gives null. An
        // entry without a colon counts as bks_invaders.
        if (!ns.equals("bks_armour") && !ns.equals("bks_invaders") || !SETS.contains(name)) {
            return null;
        }
        return name;
    }
}
