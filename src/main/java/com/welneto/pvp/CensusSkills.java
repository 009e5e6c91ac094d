package com.welneto.pvp;

import java.util.ArrayList;
import java.util.List;

import yesman.epicfight.api.data.reloader.SkillManager;
import yesman.epicfight.skill.Skill;

final class CensusSkills {
    private CensusSkills() {}

    /** All loaded Epic Fight skills, or an empty list when they cannot be read. */
    static List<Skill> all() {
        // The list can be changed only when reading succeeds; the empty fallback from List.of is
        // immutable.
        try { return new ArrayList<>(SkillManager.getSkills(skill -> true)); }
        catch (RuntimeException exception) { return List.of(); }
    }
}
