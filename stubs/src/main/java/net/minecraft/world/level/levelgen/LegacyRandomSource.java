// Stand-in for Minecraft's net.minecraft.world.level.levelgen.LegacyRandomSource (host class; not the real source).
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

/** A seeded random source. */
public class LegacyRandomSource extends RandomSource.Simple {
    public LegacyRandomSource(long seed) { super(seed); }
}
