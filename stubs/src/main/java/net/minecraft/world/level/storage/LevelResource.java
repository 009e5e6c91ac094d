// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelResource (host class; not the real source).
package net.minecraft.world.level.storage;

/** A place inside the world folder. */
public class LevelResource {
    /** The world folder itself. */
    public static final LevelResource f_78182_ = new LevelResource(".");

    private final String id;

    private LevelResource(String id) { this.id = id; }

    public String id() { return id; }
}
