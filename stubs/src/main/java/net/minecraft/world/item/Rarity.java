// Stand-in for Minecraft's net.minecraft.world.item.Rarity (host class; not the real source).
package net.minecraft.world.item;

public enum Rarity { COMMON, UNCOMMON, RARE }
