// Stand-in for Minecraft's net.minecraft.world.DifficultyInstance (host class; not the real source).
package net.minecraft.world;

/** The difficulty at a place; this host keeps only the level's setting. */
public class DifficultyInstance {
    private final Difficulty base;

    public DifficultyInstance(Difficulty base) { this.base = base; }

    public Difficulty difficulty() { return base; }
}
