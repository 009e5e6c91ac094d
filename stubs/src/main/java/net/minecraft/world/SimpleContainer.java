// Stand-in for Minecraft's net.minecraft.world.SimpleContainer (host class; not the real source).
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    protected final NonNullList<ItemStack> items;

    public SimpleContainer(int size) { items = NonNullList.m_122780_(size, ItemStack.f_41583_); }

    public int m_6643_() { return items.size(); }
    public boolean isEmpty() { for (ItemStack s : items) if (!s.m_41619_()) return false; return true; }
    public ItemStack m_8020_(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.f_41583_; }
    public ItemStack removeItem(int slot, int n) {
        ItemStack s = m_8020_(slot);
        if (s.m_41619_() || n <= 0) return ItemStack.f_41583_;
        ItemStack out = s.split(n);
        m_6596_();
        return out;
    }
    public ItemStack removeItemNoUpdate(int slot) { ItemStack s = m_8020_(slot); items.set(slot, ItemStack.f_41583_); return s; }
    /**
     * No cap on the count here: Minecraft's SimpleContainer.setItem cuts an oversized stack down
     * to the container's max stack size.
     */
    public void m_6836_(int slot, ItemStack s) { items.set(slot, s); m_6596_(); }
}
