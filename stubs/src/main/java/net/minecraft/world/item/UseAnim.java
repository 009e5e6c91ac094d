// Stand-in for Minecraft's net.minecraft.world.item.UseAnim (host class; not the real source).
package net.minecraft.world.item;

public enum UseAnim { NONE, EAT, DRINK, BLOCK }
