// Stand-in for Epic Fight's yesman.epicfight.world.capabilities.item.Style (host class; not the real source).
package yesman.epicfight.world.capabilities.item;

/** How a weapon is held (its combo depends on it). */
public interface Style {
    String name();
}
