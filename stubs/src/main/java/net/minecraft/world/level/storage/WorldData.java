// Stand-in for Minecraft's net.minecraft.world.level.storage.WorldData (host class; not the real source).
package net.minecraft.world.level.storage;

import net.minecraft.world.level.levelgen.WorldOptions;

/** The saved world's settings. */
public class WorldData {
    private final WorldOptions options = new WorldOptions(0L, false);

    /** worldGenOptions. */
    public WorldOptions m_246337_() { return options; }
}
