// Stand-in for Minecraft's net.minecraft.nbt.visitors.FieldSelector (host class; not the real source).
package net.minecraft.nbt.visitors;

import net.minecraft.nbt.TagType;

import java.util.List;

/** A path of compound names, then the wanted field's type and name. */
public record FieldSelector(List<String> path, TagType<?> type, String name) {
    public FieldSelector(TagType<?> type, String name) { this(List.of(), type, name); }
    public FieldSelector(String p0, TagType<?> type, String name) { this(List.of(p0), type, name); }
    public FieldSelector(String p0, String p1, TagType<?> type, String name) { this(List.of(p0, p1), type, name); }
}
