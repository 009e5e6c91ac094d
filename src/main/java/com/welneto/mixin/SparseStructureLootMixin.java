package com.welneto.mixin;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.Util;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootTable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * For this mod's chest loot tables, stacks are kept whole and only shuffled instead of being split across
 * free slots.
 */
@Mixin(LootTable.class)
public abstract class SparseStructureLootMixin {

    @Inject(method = "shuffleAndSplitItems", at = @At("HEAD"), cancellable = true)
    private void bks$keepStacks(ObjectArrayList<ItemStack> items, int slots, RandomSource random, CallbackInfo ci) {
        ResourceLocation id = ((LootTable) (Object) this).getLootTableId();
        // Only tables in namespace bks_invaders with a path under chests/ are affected. Tables
        // without an id and all others keep the stock splitting.
        if (id == null || !id.m_135827_().equals("bks_invaders") || !id.m_135815_().startsWith("chests/")) return;

        // Empty stacks are dropped before shuffling.
        items.removeIf(ItemStack::m_41619_);
        Util.m_214673_(items, random);
        // Cancelled after the shuffle so the stock splitting never runs on these stacks.
        ci.cancel();
    }
}
