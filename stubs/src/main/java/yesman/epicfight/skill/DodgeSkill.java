// Stand-in for Epic Fight's dodge skills (yesman.epicfight.skill; host class; not the real source).
package yesman.epicfight.skill;

import net.minecraft.resources.ResourceLocation;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.DodgeAnimation;

/** A dodge skill and the rolls it plays (forward, backward). */
public class DodgeSkill extends Skill {
    protected final AnimationManager.AnimationAccessor<? extends DodgeAnimation>[] animations;

    @SafeVarargs
    public DodgeSkill(ResourceLocation id, float consumption, AnimationManager.AnimationAccessor<? extends DodgeAnimation>... animations) {
        super(id, SkillSlots.DODGE, consumption);
        this.animations = animations;
    }
}
