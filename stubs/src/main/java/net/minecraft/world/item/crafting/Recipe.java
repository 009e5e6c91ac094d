// Stand-in for Minecraft's net.minecraft.world.item.crafting.Recipe (host class; not the real source).
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;

import net.minecraft.resources.ResourceLocation;

/** A recipe as its data file gives it. */
public record Recipe(ResourceLocation id, JsonObject json) {}
