// Stand-in for Minecraft's net.minecraft.world.inventory.InventoryMenu (host class; not the real source).
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The player's own menu, always open: slot 0 crafting result, 1..4 the 2x2 crafting grid,
 * 5..8 armour (head to feet), 9..35 inventory, 36..44 hotbar, 45 off hand.
 * Inventory indices: 0..8 hotbar, 9..35 main, 36..39 armour (feet to head), 40 off hand.
 */
public class InventoryMenu extends AbstractContainerMenu {
    private final SimpleContainer result = new SimpleContainer(1);
    private final SimpleContainer craft = new SimpleContainer(4);

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        addSlot(new Slot(result, 0, 154, 28));
        for (int i = 0; i < 4; i++) addSlot(new Slot(craft, i, 98 + i % 2 * 18, 18 + i / 2 * 18));
        for (int i = 0; i < 4; i++) addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18));
        for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) addSlot(new Slot(inventory, c + (r + 1) * 9, 8 + c * 18, 84 + r * 18));
        for (int c = 0; c < 9; c++) addSlot(new Slot(inventory, c, 8 + c * 18, 142));
        addSlot(new Slot(inventory, 40, 77, 62));
    }

    @Override public boolean m_6875_(Player player) { return true; }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.f_41583_;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.m_41777_();
        boolean moved = index < 9 || index == 45 ? moveItemStackTo(stack, 9, 45, false)
                : index < 36 ? moveItemStackTo(stack, 36, 45, false) : moveItemStackTo(stack, 9, 36, false);
        if (!moved) return ItemStack.f_41583_;
        slot.m_5852_(stack.m_41619_() ? ItemStack.f_41583_ : stack);
        return before;
    }

    /** Closing the player's own menu hands back what lies in the crafting grid. */
    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        result.clearContent();
        for (int i = 0; i < 4; i++) {
            ItemStack s = craft.removeItemNoUpdate(i);
            if (!s.m_41619_()) player.m_150109_().m_36054_(s);
        }
    }
}
