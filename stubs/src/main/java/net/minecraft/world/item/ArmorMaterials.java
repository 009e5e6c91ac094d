// Stand-in for Minecraft's net.minecraft.world.item.ArmorMaterials (host class; not the real source).
package net.minecraft.world.item;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.crafting.Ingredient;

/** The vanilla armour material the vanilla items here need. */
public enum ArmorMaterials implements ArmorMaterial {
    LEATHER;

    public int m_266425_(ArmorItem.Type type) { return new int[] {55, 80, 75, 65}[type.ordinal()]; }
    public int m_7366_(ArmorItem.Type type) { return new int[] {1, 3, 2, 1}[type.ordinal()]; }
    public int m_6646_() { return 15; }
    public SoundEvent m_7344_() { return SoundEvents.f_11678_; }
    public Ingredient m_6230_() { return Ingredient.m_43929_(Items.f_42454_); }
    public String m_6082_() { return "leather"; }
    public float m_6651_() { return 0; }
    public float m_6649_() { return 0; }
}
