// Stand-in for Minecraft's net.minecraft.world.inventory.ChestMenu (host class; not the real source).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A chest's menu: its rows of 9 slots, then the player's 27 inventory slots and 9 hotbar slots. */
public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int rows;

    public ChestMenu(MenuType<?> type, int id, Inventory inventory, Container container, int rows) {
        // Nothing here checks that the container holds at least rows x 9 slots, unlike Minecraft,
        // whose constructor throws when it is smaller.
        super(type, id);
        this.container = container;
        this.rows = rows;
        container.startOpen(inventory.f_35978_);
        for (int r = 0; r < rows; r++) for (int c = 0; c < 9; c++) addSlot(new Slot(container, c + r * 9, 8 + c * 18, 18 + r * 18));
        int top = (rows - 4) * 18;
        for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) addSlot(new Slot(inventory, c + r * 9 + 9, 8 + c * 18, 103 + r * 18 + top));
        for (int c = 0; c < 9; c++) addSlot(new Slot(inventory, c, 8 + c * 18, 161 + top));
    }

    /** The client-side 9x3 chest menu, over an empty container of its own. */
    public static ChestMenu threeRows(int id, Inventory inventory) { return m_39237_(id, inventory, new SimpleContainer(27)); }

    /** threeRows over a container. */
    public static ChestMenu m_39237_(int id, Inventory inventory, Container container) {
        return new ChestMenu(MenuType.GENERIC_9x3, id, inventory, container, 3);
    }

    /** getContainer */
    public Container m_39261_() { return container; }

    @Override public boolean m_6875_(Player player) { return container.stillValid(player); }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.f_41583_;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.m_41777_();
        boolean moved = index < rows * 9 ? moveItemStackTo(stack, rows * 9, slots.size(), true) : moveItemStackTo(stack, 0, rows * 9, false);
        if (!moved) return ItemStack.f_41583_;
        slot.m_5852_(stack.m_41619_() ? ItemStack.f_41583_ : stack);
        return before;
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        container.stopOpen(player);
    }
}
