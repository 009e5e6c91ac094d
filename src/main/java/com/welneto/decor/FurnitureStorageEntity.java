package com.welneto.decor;

import com.welneto.registry.InvaderBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The 27 slots of a cupboard or supply crate, shown in a plain 9 x 3 chest menu. A loot table
 * set by a template fills it on first opening, like a chest.
 */
public class FurnitureStorageEntity extends RandomizableContainerBlockEntity {
    private static final int SIZE = 27;
    private NonNullList<ItemStack> items = NonNullList.m_122780_(SIZE, ItemStack.f_41583_);

    public FurnitureStorageEntity(BlockPos pos, BlockState state) {
        super(InvaderBlockEntities.FURNITURE_STORAGE.get(), pos, state);
    }

    @Override
    public int m_6643_() {
        return SIZE;
    }

    @Override
    protected NonNullList<ItemStack> m_7086_() {
        return items;
    }

    @Override
    protected void m_6520_(NonNullList<ItemStack> items) {
        this.items = items;
    }

    @Override
    protected Component m_6820_() {
        // The block's own name, e.g. "Spruce Cupboard".
        return m_58900_().m_60734_().m_49954_();
    }

    @Override
    protected AbstractContainerMenu m_6555_(int id, Inventory inventory) {
        return ChestMenu.m_39237_(id, inventory, this);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        items = NonNullList.m_122780_(m_6643_(), ItemStack.f_41583_);
        // A pending loot table is kept instead of the items, as a chest does.
        if (!m_59631_(tag)) ContainerHelper.m_18980_(tag, items);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (!m_59634_(tag)) ContainerHelper.m_18973_(tag, items);
    }
}
