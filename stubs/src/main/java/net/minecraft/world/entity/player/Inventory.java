// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory (host class; not the real source).
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** A player's slots: 0..8 hotbar, 9..35 main, 36..39 armour (feet to head), 40 off hand; a selected hotbar slot. */
public class Inventory implements Container {
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    public final NonNullList<ItemStack> items = f_35974_;
    public final NonNullList<ItemStack> armor = NonNullList.m_122780_(4, ItemStack.f_41583_);
    public final NonNullList<ItemStack> offhand = NonNullList.m_122780_(1, ItemStack.f_41583_);
    public int f_35977_;
    public final Player f_35978_;
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);

    public Inventory(Player player) { this.f_35978_ = player; }

    public ItemStack getSelected() { return f_35977_ >= 0 && f_35977_ < 9 ? items.get(f_35977_) : ItemStack.f_41583_; }

    @Override public int m_6643_() { return 41; }

    @Override
    public boolean isEmpty() {
        for (List<ItemStack> list : compartments) for (ItemStack s : list) if (!s.m_41619_()) return false;
        return true;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) return list.get(slot);
            slot -= list.size();
        }
        return ItemStack.f_41583_;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) { list.set(slot, stack); return; }
            slot -= list.size();
        }
    }

    @Override
    public ItemStack removeItem(int slot, int n) {
        ItemStack s = m_8020_(slot);
        if (s.m_41619_() || n <= 0) return ItemStack.f_41583_;
        ItemStack taken = s.m_41777_();
        taken.m_41764_(Math.min(n, s.m_41613_()));
        s.m_41774_(taken.m_41613_());
        if (s.m_41619_()) m_6836_(slot, ItemStack.f_41583_);
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = m_8020_(slot);
        m_6836_(slot, ItemStack.f_41583_);
        return s;
    }

    /** add: the stack goes onto matching stacks first (selected slot, then in order), then into empty
     *  main slots; what fits leaves the given stack. True when any of it went in. */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        int before = stack.m_41613_();
        for (int pass = 0; pass < 2 && !stack.m_41619_(); pass++) {
            // Matching stacks are looked for in the selected slot and then the main slots only;
            // Minecraft's add also tries the off-hand slot right after the selected one, and in
            // creative mode it voids what does not fit.
            for (int k = -1; k < items.size() && !stack.m_41619_(); k++) {
                int i = k < 0 ? f_35977_ : k;
                if (k >= 0 && i == f_35977_) continue;
                ItemStack slot = items.get(i);
                if (pass == 0 && !slot.m_41619_() && ItemStack.m_150942_(slot, stack)) {
                    int fit = Math.min(stack.m_41613_(), Math.min(slot.m_41741_(), m_6893_()) - slot.m_41613_());
                    if (fit > 0) { slot.m_41769_(fit); stack.m_41774_(fit); }
                } else if (pass == 1 && slot.m_41619_()) {
                    items.set(i, stack.m_41777_());
                    stack.m_41764_(0);
                }
            }
        }
        return stack.m_41613_() < before;
    }

    /** save: every non-empty slot as a compound with its Slot byte (armour at 100+, off hand at 150). */
    public ListTag m_36026_(ListTag list) {
        int[] base = {0, 100, 150};
        for (int c = 0; c < 3; c++) {
            List<ItemStack> part = compartments.get(c);
            for (int i = 0; i < part.size(); i++) {
                if (part.get(i).m_41619_()) continue;
                CompoundTag tag = new CompoundTag();
                tag.m_128405_("Slot", base[c] + i);
                part.get(i).m_41739_(tag);
                list.add(tag);
            }
        }
        return list;
    }

    /** load */
    public void m_36035_(ListTag list) {
        for (List<ItemStack> part : compartments) for (int i = 0; i < part.size(); i++) part.set(i, ItemStack.f_41583_);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            int slot = tag.m_128451_("Slot");
            ItemStack stack = ItemStack.m_41712_(tag);
            if (stack.m_41619_()) continue;
            if (slot < items.size()) items.set(slot, stack);
            else if (slot >= 100 && slot < 100 + armor.size()) armor.set(slot - 100, stack);
            else if (slot == 150) offhand.set(0, stack);
        }
    }

    @Override public void clearContent() { for (List<ItemStack> part : compartments) for (int i = 0; i < part.size(); i++) part.set(i, ItemStack.f_41583_); }
}
