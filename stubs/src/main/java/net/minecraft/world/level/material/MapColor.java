// Stand-in for Minecraft's net.minecraft.world.level.material.MapColor (host class; not the real source).
package net.minecraft.world.level.material;

/** A map colour: an index and an RGB value. */
public class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    /** Dirt brown. */
    public static final MapColor f_283762_ = new MapColor(10, 0x976D4D);

    final int id, color;

    MapColor(int id, int color) { this.id = id; this.color = color; }
}
