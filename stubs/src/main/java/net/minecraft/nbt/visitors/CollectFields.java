// Stand-in for Minecraft's net.minecraft.nbt.visitors.CollectFields (host class; not the real source).
package net.minecraft.nbt.visitors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import java.util.List;

/** Collects only the selected fields of a tag read from storage (the scanner hands the whole tag to accept). */
public class CollectFields {
    private final List<FieldSelector> wanted;
    private CompoundTag result;

    public CollectFields(FieldSelector... wanted) { this.wanted = List.of(wanted); }

    /** Copies each selected field found in the root, along its path, into the result. */
    public void accept(CompoundTag root) {
        for (FieldSelector f : wanted) {
            CompoundTag from = root;
            for (String p : f.path()) from = from.m_128469_(p);
            Tag value = from.m_128423_(f.name());
            if (value == null || value.m_7060_() != f.type().id()) continue;
            if (result == null) result = new CompoundTag();
            CompoundTag to = result;
            for (String p : f.path()) {
                if (!to.m_128425_(p, Tag.TAG_COMPOUND)) to.m_128365_(p, new CompoundTag());
                to = to.m_128469_(p);
            }
            to.m_128365_(f.name(), value.m_6426_());
        }
    }

    /** getResult: what was collected, or null when nothing was. */
    public Tag m_197713_() { return result; }
}
