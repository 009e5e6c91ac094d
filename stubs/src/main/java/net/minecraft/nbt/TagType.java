// Stand-in for Minecraft's net.minecraft.nbt.TagType (host class; not the real source).
package net.minecraft.nbt;

/** The type of a tag, named by its id (used by field selectors). */
public record TagType<T extends Tag>(byte id, String name) {}
