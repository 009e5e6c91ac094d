// Stand-in for Epic Fight's weapon innate skills (yesman.epicfight.skill; host class; not the real source).
package yesman.epicfight.skill;

import net.minecraft.resources.ResourceLocation;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.AttackAnimation;

/** A weapon's own special attack: one attack clip. */
public class WeaponInnateSkill extends Skill {
    protected final AnimationManager.AnimationAccessor<? extends AttackAnimation> attackAnimation;

    public WeaponInnateSkill(ResourceLocation id, float consumption, AnimationManager.AnimationAccessor<? extends AttackAnimation> attackAnimation) {
        super(id, SkillSlots.WEAPON_INNATE, consumption);
        this.attackAnimation = attackAnimation;
    }
}
