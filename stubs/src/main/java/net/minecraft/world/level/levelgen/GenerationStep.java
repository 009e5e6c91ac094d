// Stand-in for Minecraft's net.minecraft.world.level.levelgen.GenerationStep (host class; not the real source).
package net.minecraft.world.level.levelgen;

/** Stages of world generation (not run by this host). */
public class GenerationStep {
    public enum Carving { AIR, LIQUID }
}
