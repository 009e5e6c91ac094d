/*
 * Answers whether jumping over a given animation is unsafe on a given side, using a fixed table of
 * animation ids and side masks. Callers use only the static unsafe method, which turns the sign of
 * a side value into one mask bit and tests it against the table entry. Ids not in the table count
 * as safe on every side.
 */
package com.welneto.pvp;

import java.util.Map;

/**
 * Animations that are unsafe to jump over, keyed by animation id.
 * Each value is a bit mask of unsafe sides: 1 = centre, 2 = negative side, 4 = positive side.
 */
final class JumpSafetyReview {
    /**
     * The class holds only static lookup data, so the private constructor stops anyone from
     * creating instances.
     */
    private JumpSafetyReview() {}

    /**
     * This map cannot be changed, and Map.ofEntries throws when the class loads if an id appears
     * twice, so each id has exactly one mask. Every value here is 2, 4 or 6, where 6 means both
     * sides (2 | 4). No entry sets bit 1, so with this table a query for side 0 always returns
     * false. Changing an id string means it no longer matches callers that send the old id, and
     * that animation then counts as safe.
     */
    private static final Map<String, Integer> UNSAFE = Map.ofEntries(
            Map.entry("er_animations:biped/bk_assembly/axe/onehanded/running_heavy", 4),
            Map.entry("er_animations:biped/bk_assembly/axe/powerstance/auto_2", 4),
            Map.entry("er_animations:biped/bk_assembly/axe/powerstance/crouch_attack", 2),
            Map.entry("er_animations:biped/bk_assembly/curved_sword/onehanded/running_heavy", 4),
            Map.entry("er_animations:biped/bk_assembly/great_katana/onehanded/crouch_attack", 2),
            Map.entry("er_animations:biped/bk_assembly/great_katana/onehanded/running_heavy", 4),
            Map.entry("er_animations:biped/bk_assembly/great_katana/twohanded/auto_1", 2),
            Map.entry("er_animations:biped/bk_assembly/great_katana/twohanded/auto_2", 4),
            Map.entry("er_animations:biped/bk_assembly/great_katana/twohanded/auto_4", 2),
            Map.entry("er_animations:biped/bk_assembly/great_katana/twohanded/running_heavy", 4),
            Map.entry("er_animations:biped/bk_assembly/great_katana/twohanded/running_light", 4),
            Map.entry("er_animations:biped/bk_assembly/greatspear/onehanded/running_heavy", 4),
            Map.entry("er_animations:biped/bk_assembly/greatspear/onehanded/running_light", 4),
            Map.entry("er_animations:biped/bk_assembly/greatspear/powerstance/auto_1", 4),
            Map.entry("er_animations:biped/bk_assembly/greatspear/twohanded/heavy_1_uncharged", 2),
            Map.entry("er_animations:biped/bk_assembly/halberd/onehanded/running_heavy", 2),
            Map.entry("er_animations:biped/bk_assembly/halberd/twohanded/running_heavy", 2),
            Map.entry("er_animations:biped/bk_assembly/heavy_thrusting_sword/onehanded/running_heavy", 6),
            Map.entry("er_animations:biped/bk_assembly/heavy_thrusting_sword/twohanded/running_heavy", 2),
            Map.entry("er_animations:biped/bk_assembly/light_greatsword/onehanded/auto_1", 2),
            Map.entry("er_animations:biped/bk_assembly/light_greatsword/onehanded/running_heavy", 2),
            Map.entry("er_animations:biped/bk_assembly/light_greatsword/onehanded/running_light", 2),
            Map.entry("er_animations:biped/bk_assembly/light_greatsword/twohanded/auto_1", 2),
            Map.entry("er_animations:biped/bk_assembly/light_greatsword/twohanded/running_light", 4),
            Map.entry("er_animations:biped/bk_assembly/mace/powerstance/auto_2", 4),
            Map.entry("er_animations:biped/bk_assembly/rapier/onehanded/auto_1", 4),
            Map.entry("er_animations:biped/bk_assembly/rapier/onehanded/running_heavy", 2),
            Map.entry("er_animations:biped/bk_assembly/rapier/twohanded/auto_1", 4),
            Map.entry("er_animations:biped/bk_assembly/rapier/twohanded/running_heavy", 4),
            Map.entry("er_animations:biped/bk_assembly/rapier/twohanded/running_light", 2),
            Map.entry("er_animations:biped/bk_assembly/reaper/onehanded/running_light", 6),
            Map.entry("er_animations:biped/bk_assembly/reaper/powerstance/crouch_attack", 2),
            Map.entry("er_animations:biped/bk_assembly/spear/powerstance/auto_1", 2),
            Map.entry("er_animations:biped/greataxe/biped_greataxe_auto1", 2),
            Map.entry("er_animations:biped/greataxe/biped_greataxe_auto2", 4),
            Map.entry("er_animations:biped/greataxe/borrowed/oh_run_heavy", 4),
            Map.entry("er_animations:biped/greataxe/borrowed/ps_run_heavy", 4),
            Map.entry("er_animations:biped/greataxe/greataxe_onehanded_auto1", 2),
            Map.entry("er_animations:biped/greataxe/greataxe_onehanded_auto2", 4),
            Map.entry("er_animations:biped/greataxe/greataxe_powerstance_auto2", 4),
            Map.entry("er_animations:biped/greatsword/biped_greatsword_auto1", 2),
            Map.entry("er_animations:biped/greatsword/biped_greatsword_onehanded_auto2", 4),
            Map.entry("er_animations:biped/greatsword/biped_greatsword_onehanded_dash_heavy", 4),
            Map.entry("er_animations:biped/greatsword/biped_greatsword_powerstance_auto2", 4),
            Map.entry("er_animations:biped/greatsword/biped_greatsword_powerstance_dash_heavy", 4),
            Map.entry("er_animations:biped/greatsword/biped_greatsword_sneak_attack", 6),
            Map.entry("er_animations:biped/greatsword/colossal/biped_colossal_greatsword_onehanded_auto2", 4),
            Map.entry("er_animations:biped/greatsword/colossal/biped_colossal_greatsword_onehanded_dash_heavy", 4),
            Map.entry("er_animations:biped/greatsword/colossal/biped_colossal_greatsword_onehanded_sneak_attack", 2),
            Map.entry("er_animations:biped/greatsword/colossal/biped_colossal_greatsword_powerstance_dash_heavy", 2),
            Map.entry("er_animations:biped/greatsword/colossal/biped_colossal_greatsword_twohanded_auto2", 4),
            Map.entry("er_animations:biped/greatsword/colossal/biped_colossal_greatsword_twohanded_dash_heavy", 4),
            Map.entry("er_animations:biped/greatsword/colossal/biped_colossal_greatsword_twohanded_sneak_attack", 2),
            Map.entry("er_animations:biped/greatsword/curved/biped_curved_greatsword_dash_heavy_attack", 4),
            Map.entry("er_animations:biped/katana/biped_katana_onehanded_dash_heavy", 4),
            Map.entry("er_animations:biped/sword/biped_sword_powerstance_dash_heavy", 6));

    /**
     * Returns true when the animation's mask has the bit for the side's sign. Only the sign of
     * side matters: -7 behaves like -1, and 3 behaves like 1. An id missing from the table gives
     * mask 0, so the result is false for every side.
     */
    static boolean unsafe(String animation, int side) {
        // The nested conditional picks the bit: a negative side gives 2, a positive side gives 4,
        // and zero gives 1. For example, biped_sword_powerstance_dash_heavy maps to 6. Side 5
        // gives bit 4, and 6 & 4 is 4, so the result is true. Side -2 gives bit 2, and 6 & 2 is 2,
        // so the result is true. Side 0 gives bit 1, and 6 & 1 is 0, so the result is false. For
        // running_heavy under halberd/onehanded the mask is 2. A positive side gives 2 & 4, which
        // is 0, so the result is false.
        return (UNSAFE.getOrDefault(animation, 0) & (side < 0 ? 2 : side > 0 ? 4 : 1)) != 0;
    }
}
