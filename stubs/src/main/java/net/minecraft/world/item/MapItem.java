// Stand-in for Minecraft's net.minecraft.world.item.MapItem (host class; not the real source).
package net.minecraft.world.item;

public class MapItem extends Item {
    public MapItem(Properties p) { super(p); }
}
