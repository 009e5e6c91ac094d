// Stand-in for Minecraft's net.minecraft.world.item.crafting.Ingredient (host class; not the real source).
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** A test for a recipe slot: matches stacks of any of its items. */
public class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient f_43901_ = new Ingredient(List.of());

    private final List<Item> items;

    private Ingredient(List<Item> items) { this.items = items; }

    /** of(items...) */
    public static Ingredient m_43929_(ItemLike... likes) {
        return new Ingredient(java.util.Arrays.stream(likes).map(ItemLike::asItem).toList());
    }

    @Override public boolean test(@Nullable ItemStack stack) { return stack != null && items.contains(stack.m_41720_()); }

    public boolean isEmpty() { return items.isEmpty(); }
}
