// Stand-in for Minecraft's net.minecraft.world.item.ItemDisplayContext (host class; not the real source).
package net.minecraft.world.item;

/** Where an item is being drawn. */
public enum ItemDisplayContext { NONE, THIRD_PERSON_RIGHT_HAND }
