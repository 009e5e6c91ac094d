// Stand-in for Minecraft's net.minecraft.world.inventory.Slot (host class; not the real source).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** One slot of a menu: a view of one index of a container. */
public class Slot {
    public final Container container;
    private final int slot;
    /** Index of this slot in its menu. */
    public int index;
    public final int x, y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public ItemStack getItem() { return container.m_8020_(slot); }
    public boolean hasItem() { return !getItem().m_41619_(); }
    public boolean mayPlace(ItemStack stack) { return true; }
    public int maxStackSize(ItemStack stack) { return Math.min(container.m_6893_(), stack.m_41741_()); }

    /** set */
    public void m_5852_(ItemStack stack) {
        container.m_6836_(slot, stack);
        container.m_6596_();
    }
}
