package com.welneto.invader;

import com.welneto.BksInvaders;
import com.welneto.compat.ArmamentsRoster;
import com.welneto.compat.WeaponPool;
import com.welneto.config.InvaderConfig;
import com.welneto.entity.InvaderEntity;
import com.welneto.pvp.Kit;
import com.welneto.pvp.WeaponKit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.model.armature.HumanoidArmature;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.item.CapabilityItem;
import yesman.epicfight.world.capabilities.item.WeaponCapability;

/**
 * Cosmetic armour sets and matching held weapons discovered among other mods' items. Armour pieces are
 * grouped per mod and set name into {@link Outfit}s, and configured outfit rules add exact sets. The held
 * weapon may be swapped for a same-family candidate that has been checked in its grip (see {@link #matchingWeapon}).
 */
public final class ModEquipment {
    /** Armour slot order, helmet to boots. */
    public static final EquipmentSlot[] SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
            EquipmentSlot.FEET};

    /** Canonical slot index for an equipment slot, or -1 for non-armour slots. */
    public static int slotIndex(EquipmentSlot slot) {
        // Linear search over four entries; any slot not in SLOTS, such as either hand, yields -1,
        // which scan treats as "not an armour piece".
        for (int i = 0; i < SLOTS.length; i++) if (SLOTS[i] == slot) return i;
        return -1;
    }

    /** A cosmetic armour set: weight class, theme, pieces from head to feet, and optional exact weapon ids. */
    public record Outfit(String id, Arms.Armour weight, String theme, List<Item> pieces, List<String> weapons) {
        /** ItemStacks for the pieces (empty stack where the piece is absent). */
        public ItemStack[] stacks() {
            // Items.f_41852_ marks an absent piece throughout this class, so it maps to the empty
            // stack and the array always has four entries.
            return pieces.stream().map(i -> i == Items.f_41852_ ? ItemStack.f_41583_ : new ItemStack(i)).toArray(ItemStack[]::new);
        }
    }

    /** A verified weapon and the complete set it is shown with. */
    public record Selection(ItemStack weapon, Outfit outfit) {}

    /**
     * Both stay null until scan runs. matchingWeapon reads weapons without a null check, so it
     * relies on outfits() having been called first.
     */
    private static List<Outfit> outfits;                  private static List<Weapon> weapons;
    private record Weapon(Item item, String id, String family) {}
    /** memo for canUse, per item and grip */
    private static final Map<Check, Boolean> usable = new HashMap<>();
    /** items that threw from an equipment hook — skipped from then on, so one bad item can't crash a spawn */
    private static final Set<Item> failed = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Snapshots of the gear config taken by scan. outfits() compares against them to detect an
     * edit and trigger a rescan.
     */
    private static List<? extends String> oldExclusions, oldRules;
    private record Check(Item item, Arms.Hold hold) {}

    private ModEquipment() {}
    /** Forget the catalogues and memos. */
    public static void clear() { outfits = null; weapons = null; usable.clear(); failed.clear(); }
    /** The discovered outfits, scanned lazily and rescanned when the gear config changes. */
    public static List<Outfit> outfits() {
        if (outfits == null || !InvaderConfig.GEAR_EXCLUSIONS.get().equals(oldExclusions)
            || !InvaderConfig.GEAR_OUTFIT_RULES.get().equals(oldRules)) scan();
        return outfits;
    }

    /** The held weapon and outfit roll for one Invader. */
    public static Selection choose(InvaderEntity invader, ItemStack chosen, Arms.Hold hold,
                                   Arms.Armour weight, int tier, RandomSource random) {
        ItemStack held = chosen.m_41777_();
        // No outfit when random gear is refused, when modded outfits are off, or when the roll
        // falls at or above the configured share.
        if (!GearComponents.consumeRandom(held) || !InvaderConfig.MODDED_OUTFITS.get()
            || random.m_188500_() >= InvaderConfig.MODDED_OUTFIT_SHARE.get()) return new Selection(held, null);
        List<Outfit> eligible = outfits().stream().filter(o -> o.weight == weight).toList();
        if (eligible.isEmpty()) return new Selection(held, null);
        // choose the mod evenly, then the outfit, so one gear pack cannot dominate invasions
        List<String> mods = eligible.stream().map(o -> o.id.split(":", 2)[0]).distinct().sorted().toList();
        String mod = mods.get(random.m_188503_(mods.size()));
        // The trailing colon stops mod "foo" from also matching outfits of "foobar".
        eligible = eligible.stream().filter(o -> o.id.startsWith(mod + ":")).toList();
        Outfit outfit = eligible.get(random.m_188503_(eligible.size()));
        // Safe only because outfits() above has already filled the weapon catalogue.
        ItemStack weapon = matchingWeapon(invader, outfit, held, hold, random);
        // high-tier modded invaders may carry an enchantment
        if (!weapon.m_41793_() && tier >= 3
                && random.m_188500_() < InvaderConfig.GEAR_ENCHANT_SHARE.get()) {
            try {
                // A throwing enchant hook puts the weapon in failed, so it is skipped on later
                // spawns. The unenchanted weapon is still returned.
                GearComponents.enchant(weapon, invader, tier, outfit.theme);
            } catch (RuntimeException | LinkageError e) {
                warn(weapon.m_41720_(), e);
            }
        }
        return new Selection(weapon, outfit);
    }

    /** The best-scoring usable weapon of the held weapon's family, or the original stack. */
    private static ItemStack matchingWeapon(InvaderEntity invader, Outfit outfit,
            ItemStack held, Arms.Hold hold, RandomSource random) {
        List<Weapon> usableFamily = new ArrayList<>();
        for (Weapon weapon : weapons) {
            if (failed.contains(weapon.item) || excluded(weapon.id)) continue;
            if (WeaponPool.active()) {
                // never swap a weapon across the pool's somber divide
                WeaponPool.Entry from = WeaponPool.get(held), to = WeaponPool.get(new ItemStack(weapon.item));
                // Only blocks a swap when both stacks are in the pool. An unknown side is allowed
                // through.
                if (from != null && to != null && from.somber() != to.somber()) continue;
            }
            // Catalogued families are never null, so a held stack with no class id finds no
            // candidates and is kept.
            if (!Objects.equals(Arms.classId(held), weapon.family)) continue;
            if (!InvaderConfig.MODDED_WEAPONS.get() && !weapon.id.startsWith("er_animations:")) continue;
            // Outfits with an exact weapon list accept only those ids. An empty list accepts any
            // weapon of the family.
            if (!outfit.weapons.isEmpty() && !outfit.weapons.contains(weapon.id)) continue;
            usableFamily.add(weapon);
        }
        // Shuffle before the stable sort, so equal scores come out in random order rather than
        // registry order.
        for (int i = usableFamily.size() - 1; i > 0; i--)
            Collections.swap(usableFamily, i, random.m_188503_(i + 1));
        usableFamily.sort(Comparator.comparingInt((Weapon candidate) ->
            score(outfit, candidate)).reversed());
        int checked = 0;
        for (Weapon weapon : usableFamily) {
            // Each unmemoised check equips items on the invader, so at most 12 candidates are
            // tried per spawn.
            if (++checked > 12) break;
            ItemStack stack = new ItemStack(weapon.item);
            if (canUse(invader, stack, hold)) return stack;
        }
        return held;
    }

    private static int score(Outfit outfit, Weapon weapon) {
        int score = EquipmentTheme.score(outfit.id, outfit.theme, weapon.id, weapon.family);
        // Weight bonuses add to the theme score. For example, an ULTRA outfit with a colossal
        // weapon gains 7.
        if (outfit.weight == Arms.Armour.ULTRA && weapon.family.equals("colossal")) score += 7;
        if (outfit.weight == Arms.Armour.HEAVY && (weapon.family.equals("greatsword")
            || weapon.family.equals("straight_sword"))) score += 6;
        if (outfit.weight == Arms.Armour.LIGHT && (weapon.family.equals("dagger")
            || weapon.family.equals("straight_sword"))) score += 6;
        return score;
    }

    /** Equip the stack on the invader's real patch and confirm the result has a usable moveset. */
    public static boolean canUse(InvaderEntity invader, ItemStack stack, Arms.Hold hold) {
        // Items whose hooks have thrown are refused without equipping them again.
        if (failed.contains(stack.m_41720_())) return false;
        LivingEntityPatch<?> probe = invader.body().patch();
        // A missing patch returns false without memoising, so a later invader with a patch can
        // still test the item.
        if (probe == null) return false;
        Check key = new Check(stack.m_41720_(), hold);
        Boolean known = usable.get(key);
        // The memo is keyed by item and grip only, so the first invader's result holds for every
        // invader.
        if (known != null) return known;
        // The current hands are saved so the finally block can restore them, whatever the probe
        // does.
        ItemStack oldMain = invader.m_21205_();
        ItemStack oldOff  = invader.m_21206_();
        boolean ok = false;
        try {
            invader.m_8061_(EquipmentSlot.MAINHAND, stack);
            invader.m_8061_(EquipmentSlot.OFFHAND, Arms.offhandFor(hold, stack));
            CapabilityItem cap = probe.getHoldingItemCapability(InteractionHand.MAIN_HAND);
            // only a weapon of a known family with its own humanoid combo of at least three attacks
            // and some light attacks in its kit qualifies
            if (cap instanceof WeaponCapability && family(cap) != null
                    && WeaponKit.hasOwnCombo(probe)) {
                List<AnimationManager.AnimationAccessor<? extends AttackAnimation>> combo =
                    WeaponKit.comboOf(probe);
                // Every combo animation must resolve to a humanoid armature. Three attacks is the
                // minimum length.
                ok = combo.size() >= 3 && combo.stream().allMatch(animation -> animation != null && animation.get() != null
                    && animation.get().getArmature() != null
                    && animation.get().getArmature().get() instanceof HumanoidArmature);
                if (ok) ok = !Kit.of(probe).lights.isEmpty();
            }
        } catch (RuntimeException | LinkageError e) {
            warn(stack.m_41720_(), e);
        } finally {
            invader.m_8061_(EquipmentSlot.MAINHAND, oldMain);
            invader.m_8061_(EquipmentSlot.OFFHAND, oldOff);
            // The body's cached state is dropped after restoring the hands, so it no longer
            // reflects the probe weapon.
            invader.body().forget();
        }
        // Reached after a caught exception too. In that case false is memoised and the item is
        // also in failed.
        usable.put(key, ok);
        return ok;
    }

    private static String family(CapabilityItem cap) {
        // match on the category's name rather than on Epic Fight's enum constants
        return switch (cap.getWeaponCategory().toString().toLowerCase(Locale.ROOT)) {
            case "sword" -> "straight_sword";
            case "longsword" -> "longsword";
            case "sickle" -> "sickle";
            case "dagger" -> "dagger";
            case "spear" -> "spear";
            case "greatsword" -> "greatsword";
            case "axe" -> "axe";
            // Three category names collapse into one katana family.
            case "katana", "tachi", "uchigatana" -> "katana";
            case "scythe" -> "scythe";
            // Returning null removes the item from candidates and fails canUse.
            default -> null;             // fist, bow, trident, ... — not melee invaders
        };
    }

    /** One bounded pass over the registry: armour sets and held-weapon candidates. */
    private static void scan() {
        // The snapshot is taken before reading, so outfits() compares against exactly what this
        // scan used.
        oldExclusions = List.copyOf(InvaderConfig.GEAR_EXCLUSIONS.get());
        oldRules = List.copyOf(InvaderConfig.GEAR_OUTFIT_RULES.get());
        // failed is kept, so items that threw stay skipped until clear().
        usable.clear();                                // a config edit can make a memoised failure legal
        // TreeMap keeps set ids sorted, so the catalogue order does not depend on registry order.
        Map<String, Item[]> sets = new TreeMap<>();
        List<Weapon> found = new ArrayList<>();
        for (Item item : BuiltInRegistries.f_257033_) {
            String id = BuiltInRegistries.f_257033_.m_7981_(item).toString();
            if (excluded(id) || failed.contains(item)) continue;
            try {
                if (item instanceof ArmorItem armor) {
                    String mod = BuiltInRegistries.f_257033_.m_7981_(item).m_135827_();
                    // Vanilla and this mod's own armour namespaces never form cosmetic sets.
                    if (Set.of("minecraft", "bks_invaders", "bks_armor", "bks_armour").contains(mod)) continue;
                    int slot = slotIndex(armor.m_40402_());
                    String theme = EquipmentTheme.setName(BuiltInRegistries.f_257033_.m_7981_(item).m_135815_());
                    if (slot < 0 || theme.isEmpty()) continue;
                    Item[] set = sets.computeIfAbsent(mod + ":" + theme,          // keyed per mod so same-named sets stay apart
                        k -> new Item[] {Items.f_41852_, Items.f_41852_, Items.f_41852_, Items.f_41852_});
                    // The first item found for a slot wins. Later same-slot pieces of the set are
                    // ignored.
                    if (set[slot] == Items.f_41852_) set[slot] = item;
                } else if (item instanceof BlockItem
                    || item == Items.f_41852_ || ArmamentsRoster.isRetired(item)
                    || (WeaponPool.active() && id.startsWith("er_animations:")
                        && WeaponPool.get(new ItemStack(item)) == null)) {
                    // blocks, air, retired items and pool weapons missing from the active pool are not candidates
                } else {
                    CapabilityItem cap = EpicFightCapabilities.getItemStackCapability(new ItemStack(item));
                    if (cap instanceof WeaponCapability) {
                        String family = family(cap);
                        // For er_animations items, a class id overrides the category family when
                        // one exists.
                        if (family != null && id.startsWith("er_animations:")) {
                            String classed = Arms.classId(new ItemStack(item));
                            if (classed != null)
                                family = classed;
                        }
                        if (family != null) found.add(new Weapon(item, id, family));
                    }
                }
            } catch (RuntimeException | LinkageError e) { warn(item, e); }
        }
        Map<String, Outfit> catalogue = new TreeMap<>();
        sets.forEach((id, parts) -> {
            // automatic entries need a chestplate and at least one more piece
            if (parts[1] == Items.f_41852_ || Arrays.stream(parts).filter(p -> p != Items.f_41852_).count() < 2) return;
            catalogue.put(id, new Outfit(id, EquipmentTheme.weight(id), EquipmentTheme.of(id),
                List.of(parts), List.of()));
        });
        for (String encoded : oldRules) {
            try {
                // The -1 limit keeps trailing empty fields, so "id|heavy|||" still splits into
                // five fields.
                String[] fields = encoded.split("\\|", -1);
                if (fields.length != 5) throw new IllegalArgumentException("expected five fields");
                String id = fields[0].trim();
                Arms.Armour weight = Arms.Armour.byName(fields[1]);
                if (weight == null) throw new IllegalArgumentException("unknown armour class");
                String[] tokens = fields[3].trim().split("\\s+");
                if (tokens.length != 4) throw new IllegalArgumentException("expected head chest legs feet");
                // A rule whose own id is excluded is parsed but never added.
                List<Item> parts = new ArrayList<>(); boolean ok = !excluded(id);
                for (int slot = 0; slot < 4; slot++) {
                    Item part = tokens[slot].equals("-") ? Items.f_41852_ : InvaderEntity.itemNamed(tokens[slot]);
                    // Each named part must be an ArmorItem for exactly this slot and not excluded.
                    // "-" leaves the slot empty.
                    if (part == null || part != Items.f_41852_ && (!(part instanceof ArmorItem armor)
                        || armor.m_40402_() != SLOTS[slot] || excluded(tokens[slot])))
                        ok = false;
                    // Four entries are always kept so positions still line up with SLOTS.
                    parts.add(part == null ? Items.f_41852_ : part);
                }
                List<String> wielded = fields[4].isBlank() ? List.of() : List.of(fields[4].trim().split("\\s+"));
                // A valid rule replaces an automatic set with the same id. An all-empty rule is
                // ignored.
                if (ok && parts.stream().anyMatch(p -> p != Items.f_41852_)) catalogue.put(id,
                    new Outfit(id, weight, fields[2].isBlank() ? EquipmentTheme.of(id)
                        : fields[2].trim(), List.copyOf(parts), wielded));
            } catch (RuntimeException | LinkageError e) {
                BksInvaders.LOGGER.warn("[invaders equipment] ignored outfit rule '{}': {}",
                    encoded, e.toString());
            }
        }
        outfits = List.copyOf(catalogue.values());
        weapons = List.copyOf(found);
        BksInvaders.LOGGER.info("[invaders equipment] discovered {} cosmetic sets from {} mods; {} melee candidates" +
            " (checked in their actual grip before use)", outfits.size(),
            outfits.stream().map(o -> o.id.split(":")[0]).distinct().count(), weapons.size());
    }

    /** Exclusion list: exact id, or {@code namespace:*} for a namespace prefix. */
    private static boolean excluded(String item) {
        for (String rule : InvaderConfig.GEAR_EXCLUSIONS.get())
            if (rule.endsWith(":*") ? item.startsWith(rule.substring(0, rule.length() - 1))
                                    : item.equals(rule)) return true;

        return false;
    }

    private static void warn(Item item, Throwable e) {
        // add is true only the first time, so each item is logged once.
        if (failed.add(item))
            BksInvaders.LOGGER.warn("[invaders equipment] skipped {} after an incompatible equipment hook: {}",
                BuiltInRegistries.f_257033_.m_7981_(item), e.toString());
    }
}
