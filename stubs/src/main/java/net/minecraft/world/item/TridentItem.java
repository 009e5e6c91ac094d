// Stand-in for Minecraft's net.minecraft.world.item.TridentItem (host class; not the real source).
package net.minecraft.world.item;

public class TridentItem extends Item {
    public TridentItem(Properties p) { super(p); }
}
