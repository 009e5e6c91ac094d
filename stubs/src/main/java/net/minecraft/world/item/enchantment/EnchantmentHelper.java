// Stand-in for Minecraft's net.minecraft.world.item.enchantment.EnchantmentHelper (host class; not the real source).
package net.minecraft.world.item.enchantment;

import net.minecraft.world.entity.LivingEntity;

public final class EnchantmentHelper {
    private EnchantmentHelper() {}

    /** getKnockbackBonus: the knockback level of the main-hand item. */
    public static int m_44894_(LivingEntity entity) { return entity.m_21205_().enchantmentLevel(Enchantments.KNOCKBACK); }
}
