/*
 * Builds the colosseum store catalogue once, writes it into menu data and carries out purchases.
 * offers gathers four-piece bks_armor sets, then weapons and shields from Armaments or the weapon
 * pool, sorts them and appends four fixed item offers, caching the list. writeData and buy both
 * index that same list, so an offer index refers to its order. clicks encodes an index as the
 * button ids that ColosseumMenu reassembles, and buy answers with one of the status codes.
 */
package com.welneto.colosseum;

import com.welneto.BksInvaders;
import com.welneto.compat.ExperienceCurrency;
import com.welneto.compat.WeaponPool;
import com.welneto.entity.InvaderEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;

/** Colosseum's store: the offer catalogue, its menu data and the purchase of an offer. */
public final class ArenaStore {
/** Button ids around a purchase; the offer index is sent between them in two 6-bit chunks, each offset by 64. */
public static final int BEGIN = 30;
/**
 * BUY follows BEGIN and the two chunk ids.
 */
public static final int BUY = 31;
/**
 * buy itself returns OK, FUNDS, SPACE or INVALID; FIGHT and DISTANCE are set by ColosseumMenu
 * before buy is reached.
 */
public static final int OK = 1, FUNDS = 2, SPACE = 3, FIGHT = 4, DISTANCE = 5, INVALID = 6;

public record Offer(int category, String label, int price, List<Item> items) {
    public Offer { items = List.copyOf(items); }
}

/**
 * Built once and never rebuilt, so registry or pool changes after the first call are not seen.
 */
private static List<Offer> catalogue;

/**
 * synchronized so that callers racing on the first call still build a single list.
 */
public static synchronized List<Offer> offers() {
    if (catalogue != null) return catalogue;
    List<Offer> out = new ArrayList<>();
    for (Item item : BuiltInRegistries.f_257033_) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
        if (!id.m_135827_().equals("bks_armor") || !id.m_135815_().endsWith("_chestplate")
                || !(item instanceof ArmorItem chest)) continue;
        // Example: "iron_guard_chestplate" gives the set "iron_guard".
        String set = id.m_135815_().substring(0, id.m_135815_().length() - "_chestplate".length());
        List<Item> pieces = new ArrayList<>();
        for (String slot : List.of("chestplate", "helmet", "leggings", "boots")) {
            Item piece = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("bks_armor", set + "_" + slot));
            if (piece instanceof ArmorItem) pieces.add(piece);
        }
        int defence = chest.m_40404_();
        // Defence 9 or more costs 180, 8 costs 150, 6 or 7 costs 120, and lower costs 90; defence
        // 7 gives 120.
        int price = defence >= 9 ? 180 : defence >= 8 ? 150 : defence >= 6 ? 120 : 90;
        // Only complete four-piece sets are offered, labelled like "Iron Guard Set"; the "scaled"
        // set is fixed at 150.
        if (pieces.size() == 4) out.add(new Offer(0, words(set) + " Set", set.equals("scaled") ? 150 : price, pieces));
    }
    // Insertion order is kept and duplicates from the several sources collapse to one offer.
    Set<Item> weapons = new LinkedHashSet<>();
    // Armaments is optional, so its weapon list is read reflectively.
    try {
        Class<?> registry = Class.forName("com.er.registry.ERItems", false, ArenaStore.class.getClassLoader());
        Object values = registry.getField("ALL_WEAPONS").get(null);
        if (values instanceof Iterable<?> entries) for (Object entry : entries)
            if (entry instanceof Supplier<?> supplier && supplier.get() instanceof Item item
                    && BuiltInRegistries.f_257033_.m_7981_(item).m_135827_().equals("er_animations")) weapons.add(item);
    } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
        BksInvaders.LOGGER.warn("Arena store could not read Armaments' base weapon catalogue: {}", error.toString());
    }
    for (Item item : BuiltInRegistries.f_257033_)
        if (item instanceof ShieldItem && BuiltInRegistries.f_257033_.m_7981_(item).m_135827_().equals("er_animations")) weapons.add(item);
    if (WeaponPool.active()) {
        // Only shields are kept; the managed weapon pool supplies the weapons.
        weapons.removeIf(item -> !(item instanceof ShieldItem));
        // Pool entries whose id names no item are skipped.
        for (WeaponPool.Entry entry : WeaponPool.entries()) {
            Item item = InvaderEntity.itemNamed(entry.id());
            if (item != null) weapons.add(item);
        }
    }
    for (Item item : weapons) {
        String key = BuiltInRegistries.f_257033_.m_7981_(item).m_135815_();
        // Tests run in order, so "colossal_axe" costs 75, not 55. Shields cost 75, 60 or 35, and
        // remaining weapons cost 50.
        int price = item instanceof ShieldItem ? key.contains("colossal") ? 75 : key.contains("great") ? 60 : 35
                : item.getClass().getSimpleName().contains("Legendary") ? 100
                : key.contains("colossal") || key.equals("zweihander") ? 75
                : key.contains("axe") || key.equals("brick_hammer") ? 55
                : key.equals("broadsword") || key.equals("long_sword") || key.equals("lothric_knight_sword") ? 35 : 50;
        out.add(new Offer(1, "", price, List.of(item)));
    }
    // Armour sorts by lowercase label and weapons by item path; the four fixed offers are appended
    // after sorting and stay last.
    out.sort(Comparator.comparingInt(Offer::category)
            .thenComparing(offer -> offer.label().isEmpty() ? BuiltInRegistries.f_257033_.m_7981_(offer.items.get(0)).m_135815_() : offer.label().toLowerCase(Locale.ROOT)));
    out.add(new Offer(2, "", 8, List.of(Items.f_42616_)));
    out.add(new Offer(2, "", 4, List.of(Items.f_42416_)));
    out.add(new Offer(2, "", 18, List.of(Items.f_42415_)));
    out.add(new Offer(2, "", 90, List.of(Items.f_42418_)));
    catalogue = List.copyOf(out);
    return catalogue;
}

