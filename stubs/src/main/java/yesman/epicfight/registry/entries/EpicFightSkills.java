// Stand-in for Epic Fight's yesman.epicfight.registry.entries.EpicFightSkills (host class; not the real source).
package yesman.epicfight.registry.entries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

import yesman.epicfight.gameasset.Animations;
import yesman.epicfight.skill.DodgeSkill;
import yesman.epicfight.skill.Skill;
import yesman.epicfight.skill.SkillSlots;
import yesman.epicfight.skill.common.ComboAttacks;

/** Epic Fight's common skills. */
public final class EpicFightSkills {
    private static final Skill COMBO = new ComboAttacks(new ResourceLocation("epicfight", "combo_attacks"), 0.5F, 1.0F, 1.0F);
    private static final Skill ROLL_SKILL = new DodgeSkill(new ResourceLocation("epicfight", "roll"), 1.5F,
            Animations.BIPED_ROLL_FORWARD, Animations.BIPED_ROLL_BACKWARD);
    private static final Skill GUARD_SKILL = new Skill(new ResourceLocation("epicfight", "guard"), SkillSlots.GUARD, 0.0F);

    /**
     * These suppliers return instances built when the class loads; in Epic Fight they come from
     * its skill registry.
     */
    public static final Supplier<Skill> COMBO_ATTACKS = () -> COMBO;
    public static final Supplier<Skill> ROLL = () -> ROLL_SKILL;
    public static final Supplier<Skill> GUARD = () -> GUARD_SKILL;

    private EpicFightSkills() {}
}
