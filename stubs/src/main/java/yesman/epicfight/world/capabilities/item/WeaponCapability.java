// Stand-in for Epic Fight's yesman.epicfight.world.capabilities.item.WeaponCapability (host class; not the real source).
package yesman.epicfight.world.capabilities.item;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.collider.Collider;
import yesman.epicfight.skill.Skill;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.entity.ai.attribute.EpicFightAttributes;

/** A weapon: combos and innate skill per style, the style it is held in, and its combat numbers. */
public class WeaponCapability extends CapabilityItem {
    private final Map<Style, List<AnimationManager.AnimationAccessor<? extends AttackAnimation>>> autoAttackMotions;
    private final Map<Style, Function<ItemStack, Skill>> innateSkill;
    private final Function<LivingEntityPatch<?>, Style> styleProvider;
    /** Attack speed bonus, armour negation, impact, max strikes. */
    private final double attackSpeed, armorNegation, impact, maxStrikes;

    public WeaponCapability(WeaponCategory category, Collider collider, Function<LivingEntityPatch<?>, Style> styleProvider,
            Map<Style, List<AnimationManager.AnimationAccessor<? extends AttackAnimation>>> autoAttackMotions,
            Map<Style, Function<ItemStack, Skill>> innateSkill,
            double attackSpeed, double armorNegation, double impact, double maxStrikes) {
        super(category, collider);
        this.styleProvider = styleProvider;
        this.autoAttackMotions = autoAttackMotions;
        this.innateSkill = innateSkill;
        this.attackSpeed = attackSpeed;
        this.armorNegation = armorNegation;
        this.impact = impact;
        this.maxStrikes = maxStrikes;
    }

    @Override
    public Style getStyle(LivingEntityPatch<?> patch) { return styleProvider.apply(patch); }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, LivingEntityPatch<?> patch) {
        Multimap<Attribute, AttributeModifier> map = HashMultimap.create();
        if (slot != EquipmentSlot.MAINHAND) return map;
        map.put(Attributes.f_22283_, new AttributeModifier(EpicFightAttributes.ATTACK_SPEED_MODIFIER, "Weapon modifier",
                attackSpeed, AttributeModifier.Operation.ADDITION));
        map.put(EpicFightAttributes.ARMOR_NEGATION.get(), new AttributeModifier(EpicFightAttributes.ARMOR_NEGATION_MODIFIER,
                "Weapon modifier", armorNegation, AttributeModifier.Operation.ADDITION));
        map.put(EpicFightAttributes.IMPACT.get(), new AttributeModifier(EpicFightAttributes.IMPACT_MODIFIER, "Weapon modifier",
                impact, AttributeModifier.Operation.ADDITION));
        map.put(EpicFightAttributes.MAX_STRIKES.get(), new AttributeModifier(EpicFightAttributes.MAX_STRIKE_MODIFIER,
                "Weapon modifier", maxStrikes, AttributeModifier.Operation.ADDITION));
        return map;
    }
}
