// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedData (host class; not the real source).
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import org.slf4j.LoggerFactory;

/** Data kept with a level in data/<name>.dat, written when marked dirty. */
public abstract class SavedData {
    private boolean dirty;

    public abstract CompoundTag m_7176_(CompoundTag tag);

    public void m_77762_() { dirty = true; }

    public boolean isDirty() { return dirty; }

    /** Host use: writes {data: ..., DataVersion} compressed when dirty. */
    public void save(File file) {
        if (!dirty) return;
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("data", m_7176_(new CompoundTag()));
        tag.m_128405_("DataVersion", 3465);
        try {
            file.getParentFile().mkdirs();
            NbtIo.writeCompressed(tag, file);
            dirty = false;
        } catch (IOException e) {
            LoggerFactory.getLogger(SavedData.class).error("Could not save data {}", this, e);
        }
    }
}
