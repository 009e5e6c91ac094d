// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantments (host class; not the real source).
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.TieredItem;

/** The vanilla enchantments the mod names (all for melee weapons). */
public final class Enchantments {
    private Enchantments() {}

    /** sharpness */
    public static final Enchantment f_44977_ = weapon("sharpness");
    /** fire_aspect */
    public static final Enchantment f_44981_ = weapon("fire_aspect");
    public static final Enchantment KNOCKBACK = weapon("knockback");

    private static Enchantment weapon(String id) {
        return new Enchantment(new ResourceLocation("minecraft", id), item -> item instanceof TieredItem);
    }
}
