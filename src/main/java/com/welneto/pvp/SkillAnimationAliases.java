/*
 * Maps a skill id to extra animation ids that also count as that skill; only "wom:buster_parade"
 * has any, and every other id, null included, gets an empty list.
 */
package com.welneto.pvp;

import java.util.List;

final class SkillAnimationAliases {
    private SkillAnimationAliases() {
    }

    static List<String> additional(String skill) {
        if (!"wom:buster_parade".equals(skill)) {
            // The returned lists, empty or filled, come from List.of and are immutable, so callers
            // must copy before adding.
            return List.of();
        }

        // Per-weapon-class release clips that count as this skill as well.
        return List.of(
                "epicfight_dd:biped/skill/poleblade_buster_release",
                "epicfight_dd:biped/skill/hookclaws_dfb_release",
                "epicfight_dd:biped/skill/grimm_dfb_release",
                "epicfight_dd:biped/skill/nightingale_dfb_release",
                "epicfight_dd:biped/skill/halberd_dfb_release",
                "womplus:biped/skill/evil_tachi_new_dfb_release",
                "womplus:biped/skill/blackstar_dfb_release",
                "womplus:biped/skill/nova_onehand_dfb_release");
    }
}
