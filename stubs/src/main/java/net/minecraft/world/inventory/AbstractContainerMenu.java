// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu (host class; not the real source).
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * An open menu: slots over containers and data slots. The server-side menu pushes changed slot
 * stacks and data values to its client-side copy (linked with {@link #setRemote}) on broadcastChanges.
 */
public abstract class AbstractContainerMenu {
    @Nullable private final MenuType<?> menuType;
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    private final List<ContainerData> data = new ArrayList<>();
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private final List<int[]> lastData = new ArrayList<>();
    private ItemStack carried = ItemStack.f_41583_;
    @Nullable private AbstractContainerMenu remote;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int id) {
        this.menuType = menuType;
        this.containerId = id;
    }

    @Nullable public MenuType<?> getType() { return menuType; }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.f_41583_);
        return slot;
    }

    /** addDataSlots */
    protected void m_38884_(ContainerData values) {
        data.add(values);
        int[] last = new int[values.size()];
        java.util.Arrays.fill(last, Integer.MIN_VALUE);
        lastData.add(last);
    }

    /** getSlot */
    public Slot m_38853_(int index) { return slots.get(index); }

    /** Links the client-side copy that broadcastChanges keeps in step. */
    public void setRemote(@Nullable AbstractContainerMenu client) {
        remote = client;
        m_150429_();
    }

    /** broadcastChanges: sends changed slots and data values to the client copy. */
    public void m_38946_() { sync(false); }

    /** sendAllDataToRemote: sends every slot and data value. */
    public void m_150429_() { sync(true); }

    private void sync(boolean all) {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (all || !ItemStack.m_41728_(lastSlots.get(i), now)) {
                lastSlots.set(i, now.m_41777_());
                if (remote != null && i < remote.slots.size()) remote.slots.get(i).m_5852_(now.m_41777_());
            }
        }
        for (int d = 0; d < data.size(); d++) {
            ContainerData values = data.get(d);
            int[] last = lastData.get(d);
            for (int i = 0; i < values.size(); i++) {
                int v = values.m_6413_(i);
                if (all || last[i] != v) {
                    last[i] = v;
                    if (remote != null && d < remote.data.size()) remote.data.get(d).m_8050_(i, v);
                }
            }
        }
        if (remote != null) remote.carried = carried.m_41777_();
    }

    /** clickMenuButton: a button of the screen pressed; false when the menu has no such button. */
    public boolean m_6366_(Player player, int id) { return false; }

    /** quickMoveStack: shift-click of a slot. */
    public abstract ItemStack m_7648_(Player player, int index);

    /** stillValid */
    public abstract boolean m_6875_(Player player);

    /** removed: the menu closes; a stack still carried goes back to the player. */
    public void m_6877_(Player player) {
        if (!carried.m_41619_()) {
            player.m_150109_().m_36054_(carried);
            carried = ItemStack.f_41583_;
        }
    }

    /** setCarried */
    public void m_142503_(ItemStack stack) { carried = stack; }

    /** Moves a stack into slots start..end (exclusive), merging first; true if anything moved. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.m_41619_(); pass++) {
            for (int k = 0; k < end - start && !stack.m_41619_(); k++) {
                Slot slot = slots.get(reverse ? end - 1 - k : start + k);
                ItemStack in = slot.getItem();
                if (pass == 0 && !in.m_41619_() && ItemStack.m_150942_(in, stack)) {
                    int fit = Math.min(stack.m_41613_(), slot.maxStackSize(in) - in.m_41613_());
                    if (fit > 0) { in.m_41769_(fit); stack.m_41774_(fit); slot.m_5852_(in); moved = true; }
                } else if (pass == 1 && in.m_41619_() && slot.mayPlace(stack)) {
                    slot.m_5852_(stack.split(Math.min(stack.m_41613_(), slot.maxStackSize(stack))));
                    moved = true;
                }
            }
        }
        return moved;
    }

    /** getRedstoneSignalFromBlockEntity: a comparator's reading of a container block entity. */
    public static int m_38918_(@Nullable BlockEntity be) {
        if (!(be instanceof Container c)) return 0;
        float full = 0;
        boolean any = false;
        for (int i = 0; i < c.m_6643_(); i++) {
            ItemStack s = c.m_8020_(i);
            if (s.m_41619_()) continue;
            full += s.m_41613_() / (float) Math.min(c.m_6893_(), s.m_41741_());
            any = true;
        }
        return c.m_6643_() == 0 ? 0 : (int) Math.floor(full / c.m_6643_() * 14.0F) + (any ? 1 : 0);
    }
}
