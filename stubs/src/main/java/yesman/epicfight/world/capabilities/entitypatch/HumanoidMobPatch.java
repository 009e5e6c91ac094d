// Stand-in for Epic Fight's yesman.epicfight.world.capabilities.entitypatch.HumanoidMobPatch (host class; not the real source).
package yesman.epicfight.world.capabilities.entitypatch;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

import com.google.common.collect.Multimap;

import yesman.epicfight.api.animation.Animator;
import yesman.epicfight.api.animation.LivingMotions;
import yesman.epicfight.gameasset.Animations;
import yesman.epicfight.world.capabilities.item.CapabilityItem;
import yesman.epicfight.world.entity.ai.attribute.EpicFightAttributes;

/** The patch of a humanoid mob: biped clips, and the off-hand weapon's numbers on the OFFHAND_* attributes. */
public abstract class HumanoidMobPatch<T extends PathfinderMob> extends MobPatch<T> {
    protected HumanoidMobPatch(Factions faction) { super(faction); }

    /** Idle, walk, chase run, fall, mount and death clips of an armed humanoid. */
    protected void commonAggresiveMobAnimatorInit(Animator animator) {
        animator.addLivingAnimation(LivingMotions.IDLE, Animations.BIPED_IDLE);
        animator.addLivingAnimation(LivingMotions.WALK, Animations.BIPED_WALK);
        animator.addLivingAnimation(LivingMotions.RUN, Animations.BIPED_RUN);
        animator.addLivingAnimation(LivingMotions.FALL, Animations.BIPED_FALL);
        animator.addLivingAnimation(LivingMotions.MOUNT, Animations.BIPED_MOUNT);
        animator.addLivingAnimation(LivingMotions.DEATH, Animations.BIPED_DEATH);
    }

    /**
     * A hand's item changed. For the off hand, the old item's modifiers come off the OFFHAND_*
     * attributes and the new item's go on (its main-hand attack speed, armour negation, impact
     * and strikes, as the off hand's).
     */
    public void updateHeldItem(CapabilityItem fromCap, CapabilityItem toCap, ItemStack from, ItemStack to, InteractionHand hand) {
        if (hand == InteractionHand.OFF_HAND) {
            if (fromCap != null) offhand(fromCap.getAttributeModifiers(EquipmentSlot.MAINHAND, this), false);
            if (toCap != null) offhand(toCap.getAttributeModifiers(EquipmentSlot.MAINHAND, this), true);
        }
        modifyLivingMotionByCurrentItem(false);
    }

    private void offhand(Multimap<Attribute, AttributeModifier> mods, boolean add) {
        move(mods, Attributes.f_22283_, EpicFightAttributes.OFFHAND_ATTACK_SPEED.get(), add);
        move(mods, EpicFightAttributes.ARMOR_NEGATION.get(), EpicFightAttributes.OFFHAND_ARMOR_NEGATION.get(), add);
        move(mods, EpicFightAttributes.IMPACT.get(), EpicFightAttributes.OFFHAND_IMPACT.get(), add);
        move(mods, EpicFightAttributes.MAX_STRIKES.get(), EpicFightAttributes.OFFHAND_MAX_STRIKES.get(), add);
    }

    private void move(Multimap<Attribute, AttributeModifier> mods, Attribute from, Attribute to, boolean add) {
        AttributeInstance inst = original.m_21051_(to);
        if (inst == null) return;
        for (AttributeModifier m : mods.get(from)) {
            inst.m_22120_(m.m_22209_());
            if (add) inst.m_22118_(m);
        }
    }

    /** Re-reads the living motion after the held items changed. */
    public void modifyLivingMotionByCurrentItem(boolean onStart) { updateMotion(false); }
}
