// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTab (host class; not the real source).
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

/** A creative inventory tab: a title, an icon and the items it lists. */
public class CreativeModeTab {
    private final Component title;
    private final Supplier<ItemStack> icon;
    private final DisplayItemsGenerator generator;

    private CreativeModeTab(Builder b) {
        title = b.title;
        icon = b.icon;
        generator = b.generator;
    }

    public static Builder builder() { return new Builder(); }

    public Component title() { return title; }
    public ItemStack icon() { return icon.get(); }

    /** The listed stacks, in the order the generator gives them. */
    public List<ItemStack> displayItems(boolean hasPermissions) {
        List<ItemStack> out = new ArrayList<>();
        generator.accept(new ItemDisplayParameters(hasPermissions), out::add);
        return out;
    }

    /** What the tab's generator is told. */
    public record ItemDisplayParameters(boolean hasPermissions) {}

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters params, Output out);
    }

    /** Where a generator puts its stacks. */
    @FunctionalInterface
    public interface Output {
        /** accept(stack) */
        void m_246342_(ItemStack stack);
        /** accept(item) */
        default void m_246326_(ItemLike like) { m_246342_(new ItemStack(like)); }
    }

    public static class Builder {
        private Component title = Component.m_237113_("");
        private Supplier<ItemStack> icon = () -> ItemStack.f_41583_;
        private DisplayItemsGenerator generator = (p, o) -> {};

        /** title */
        public Builder m_257941_(Component c) { title = c; return this; }
        /** icon */
        public Builder m_257737_(Supplier<ItemStack> s) { icon = s; return this; }
        /** displayItems */
        public Builder m_257501_(DisplayItemsGenerator g) { generator = g; return this; }
        /** build */
        public CreativeModeTab m_257652_() { return new CreativeModeTab(this); }
    }
}
