// Stand-in for Minecraft's net.minecraft.world.level.levelgen.WorldOptions (host class; not the real source).
package net.minecraft.world.level.levelgen;

/** The world's seed and whether structures generate (they do not in this host's flat world). */
public class WorldOptions {
    private final long seed;
    private final boolean generateStructures;

    public WorldOptions(long seed, boolean generateStructures) {
        this.seed = seed;
        this.generateStructures = generateStructures;
    }

    public long m_245499_() { return seed; }
    public boolean m_247749_() { return generateStructures; }
}
