// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantment (host class; not the real source).
package net.minecraft.world.item.enchantment;

import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** An enchantment kind: its id and which items take it. */
public class Enchantment {
    private final ResourceLocation id;
    private final Predicate<Item> accepts;

    public Enchantment(ResourceLocation id, Predicate<Item> accepts) {
        this.id = id;
        this.accepts = accepts;
    }

    public ResourceLocation id() { return id; }

    /** canEnchant */
    public boolean m_6081_(ItemStack stack) { return !stack.m_41619_() && accepts.test(stack.m_41720_()); }
}
