// Stand-in for Minecraft's net.minecraft.world.Container (host interface; not the real source).
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A fixed number of item slots (chests, crates, menus). */
public interface Container {
    /** getContainerSize */
    int m_6643_();
    boolean isEmpty();
    /** getItem */
    ItemStack m_8020_(int slot);
    ItemStack removeItem(int slot, int n);
    ItemStack removeItemNoUpdate(int slot);
    /** setItem */
    void m_6836_(int slot, ItemStack s);
    /** setChanged */
    default void m_6596_() {}
    /** getMaxStackSize */
    default int m_6893_() { return 64; }
    default boolean stillValid(Player p) { return true; }
    default void clearContent() { for (int i = 0; i < m_6643_(); i++) m_6836_(i, ItemStack.f_41583_); }
    default void startOpen(Player p) {}
    default void stopOpen(Player p) {}
}