private static String words(String id) {
    StringBuilder out = new StringBuilder();
    for (String part : id.split("_")) {
        if (!out.isEmpty()) out.append(' ');
        out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
    }
    return out.toString();
}

/**
 * List position equals offer index, matching what buy and clicks use.
 */
public static void writeData(CompoundTag data) {
    ListTag list = new ListTag();
    for (Offer offer : offers()) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("category", offer.category());
        tag.m_128359_("label", offer.label());
        tag.m_128405_("price", offer.price());
        ListTag items = new ListTag();
        for (Item item : offer.items()) items.add(StringTag.m_129297_(BuiltInRegistries.f_257033_.m_7981_(item).toString()));
        tag.m_128365_("items", items);
        list.add(tag);
    }
    data.m_128365_("store", list);
}

static int buy(ServerPlayer player, int requested) {
    if (requested < 0 || requested >= offers().size()) return INVALID;
    Offer offer = offers().get(requested);
    // Simulate placement into a copy so partial kits are impossible, then charge before committing.
    Crowns.flush(player);
    // An unavailable currency also answers FUNDS.
    if (!ExperienceCurrency.available() || ExperienceCurrency.balance(player) < offer.price()) return FUNDS;
    Inventory inventory = player.m_150109_();
    List<ItemStack> after = new ArrayList<>();
    // Purchases are planned on copies of the slots; the real inventory changes only after a
    // successful charge.
    for (int index = 0; index < inventory.f_35974_.size(); index++) after.add(inventory.f_35974_.get(index).m_41777_());
    for (Item item : offer.items()) {
        ItemStack left = new ItemStack(item);
        for (ItemStack slot : after) {
            if (slot.m_41619_() || !ItemStack.m_150942_(slot, left)) continue;
            // Capacity is the smaller of the stack's limit and the inventory's m_6893_ limit; a
            // slot of 60 under 64 takes at most 4.
            int fit = Math.min(left.m_41613_(), Math.min(slot.m_41741_(), inventory.m_6893_()) - slot.m_41613_());
            if (fit > 0) { slot.m_41769_(fit); left.m_41774_(fit); }
            if (left.m_41619_()) break;
        }
        // Any remainder takes the first empty copy; if none is left the answer is SPACE and
        // nothing has been charged or changed.
        if (!left.m_41619_()) for (int index = 0; index < after.size(); index++)
            if (after.get(index).m_41619_()) { after.set(index, left.m_41777_()); left = ItemStack.f_41583_; break; }
        if (!left.m_41619_()) return SPACE;
    }
    // A failed charge still answers FUNDS with the inventory untouched.
    if (!ExperienceCurrency.charge(player, offer.price())) return FUNDS;
    // Only slots that differ are replaced, each sent to the client as its own slot packet.
    for (int index = 0; index < after.size(); index++)
        if (!ItemStack.m_41728_(inventory.f_35974_.get(index), after.get(index))) {
            inventory.f_35974_.set(index, after.get(index));
            player.f_8906_.m_9829_(new ClientboundContainerSetSlotPacket(-2, 0, index, after.get(index)));
        }
    inventory.m_6596_();
    player.f_36095_.m_38946_();
    return OK;
}

public static int[] clicks(int offer) {
    // Two 6-bit chunks hold indices 0 to 4095.
    if (offer < 0 || offer >= 4096) throw new IllegalArgumentException("offer index");
    // Example: offer 130 gives 130 >> 6 = 2 and 130 & 63 = 2, so {30, 66, 66, 31}.
    return new int[] {BEGIN, 64 + (offer >> 6), 64 + (offer & 63), BUY};
}

private ArenaStore() { }
}
