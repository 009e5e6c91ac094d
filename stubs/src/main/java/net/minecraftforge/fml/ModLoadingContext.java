// Stand-in for Forge's net.minecraftforge.fml.ModLoadingContext (host class; not the real source).
package net.minecraftforge.fml;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

/** Where a mod registers its config files during construction. */
public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    public static ModLoadingContext get() { return INSTANCE; }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        ModConfig.CONFIGS.add(new ModConfig(type, spec, fileName));
    }
}
