// Stand-in for Epic Fight's yesman.epicfight.skill.common.ComboAttacks (host class; not the real source).
package yesman.epicfight.skill.common;

import net.minecraft.resources.ResourceLocation;

import yesman.epicfight.skill.Skill;
import yesman.epicfight.skill.SkillSlots;

/** The basic attack skill: the stamina a light costs, and the extra for dash and air attacks. */
public class ComboAttacks extends Skill {
    private final float dashAttackConsumption;
    private final float airAttackConsumption;

    public ComboAttacks(ResourceLocation id, float consumption, float dashAttackConsumption, float airAttackConsumption) {
        super(id, SkillSlots.BASIC_ATTACK, consumption);
        this.dashAttackConsumption = dashAttackConsumption;
        this.airAttackConsumption = airAttackConsumption;
    }
}
