// Stand-in for Minecraft's net.minecraft.world.item.ItemStack (host class; not the real source).
package net.minecraft.world.item;

import javax.annotation.Nullable;

import com.google.common.collect.Multimap;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/** A count of one item kind with an optional NBT tag. */
public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null, 0);
    public static final ItemStack EMPTY = f_41583_;

    @Nullable private final Item item;
    private int count;
    @Nullable private CompoundTag tag;

    public ItemStack(ItemLike like) { this(like, 1); }

    public ItemStack(ItemLike like, int count) {
        this.item = like == null ? null : like.asItem();
        this.count = count;
    }

    // ---- item and count ----

    /** isEmpty */
    public boolean m_41619_() { return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0; }
    public boolean isEmpty() { return m_41619_(); }

    /** getItem (AIR when empty) */
    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }
    public Item getItem() { return m_41720_(); }

    /** is(item) */
    public boolean m_150930_(Item i) { return m_41720_() == i; }

    /** is(tag) */
    public boolean m_204117_(TagKey<Item> t) { return BuiltInRegistries.f_257033_.isIn(t, m_41720_()); }

    public int m_41613_() { return m_41619_() ? 0 : count; }
    public void m_41764_(int n) { if (this != f_41583_) count = n; }
    public void setCount(int n) { m_41764_(n); }
    public void m_41769_(int n) { m_41764_(count + n); }
    public void m_41774_(int n) { m_41769_(-n); }
    public void shrink(int n) { m_41774_(n); }
    /** getMaxStackSize */
    public int m_41741_() { return m_41720_().maxStackSize(); }

    /** copy: a separate stack with a copied tag. */
    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack c = new ItemStack(item, count);
        if (tag != null) c.tag = tag.m_6426_();
        return c;
    }
    public ItemStack copy() { return m_41777_(); }

    /** split: takes up to n items off into a new stack. */
    public ItemStack split(int n) {
        int k = Math.min(n, m_41613_());
        ItemStack out = m_41777_();
        out.m_41764_(k);
        m_41774_(k);
        return out;
    }

    // ---- tag ----

    public boolean m_41782_() { return !m_41619_() && tag != null && !tag.m_128456_(); }
    @Nullable public CompoundTag m_41783_() { return tag; }
    public CompoundTag m_41784_() { if (tag == null) tag = new CompoundTag(); return tag; }
    public void m_41751_(@Nullable CompoundTag t) { if (this != f_41583_) tag = t; }

    /** save: id, Count and tag into the given compound. */
    public CompoundTag m_41739_(CompoundTag out) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(m_41720_());
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        out.m_128344_("Count", (byte) m_41613_());
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }
    public CompoundTag save(CompoundTag out) { return m_41739_(out); }

    /** of: the stack a saved compound describes. */
    public static ItemStack m_41712_(CompoundTag in) {
        Item air = Items.f_41852_; // the vanilla items are registered before the look-up
        Item i = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(in.m_128461_("id")));
        if (i == null || i == air) return f_41583_;
        ItemStack s = new ItemStack(i, in.m_128451_("Count"));
        if (in.m_128425_("tag", 10)) s.tag = in.m_128469_("tag").m_6426_();
        return s;
    }
    public static ItemStack of(CompoundTag in) { return m_41712_(in); }

    // ---- comparisons ----

    /** matches: same item, count and tag. */
    public static boolean m_41728_(ItemStack a, ItemStack b) {
        if (a.m_41619_() && b.m_41619_()) return true;
        return a.m_41613_() == b.m_41613_() && m_150942_(a, b);
    }

    /** isSameItemSameTags: same item and tag, any count. */
    public static boolean m_150942_(ItemStack a, ItemStack b) {
        if (a.m_41720_() != b.m_41720_()) return false;
        CompoundTag x = a.m_41619_() ? null : a.tag, y = b.m_41619_() ? null : b.tag;
        if (x != null && x.m_128456_()) x = null;
        if (y != null && y.m_128456_()) y = null;
        return x == null ? y == null : x.equals(y);
    }

    // ---- names ----

    /** getHoverName: the custom name in display.Name, else the item's name. */
    public Component m_41786_() {
        CompoundTag display = tag == null ? null : tag.m_128469_("display");
        if (display != null && display.m_128425_("Name", 8)) {
            try {
                JsonObject o = JsonParser.parseString(display.m_128461_("Name")).getAsJsonObject();
                return Component.m_237113_(o.has("text") ? o.get("text").getAsString() : "");
            } catch (RuntimeException e) {
                // unreadable name: fall back to the item's own
            }
        }
        return m_41720_().m_7626_(this);
    }
    public Component getHoverName() { return m_41786_(); }

    /** setHoverName: kept as display.Name (a JSON text). */
    public ItemStack m_41714_(@Nullable Component name) {
        if (name == null) {
            if (tag != null && tag.m_128441_("display")) tag.m_128469_("display").m_128473_("Name");
            return this;
        }
        JsonObject o = new JsonObject();
        o.addProperty("text", name.getString());
        CompoundTag display = m_41784_().m_128469_("display");
        display.m_128359_("Name", o.toString());
        tag.m_128365_("display", display);
        return this;
    }

    // ---- damage ----

    /** isDamageableItem */
    public boolean m_41763_() { return !m_41619_() && m_41720_().maxDamage() > 0 && (tag == null || !tag.m_128471_("Unbreakable")); }
    /** setDamageValue */
    public void m_41721_(int d) { m_41784_().m_128405_("Damage", Math.max(0, d)); }

    // ---- enchantments ----

    /** isEnchanted */
    public boolean m_41793_() { return tag != null && !tag.m_128437_("Enchantments", 10).isEmpty(); }

    /** enchant: adds {id, lvl} to the Enchantments list. */
    public void m_41663_(Enchantment e, int level) {
        ListTag list = m_41784_().m_128437_("Enchantments", 10);
        CompoundTag one = new CompoundTag();
        one.m_128359_("id", e.id().toString());
        one.m_128376_("lvl", (short) level);
        list.add(one);
        tag.m_128365_("Enchantments", list);
    }

    /** The level of an enchantment on this stack, 0 when absent. */
    public int enchantmentLevel(Enchantment e) {
        if (tag == null) return 0;
        ListTag list = tag.m_128437_("Enchantments", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag one = list.m_128728_(i);
            if (one.m_128461_("id").equals(e.id().toString())) return one.m_128451_("lvl");
        }
        return 0;
    }

    // ---- item behaviour ----

    /** getAttributeModifiers for a slot. */
    public Multimap<Attribute, AttributeModifier> m_41638_(EquipmentSlot slot) { return m_41720_().modifiers(slot); }

    /** getUseAnimation */
    public UseAnim m_41780_() { return m_41720_().m_6164_(this); }

    /** getUseDuration: how long a use of this stack lasts (eating, blocking...). */
    public int m_41779_() { return m_41720_().m_8105_(this); }

    /** The host's use of the stack in a hand: the item's use hook. */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) { return m_41720_().m_7203_(level, player, hand); }

    /** The host's use on a block: the item's useOn hook. */
    public InteractionResult useOn(UseOnContext context) { return m_41720_().m_6225_(context); }

    /** finishUsingItem: the end of a timed use (eating finishes), the item's own hook. */
    public ItemStack m_41671_(Level level, LivingEntity entity) { return m_41720_().m_5922_(this, level, entity); }

    @Override public String toString() { return m_41613_() + " " + m_41720_(); }
}
