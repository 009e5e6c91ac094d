// Stand-in for Minecraft's net.minecraft.world.level.biome.Climate (host class; not the real source).
package net.minecraft.world.level.biome;

/** Climate noise; the flat world's climate is the same everywhere. */
public class Climate {
    public static class Sampler {}
}
