// Stand-in for Forge's net.minecraftforge.fml.ModList (host class; not the real source).
package net.minecraftforge.fml;

import java.util.Set;

/** The loaded mods: the host (minecraft, forge, epicfight) and bks_invaders, nothing else. */
public class ModList {
    private static final ModList INSTANCE = new ModList();
    private static final Set<String> LOADED = Set.of("minecraft", "forge", "epicfight", "bks_invaders");

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return LOADED.contains(modId); }
}
