// Stand-in for Minecraft's net.minecraft.world.item.CrossbowItem (host class; not the real source).
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;

public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem(Properties p) { super(p); }

    /** isCharged: the stack's Charged flag. */
    public static boolean m_40932_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128471_("Charged");
    }
}
