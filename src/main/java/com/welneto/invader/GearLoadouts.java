/*
 * Decides, from an invader's tier, whether an er_animations weapon is swapped for a stronger one.
 * Weapons in the active curated WeaponPool only ever become a legendary of their own family, and
 * somber ones never change. Other weapons with a known class may become a LEGENDARY_WEAPONS item
 * at tier 8 and up, or otherwise roll a GearFinish suffix. baseName and legendaryClass read item
 * names so that finished or legendary weapons are not upgraded again.
 */
package com.welneto.invader;

import com.welneto.compat.ArmamentsRoster;
import com.welneto.compat.WeaponPool;
import com.welneto.config.InvaderConfig;
import com.welneto.entity.InvaderEntity;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Tier-based weapon upgrades: at high tiers a weapon may become one of the configured legendary
 * weapons ({@link com.welneto.config.InvaderConfig#LEGENDARY_WEAPONS}), otherwise it may roll a
 * finish variant ({@link GearFinish}).
 */
public final class GearLoadouts {

    private GearLoadouts() {}

    public static ItemStack forTier(ItemStack base, int tier, RandomSource rand) {
        // Stacks failing the m_41619_ check, and everything when TIER_GEAR is off, pass through
        // untouched; so does any item outside the er_animations namespace below.
        if (base.m_41619_() || !InvaderConfig.TIER_GEAR.get()) {
            return base;
        }
        ResourceLocation equipped = BuiltInRegistries.f_257033_.m_7981_(base.m_41720_());
        if (!equipped.m_135827_().equals("er_animations")) {
            return base;
        }
        // a weapon from the curated pool only ever upgrades to a legendary of its own family
        WeaponPool.Entry curated = WeaponPool.active() ? WeaponPool.get(base) : null;
        if (curated != null) {
            if (curated.somber()) {
                return base;
            }
            // The chance grows from tier 8 and caps at tier 10. With LEGENDARY_CHANCE 0.3, tier 8
            // needs a roll below 0.1, tier 9 below 0.2, and tier 10 or higher below 0.3. Below
            // tier 8 no random number is drawn.
            if (tier >= 8 && rand.m_188500_() < (Double) InvaderConfig.LEGENDARY_CHANCE.get()
                    * Math.min(3, tier - 7) / 3.0) {
                List<String> variants = WeaponPool.items(curated.family(), true);
                if (!variants.isEmpty()) {
                    return InvaderEntity.weaponNamed(variants.get(rand.m_188503_(variants.size())));
                }
            }
            // A failed roll or an empty family list leaves a curated weapon as it is; curated
            // weapons never get a finish.
            return base;
        }
        // Only weapons with a class from Arms.classId reach the legendary and finish rolls;
        // anything else is returned unchanged.
        String staffClass = Arms.classId(base);
        // legendaries themselves are never upgraded
        if (staffClass != null && legendaryClass(equipped.m_135815_()) == null) {
            // already a finish variant: never rolled again
            if (!baseName(equipped.m_135815_()).equals(equipped.m_135815_())) {
                return base;
            }
            if (tier >= 8 && rand.m_188500_() < (Double) InvaderConfig.LEGENDARY_CHANCE.get()
                    * Math.min(3, tier - 7) / 3.0) {
                List<Item> pool = new ArrayList<>();
                // Each line is a class followed by item names. Every line for this class adds its
                // items, bare names get the er_animations namespace, and names that resolve to no
                // item are skipped.
                for (String line : InvaderConfig.LEGENDARY_WEAPONS.get()) {
                    String[] t = line.trim().split("\\s+");
                    if (t.length < 2 || !t[0].equals(staffClass)) {
                        continue;
                    }
                    for (int i = 1; i < t.length; i++) {
                        Item item = InvaderEntity.itemNamed(
                                t[i].contains(":") ? t[i] : "er_animations:" + t[i]);
                        if (item != null) {
                            pool.add(item);
                        }
                    }
                }
                if (!pool.isEmpty()) {
                    return new ItemStack(pool.get(rand.m_188503_(pool.size())));
                }
            }
            // Reached when the tier is below 8, the roll fails, or no listed legendary resolves. A
            // finish with an empty property means no change.
            GearFinish finishing = GearFinish.roll(rand, tier);
            if (finishing.property.isEmpty()) {
                return base;
            }
            // The base path plus an underscore and the property, so property p turns
            // er_animations:long_sword into er_animations:long_sword_p. A name with no such item
            // keeps the base.
            Item build = InvaderEntity.itemNamed(
                    "er_animations:" + equipped.m_135815_() + "_" + finishing.property);
            if (build == null) {
                return base;
            }
            return ArmamentsRoster.resolveAcquisitionStack(new ItemStack(build));
        }
        return base;
    }

    /** Strip a finish suffix from an item name. */
    public static String baseName(String itemName) {
        // The first finish whose non-empty property ends the name has its underscore and property
        // cut off, so property p turns long_sword_p into long_sword. An unchanged result is how
        // forTier tells an unfinished weapon.
        for (GearFinish f : GearFinish.values()) {
            if (!f.property.isEmpty() && itemName.endsWith("_" + f.property)) {
                return itemName.substring(0, itemName.length() - f.property.length() - 1);
            }
        }
        return itemName;
    }

    /** The legendary class name if {@code itemName} is a named weapon, else null. */
    @Nullable
    public static String legendaryClass(String itemName) {
        // Only tokens after the class are compared, with or without the er_animations: prefix. The
        // first matching line wins, and a line with no items matches nothing.
        for (String line : InvaderConfig.LEGENDARY_WEAPONS.get()) {
            String[] t = line.trim().split("\\s+");
            for (int i = 1; i < t.length; i++) {
                if (t[i].equals(itemName) || t[i].equals("er_animations:" + itemName)) {
                    return t[0];
                }
            }
        }
        return null;
    }
}
