// Stand-in for Epic Fight's yesman.epicfight.api.data.reloader.SkillManager (host class; not the real source).
package yesman.epicfight.api.data.reloader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import yesman.epicfight.registry.entries.EpicFightSkills;
import yesman.epicfight.skill.Skill;
import yesman.epicfight.world.capabilities.item.VanillaWeapons;

/** Every known skill: the common ones and the weapons' innate ones. */
public final class SkillManager {
    public static Collection<Skill> getSkills(Predicate<Skill> filter) {
        List<Skill> all = new ArrayList<>(List.of(EpicFightSkills.COMBO_ATTACKS.get(), EpicFightSkills.ROLL.get(), EpicFightSkills.GUARD.get()));
        all.addAll(VanillaWeapons.innateSkills());
        all.removeIf(filter.negate());
        return all;
    }

    private SkillManager() {}
}
