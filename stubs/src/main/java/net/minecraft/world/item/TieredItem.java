// Stand-in for Minecraft's net.minecraft.world.item.TieredItem (host class; not the real source).
package net.minecraft.world.item;

import java.util.UUID;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** A tool or weapon of a material tier: held in the main hand it adds attack damage and sets attack speed. */
public class TieredItem extends Item {
    static final UUID DAMAGE_ID = UUID.nameUUIDFromBytes("item attack damage".getBytes());
    static final UUID SPEED_ID = UUID.nameUUIDFromBytes("item attack speed".getBytes());
    private final Multimap<Attribute, AttributeModifier> mainHand;

    /** damage: attack damage in all (the base 1 included); speed: attacks per second. */
    public TieredItem(Properties p, double damage, double speed) {
        super(p);
        mainHand = ImmutableMultimap.of(
                Attributes.f_22281_, new AttributeModifier(DAMAGE_ID, "Weapon modifier", damage - 1, AttributeModifier.Operation.ADDITION),
                Attributes.f_22283_, new AttributeModifier(SPEED_ID, "Weapon modifier", speed - 4, AttributeModifier.Operation.ADDITION));
    }

    @Override public Multimap<Attribute, AttributeModifier> modifiers(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? mainHand : ImmutableMultimap.of();
    }
}
