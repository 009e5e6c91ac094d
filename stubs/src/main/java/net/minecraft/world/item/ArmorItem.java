// Stand-in for Minecraft's net.minecraft.world.item.ArmorItem (host class; not the real source).
package net.minecraft.world.item;

import java.util.UUID;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** A worn armour piece: in its slot it adds the material's armour and toughness. */
public class ArmorItem extends Item {
    /** The four pieces, head to feet. */
    public enum Type {
        HELMET(EquipmentSlot.HEAD), CHESTPLATE(EquipmentSlot.CHEST), LEGGINGS(EquipmentSlot.LEGS), BOOTS(EquipmentSlot.FEET);

        final EquipmentSlot slot;
        Type(EquipmentSlot slot) { this.slot = slot; }
    }

    private final ArmorMaterial material;
    private final Type type;
    private final Multimap<Attribute, AttributeModifier> worn;

    public ArmorItem(ArmorMaterial material, Type type, Properties p) {
        super(p.durability(material.m_266425_(type)));
        this.material = material;
        this.type = type;
        UUID id = UUID.nameUUIDFromBytes(("armor " + type).getBytes());
        // Only armour and toughness are given in this stub; Minecraft also adds a
        // knockback-resistance modifier when the material's value is above zero, and uses fixed
        // per-piece UUIDs rather than name-derived ones.
        worn = ImmutableMultimap.of(
                Attributes.f_22284_, new AttributeModifier(id, "Armor modifier", material.m_7366_(type), AttributeModifier.Operation.ADDITION),
                Attributes.f_22285_, new AttributeModifier(id, "Armor toughness", material.m_6651_(), AttributeModifier.Operation.ADDITION));
    }

    /** getType */
    public Type m_266204_() { return type; }
    /** getEquipmentSlot */
    public EquipmentSlot m_40402_() { return type.slot; }
    /** getDefense */
    public int m_40404_() { return material.m_7366_(type); }

    @Override public Multimap<Attribute, AttributeModifier> modifiers(EquipmentSlot slot) {
        return slot == type.slot ? worn : ImmutableMultimap.of();
    }
}
