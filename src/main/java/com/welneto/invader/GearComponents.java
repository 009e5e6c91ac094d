/*
 * Marks item stacks as randomly rolled gear with a boolean key that is later read once and
 * removed. It also saves and restores stacks as tags and adds one theme-dependent enchantment.
 */
package com.welneto.invader;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;

public final class GearComponents {

    private static final String RANDOM = "bks_invaders_random_gear";

    private GearComponents() {}

    public static ItemStack markRandom(ItemStack stack) {
        // Callers must keep the returned stack, because the flag is set on the result of m_41777_
        // and that result is what comes back.
        stack = stack.m_41777_();
        stack.m_41784_().m_128379_(RANDOM, true);
        return stack;
    }

    public static boolean consumeRandom(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        boolean random = tag != null && tag.m_128471_(RANDOM);
        if (random) {
            tag.m_128473_(RANDOM);
            // An emptied tag is cleared from the stack rather than left behind.
            if (tag.m_128456_()) stack.m_41751_(null);
        }
        return random;
    }

    /** Saves the whole stack, tag included. */
    public static CompoundTag save(ItemStack stack, LivingEntity holder) {
        return stack.m_41739_(new CompoundTag());
    }

    /** Rebuilds a stack written by save. */
    public static ItemStack load(CompoundTag tag, LivingEntity holder) {
        return ItemStack.m_41712_(tag);
    }

    public static void enchant(ItemStack stack, LivingEntity owner, int tier, String weaponTheme) {
        Enchantment ench = weaponTheme.equals("fire")
                ? Enchantments.f_44981_ : Enchantments.f_44977_;
        if (!ench.m_6081_(stack)) return;
        // The fire theme always gets level 1; other themes get level 2 from tier 8 up, so tier 7
        // gives 1.
        int level = weaponTheme.equals("fire") ? 1 : tier >= 8 ? 2 : 1;
        stack.m_41663_(ench, level);
    }
}
