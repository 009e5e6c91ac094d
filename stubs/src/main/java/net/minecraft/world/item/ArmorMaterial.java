// Stand-in for Minecraft's net.minecraft.world.item.ArmorMaterial (host interface; not the real source).
package net.minecraft.world.item;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.crafting.Ingredient;

/** What an armour piece is made of: durability and defence per piece, and its other traits. */
public interface ArmorMaterial {
    /** getDurabilityForType */
    int m_266425_(ArmorItem.Type type);
    /** getDefenseForType */
    int m_7366_(ArmorItem.Type type);
    /** getEnchantmentValue */
    int m_6646_();
    /** getEquipSound */
    SoundEvent m_7344_();
    /** getRepairIngredient */
    Ingredient m_6230_();
    /** getName */
    String m_6082_();
    /** getToughness */
    float m_6651_();
    /** getKnockbackResistance */
    float m_6649_();
}
