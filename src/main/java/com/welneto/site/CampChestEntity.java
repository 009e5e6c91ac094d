/*
 * A chest that restocks itself from a loot table. refill empties the inventory, sets the refill
 * table as the pending loot table with seed 0 and stores the next due time. tick refills once that
 * time passes, but only while no registered site owns the chest, its open count is zero and no
 * player is within 8 blocks. Table, due time and site id are saved with the chest and restored on
 * load.
 */
package com.welneto.site;

import com.welneto.registry.InvaderBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class CampChestEntity extends ChestBlockEntity {
    /**
     * 72,000 ticks is one hour at 20 ticks per second.
     */
    public static final long HOUR = 72_000;
    public static final ResourceLocation DEFAULT_LOOT =
            new ResourceLocation("bks_invaders", "chests/camp_supplies");
    private ResourceLocation refillTable = DEFAULT_LOOT;
    /**
     * -1 means unscheduled; the first tick that runs sets it to now plus HOUR.
     */
    private long nextRefill = -1;
    /**
     * Owning site id; while SiteData holds that id, tick never refills.
     */
    private String site = "";

    public CampChestEntity(BlockPos pos, BlockState state) {
        super(InvaderBlockEntities.CAMP_CHEST.get(), pos, state);
        this.f_59605_ = DEFAULT_LOOT;
    }

    @Override
    protected Component m_6820_() {
        return Component.m_237115_("block.bks_invaders.camp_chest");
    }

    public ResourceLocation refillTable() {
        return refillTable;
    }

    public long nextRefill() {
        return nextRefill;
    }

    /**
     * Unlike bind, this restocks immediately as well as setting the owner and due time.
     */
    public void configure(ResourceLocation table, String owner, long due) {
        refillTable = table;
        site = owner;
        refill(due);
    }

    public void bind(String owner, long due) {
        site = owner;
        nextRefill = due;
        m_6596_();
    }

    public void refill(long due) {
        m_6520_(NonNullList.m_122780_(m_6643_(), ItemStack.f_41583_));
        this.f_59605_ = refillTable;
        this.f_59606_ = 0;
        nextRefill = due;
        m_6596_();
    }

    public void tick() {
        // Runs only on the server, and only on game times that are multiples of 20.
        if (!(f_58857_ instanceof ServerLevel level) || level.m_46467_() % 20 != 0) return;
        long now = level.m_46467_();
        if (nextRefill < 0) {
            nextRefill = now + HOUR;
            m_6596_();
        }
        if (!site.isEmpty() && SiteData.of(level).sites.containsKey(site)) return;
        if (now < nextRefill || m_59086_(level, f_58858_) > 0) return;
        if (level.m_6907_().stream()
                .anyMatch(p -> p.m_20275_(f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 0.5, f_58858_.m_123343_() + 0.5) < 64)) {
            return;
        }
        refill(now + HOUR);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A blank or unparsed table falls back to DEFAULT_LOOT, and a missing NextRefill becomes
        // -1 so tick reschedules it.
        ResourceLocation table = tag.m_128461_("RefillTable").isEmpty() ? null : ResourceLocation.m_135820_(tag.m_128461_("RefillTable"));
        refillTable = table == null ? DEFAULT_LOOT : table;
        nextRefill = tag.m_128441_("NextRefill") ? tag.m_128454_("NextRefill") : -1;
        site = tag.m_128461_("ResetSite");
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128359_("RefillTable", refillTable.toString());
        tag.m_128356_("NextRefill", nextRefill);
        tag.m_128359_("ResetSite", site);
    }
}
