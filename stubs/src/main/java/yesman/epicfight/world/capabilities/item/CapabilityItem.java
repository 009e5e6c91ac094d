// Stand-in for Epic Fight's yesman.epicfight.world.capabilities.item.CapabilityItem (host class; not the real source).
package yesman.epicfight.world.capabilities.item;

import java.util.List;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.collider.Collider;
import yesman.epicfight.gameasset.Animations;
import yesman.epicfight.gameasset.ColliderPreset;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** What Epic Fight knows of an item: its category, how it is held, its collider. */
public class CapabilityItem {
    public enum Styles implements Style { COMMON, ONE_HAND, TWO_HAND }

    public enum WeaponCategories implements WeaponCategory {
        NOT_WEAPON, FIST, SWORD, AXE, PICKAXE, SHOVEL, HOE, SPEAR, TRIDENT, GREATSWORD, LONGSWORD, TACHI, UCHIGATANA, DAGGER, SHIELD
    }

    /** The capability of an item Epic Fight does not treat as a weapon. */
    public static final CapabilityItem EMPTY = new CapabilityItem(WeaponCategories.NOT_WEAPON, ColliderPreset.FIST);

    protected final WeaponCategory category;
    protected final Collider collider;

    public CapabilityItem(WeaponCategory category, Collider collider) {
        this.category = category;
        this.collider = collider;
    }

    /** The combo swung by anything without its own: the fist's. */
    public static List<AnimationManager.AnimationAccessor<? extends AttackAnimation>> getBasicAutoAttackMotion() {
        return Animations.FIST_COMBO;
    }

    public WeaponCategory getWeaponCategory() { return category; }

    public Style getStyle(LivingEntityPatch<?> patch) { return Styles.ONE_HAND; }

    public Collider getWeaponCollider() { return collider; }

    /** How far the held item reaches: the arm and hand, then the collider's far end. */
    public float getReach() { return 0.7F + collider.reach(); }

    public boolean isEmpty() { return this == EMPTY; }

    /** The modifiers the item puts on its wielder when held in the slot (none for a non-weapon). */
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, LivingEntityPatch<?> patch) {
        return HashMultimap.create();
    }

    @Override public String toString() { return getClass().getSimpleName() + "[" + category + "]"; }
}
