// Stand-in for Minecraft's net.minecraft.world.item.ProjectileWeaponItem (host class; not the real source).
package net.minecraft.world.item;

/** A weapon that shoots (bow, crossbow). */
public abstract class ProjectileWeaponItem extends Item {
    public ProjectileWeaponItem(Properties p) { super(p); }
}
