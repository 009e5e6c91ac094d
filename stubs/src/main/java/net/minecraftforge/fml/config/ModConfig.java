// Stand-in for Forge's net.minecraftforge.fml.config.ModConfig (host class; not the real source).
package net.minecraftforge.fml.config;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.common.ForgeConfigSpec;

/** A config file registered by a mod: its schema and file name under config/ (all types load alike here). */
public class ModConfig {
    public enum Type { COMMON }

    /** Every config registered through ModLoadingContext, in registration order. */
    public static final List<ModConfig> CONFIGS = new CopyOnWriteArrayList<>();

    private final ForgeConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, ForgeConfigSpec spec, String fileName) {
        this.spec = spec;
        this.fileName = fileName;
    }

    /** Host entry point: loads (and writes when missing or incomplete) every registered config under the directory. */
    public static void loadAll(Path configDir) {
        for (ModConfig c : CONFIGS) c.spec.load(configDir.resolve(c.fileName));
    }
}
