// Stand-in for Epic Fight's yesman.epicfight.world.capabilities.item.WeaponCategory (host class; not the real source).
package yesman.epicfight.world.capabilities.item;

/** A kind of weapon. */
public interface WeaponCategory {
    String name();
}
