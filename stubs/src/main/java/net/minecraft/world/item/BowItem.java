// Stand-in for Minecraft's net.minecraft.world.item.BowItem (host class; not the real source).
package net.minecraft.world.item;

public class BowItem extends ProjectileWeaponItem {
    public BowItem(Properties p) { super(p); }
}
