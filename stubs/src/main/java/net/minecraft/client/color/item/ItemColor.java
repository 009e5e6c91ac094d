// Stand-in for Minecraft's net.minecraft.client.color.item.ItemColor (host class; not the real source).
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

/** The tint of an item stack's model layer. */
@FunctionalInterface
public interface ItemColor {
    int getColor(ItemStack stack, int layer);
}
