// Stand-in for Minecraft's net.minecraft.world.CompoundContainer (host class; not the real source).
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Two containers seen as one (a double chest): slots of the first, then of the second. */
public class CompoundContainer implements Container {
    private final Container first, second;

    public CompoundContainer(Container first, Container second) { this.first = first; this.second = second; }

    /** contains: whether this pair holds the given half. */
    public boolean m_18927_(Container c) { return first == c || second == c; }

    public int m_6643_() { return first.m_6643_() + second.m_6643_(); }
    public boolean isEmpty() { return first.isEmpty() && second.isEmpty(); }
    private Container at(int slot) { return slot < first.m_6643_() ? first : second; }
    private int in(int slot) { return slot < first.m_6643_() ? slot : slot - first.m_6643_(); }
    public ItemStack m_8020_(int slot) { return at(slot).m_8020_(in(slot)); }
    public ItemStack removeItem(int slot, int n) { return at(slot).removeItem(in(slot), n); }
    public ItemStack removeItemNoUpdate(int slot) { return at(slot).removeItemNoUpdate(in(slot)); }
    public void m_6836_(int slot, ItemStack s) { at(slot).m_6836_(in(slot), s); }
    public void m_6596_() { first.m_6596_(); second.m_6596_(); }
    public boolean stillValid(Player p) { return first.stillValid(p) && second.stillValid(p); }
    public void startOpen(Player p) { first.startOpen(p); second.startOpen(p); }
    public void stopOpen(Player p) { first.stopOpen(p); second.stopOpen(p); }
}
