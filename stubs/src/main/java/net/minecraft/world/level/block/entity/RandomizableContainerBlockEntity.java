// Stand-in for Minecraft's net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity (host class; not the real source).
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

/** A container block entity whose contents may wait as a loot table until first looked into. */
public abstract class RandomizableContainerBlockEntity extends BlockEntity implements Container, MenuProvider {
    @Nullable protected ResourceLocation f_59605_;
    protected long f_59606_;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    protected abstract NonNullList<ItemStack> m_7086_();
    protected abstract void m_6520_(NonNullList<ItemStack> items);
    protected abstract Component m_6820_();
    protected abstract AbstractContainerMenu m_6555_(int id, Inventory inventory);

    /** tryLoadLootTable: reads "LootTable"/"LootTableSeed"; true when a table is pending. */
    protected boolean m_59631_(CompoundTag tag) {
        if (!tag.m_128425_("LootTable", 8)) return false;
        f_59605_ = new ResourceLocation(tag.m_128461_("LootTable"));
        f_59606_ = tag.m_128454_("LootTableSeed");
        return true;
    }

    protected boolean m_59634_(CompoundTag tag) {
        if (f_59605_ == null) return false;
        tag.m_128359_("LootTable", f_59605_.toString());
        if (f_59606_ != 0L) tag.m_128356_("LootTableSeed", f_59606_);
        return true;
    }

    public void m_59626_(ResourceLocation table, long seed) {
        f_59605_ = table;
        f_59606_ = seed;
    }

    /** unpackLootTable: rolls the pending table into the slots, once. */
    public void m_59640_(@Nullable Player player) {
        if (f_59605_ == null || !(f_58857_ instanceof ServerLevel level)) return;
        LootTable table = LootTable.byId(f_59605_);
        f_59605_ = null;
        // No player luck is added and no loot-generation criterion fires, unlike Minecraft, which
        // does both when a player is given.
        LootParams params = new LootParams(level).with(LootContextParams.f_81460_, Vec3.m_82512_(f_58858_))
            .with(LootContextParams.THIS_ENTITY, player);
        table.fill(this, params, f_59606_);
        m_6596_();
    }

    @Override public boolean isEmpty() {
        m_59640_(null);
        for (ItemStack s : m_7086_()) if (!s.m_41619_()) return false;
        return true;
    }

    @Override public ItemStack m_8020_(int slot) {
        m_59640_(null);
        return m_7086_().get(slot);
    }

    @Override public ItemStack removeItem(int slot, int n) {
        m_59640_(null);
        // An out-of-range slot throws here, unlike Minecraft's ContainerHelper, which answers an
        // empty stack for it; removeItemNoUpdate differs the same way.
        ItemStack s = m_7086_().get(slot);
        if (s.m_41619_() || n <= 0) return ItemStack.f_41583_;
        ItemStack out = s.split(n);
        if (!out.m_41619_()) m_6596_();
        return out;
    }

    @Override public ItemStack removeItemNoUpdate(int slot) {
        m_59640_(null);
        ItemStack s = m_7086_().get(slot);
        m_7086_().set(slot, ItemStack.f_41583_);
        return s;
    }

    @Override public void m_6836_(int slot, ItemStack stack) {
        m_59640_(null);
        m_7086_().set(slot, stack);
        if (stack.m_41613_() > m_6893_()) stack.m_41764_(m_6893_());
        m_6596_();
    }

    /**
     * This is empty, unlike Minecraft's setChanged, which tells the level the block entity changed
     * and updates comparators reading the block.
     */
    @Override public void m_6596_() {}

    @Override public boolean stillValid(Player player) {
        return f_58857_ != null && f_58857_.m_7702_(f_58858_) == this
            && player.m_20275_(f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 0.5, f_58858_.m_123343_() + 0.5) <= 64.0;
    }

    @Override public void clearContent() {
        m_59640_(null);
        m_7086_().clear();
    }

    @Override public Component getDisplayName() { return m_6820_(); }

    @Nullable
    @Override public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        // No lock code is checked, unlike Minecraft, whose container also refuses a player without
        // the lock's key item.
        if (f_59605_ != null && player.m_5833_()) return null;
        m_59640_(inventory.f_35978_);
        return m_6555_(id, inventory);
    }
}
