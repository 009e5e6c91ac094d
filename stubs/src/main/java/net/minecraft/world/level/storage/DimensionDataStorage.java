// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage (host class; not the real source).
package net.minecraft.world.level.storage;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;
import org.slf4j.LoggerFactory;

/** A level's saved data, by name, read from and written to its data folder. */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final File folder;

    public DimensionDataStorage(File folder) { this.folder = folder; }

    private File file(String name) { return new File(folder, name + ".dat"); }

    /** computeIfAbsent: the loaded data, else read from its file, else made new. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            File f = file(name);
            if (f.exists()) {
                try {
                    data = load.apply(NbtIo.readCompressed(f).m_128469_("data"));
                } catch (Exception e) {
                    LoggerFactory.getLogger(DimensionDataStorage.class).error("Error loading saved data: {}", name, e);
                }
            }
            if (data == null) data = create.get();
            cache.put(name, data);
        }
        return (T) data;
    }

    /** Host use: writes every dirty entry. */
    public void save() { cache.forEach((name, data) -> data.save(file(name))); }
}
