// Stand-in for Epic Fight's yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch (host class; not the real source).
package yesman.epicfight.world.capabilities.entitypatch.player;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.entity.player.Player;

import yesman.epicfight.api.animation.Animator;
import yesman.epicfight.api.animation.LivingMotions;
import yesman.epicfight.gameasset.Animations;
import yesman.epicfight.registry.entries.EpicFightSkills;
import yesman.epicfight.skill.SkillContainer;
import yesman.epicfight.skill.SkillSlots;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** A player's patch: stamina (regained while not acting) and skill slots. */
public class PlayerPatch<T extends Player> extends LivingEntityPatch<T> {
    private static final float MAX_STAMINA = 15.0F;
    private float stamina = MAX_STAMINA;
    private int tickSinceLastAction;
    private final Map<SkillSlots, SkillContainer> skills = new EnumMap<>(SkillSlots.class);

    public PlayerPatch() {
        skills.put(SkillSlots.BASIC_ATTACK, new SkillContainer(EpicFightSkills.COMBO_ATTACKS.get()));
        skills.put(SkillSlots.DODGE, new SkillContainer(EpicFightSkills.ROLL.get()));
        skills.put(SkillSlots.GUARD, new SkillContainer(EpicFightSkills.GUARD.get()));
    }

    @Override
    public void initAnimator(Animator animator) {
        super.initAnimator(animator);
        animator.addLivingAnimation(LivingMotions.RUN, Animations.BIPED_RUN);
        animator.addLivingAnimation(LivingMotions.SNEAK, Animations.BIPED_SNEAK);
        animator.addLivingAnimation(LivingMotions.FALL, Animations.BIPED_FALL);
        animator.addLivingAnimation(LivingMotions.DEATH, Animations.BIPED_DEATH);
    }

    @Override
    public void tick() {
        super.tick();
        if (getEntityState().inaction()) tickSinceLastAction = 0;
        else if (++tickSinceLastAction > 30) setStamina(stamina + 0.1F);
    }

    public float getStamina() { return stamina; }

    /**
     * The maximum is fixed at 15 in this stub, whereas Epic Fight reads it from the player's
     * max-stamina attribute, so attribute changes have no effect here.
     */
    public float getMaxStamina() { return MAX_STAMINA; }

    public void setStamina(float value) { stamina = Math.max(0.0F, Math.min(MAX_STAMINA, value)); }

    /** Restarts the wait before stamina comes back. */
    public void resetActionTick() { tickSinceLastAction = 0; }

    public SkillContainer getSkill(SkillSlots slot) { return skills.get(slot); }

    /** Whether the player holds a charged or channelled action (none without input handling). */
    public boolean isHoldingAny() { return false; }
}
