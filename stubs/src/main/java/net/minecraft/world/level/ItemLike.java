// Stand-in for Minecraft's net.minecraft.world.level.ItemLike (host interface; not the real source).
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Anything that stands for an item (an item, or a block with its block item). */
public interface ItemLike {
    Item asItem();
}
