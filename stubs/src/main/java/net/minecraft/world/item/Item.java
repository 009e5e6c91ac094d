// Stand-in for Minecraft's net.minecraft.world.item.Item (host class; not the real source).
package net.minecraft.world.item;

import java.util.List;

import javax.annotation.Nullable;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/**
 * An item kind. The use hooks (use, useOn, finishUsingItem, duration, animation, hover text) are the
 * dispatch points the host calls; a subclass overrides them. An edible item eats by default.
 */
public class Item implements ItemLike {
    final int maxStackSize;
    final int maxDamage;
    @Nullable final FoodProperties food;

    public Item(Properties p) {
        this.maxStackSize = p.maxDamage > 0 ? 1 : p.maxStackSize;
        this.maxDamage = p.maxDamage;
        this.food = p.food;
    }

    /** Block -> its BlockItem, filled as block items are made. */
    static final java.util.Map<ItemLike, Item> BY_BLOCK = new java.util.HashMap<>();

    public Item asItem() { return this; }

    /** The item of an ItemLike (AIR for a block that has none). */
    public static Item of(ItemLike like) {
        if (like instanceof Item i) return i;
        Item i = BY_BLOCK.get(like);
        return i == null ? Items.f_41852_ : i;
    }

    // ---- use dispatch ----

    /** use: an edible item starts being eaten; anything else passes. */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        if (food != null) {
            if (food.alwaysEat() || player.m_150110_().f_35937_ || player.m_36324_().needsFood()) {
                player.m_6672_(hand);
                return InteractionResultHolder.m_19096_(held);
            }
            return InteractionResultHolder.m_19100_(held);
        }
        return InteractionResultHolder.m_19098_(held);
    }

    /** useOn: a click on a block. */
    public InteractionResult m_6225_(UseOnContext context) { return InteractionResult.PASS; }

    /** finishUsingItem: the end of eating/drinking; food feeds a player and spends one. */
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        if (food == null) return stack;
        if (entity instanceof Player p) {
            p.m_36324_().eat(food.nutrition(), food.saturation());
            if (p.m_150110_().f_35937_) return stack;
        }
        stack.m_41774_(1);
        return stack;
    }

    /** getUseDuration */
    public int m_8105_(ItemStack stack) { return food == null ? 0 : 32; }

    /** getUseAnimation */
    public UseAnim m_6164_(ItemStack stack) { return food == null ? UseAnim.NONE : UseAnim.EAT; }

    /** appendHoverText */
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {}

    /** isFoil: the enchantment shimmer. */
    public boolean m_5812_(ItemStack stack) { return stack.m_41793_(); }

    // ---- names ----

    /** The translation key: item.<namespace>.<path> from the registry id. */
    public String descriptionId() {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        return "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    /** getDescription */
    public Component m_41466_() { return Component.m_237115_(descriptionId()); }

    /** getName(stack) */
    public Component m_7626_(ItemStack stack) { return Component.m_237115_(descriptionId()); }

    // ---- properties ----

    public int maxStackSize() { return maxStackSize; }
    public int maxDamage() { return maxDamage; }

    /** The attribute modifiers the item gives when held or worn in a slot (weapons, armour). */
    public Multimap<Attribute, AttributeModifier> modifiers(EquipmentSlot slot) { return ImmutableMultimap.of(); }

    // ---- Forge's additions to items ----

    /** Forge: hands the client-side extensions (custom armour model...) to the consumer. */
    public void initializeClient(java.util.function.Consumer<net.minecraftforge.client.extensions.common.IClientItemExtensions> consumer) {}

    /** Forge: the armour texture for a worn stack, null for the default. */
    @Nullable public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) { return null; }

    @Override public String toString() {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        return id == null ? super.toString() : id.m_135815_();
    }

    /** Item.Properties: the builder of an item's fixed traits. */
    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        @Nullable FoodProperties food;
        Rarity rarity = Rarity.COMMON;

        /** stacksTo */
        public Properties m_41487_(int n) { maxStackSize = n; return this; }
        /** How many uses before it breaks (vanilla tools and armour). */
        public Properties durability(int d) { maxDamage = d; maxStackSize = 1; return this; }
        /** food */
        public Properties m_41489_(FoodProperties f) { food = f; return this; }
        /** rarity */
        public Properties m_41497_(Rarity r) { rarity = r; return this; }
    }
}
