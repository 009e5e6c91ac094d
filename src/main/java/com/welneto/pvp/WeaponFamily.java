package com.welneto.pvp;

import java.util.Locale;

import net.minecraft.world.item.ItemStack;

import yesman.epicfight.world.capabilities.item.CapabilityItem;

/**
 * The weapon families an invader's held weapon is sorted into.
 *
 * <p>Each family carries a display label, the weapon its spawn egg hands out ({@link #eggWeapon})
 * and the egg's base and spot colours.
 */
public enum WeaponFamily {
    /**
     * Constant names are matched by byName and returned by id(), so renaming one breaks any stored
     * name. Colours are 0xRRGGBB ints.
     */
    STRAIGHT_SWORD ("Straight Sword",   "er_animations:long_sword",                 0x8C8C96, 0xD8D8E0),
    GREATSWORD    ("Greatsword",        "er_animations:lordsworns_greatsword",      0x5A4A3A, 0xC0A060),
    CLAYMORE      ("Claymore",          "er_animations:claymore",                   0x3A4A5A, 0x90B0D0),
    COLOSSAL      ("Colossal Greatsword","er_animations:lothric_knight_colossal_greatsword",0x3A3A3A,0xB04030),
    CURVED_GREATSWORD("Curved Greatsword","er_animations:dismounter",                 0x5A3A2A, 0xE09040),
    KATANA        ("Katana",            "er_animations:uchigatana",                 0x2A2A3A, 0xC03050),
    GREATAXE      ("Greataxe",          "er_animations:greataxe",                   0x554638, 0xC1B697),
    /** Anything else; its egg carries an iron sword. */
    OTHER         ("Weapon",            "minecraft:iron_sword",                     0x404040, 0xA0A0A0);

    public final String label;
    /** Registry id of the weapon the spawn egg hands out. */
    public final String eggWeapon;
    public final int eggBase;
    public final int eggSpots;

    WeaponFamily(String label, String eggWeapon, int eggBase, int eggSpots) {
        this.label = label;
        this.eggWeapon = eggWeapon;
        this.eggBase = eggBase;
        this.eggSpots = eggSpots;
    }

    /** {@code stack}'s family, read off Epic Fight's weapon-category + our item-type flags.
     *  Empty hand / missing capability / unrecognised weapon → {@link #OTHER}. */
    public static WeaponFamily of(ItemStack stack, CapabilityItem capability) {
        // A null capability must be caught here, before any category read below.
        if (stack.m_41619_() || capability == null) return OTHER;

        // Greataxes are caught by flag before any category check.
        if (ErBridge.isGreataxe(stack.m_41720_())) return GREATAXE;

        // Order sets precedence: an item flagged both colossal and tachi or claymore ends up
        // COLOSSAL, and one both tachi and claymore ends up CURVED_GREATSWORD.
        if (capability.getWeaponCategory() == CapabilityItem.WeaponCategories.GREATSWORD) {
            if (ErBridge.isColossal(stack)) return COLOSSAL;
            // within the greatsword category: tachis first, then claymores
            if (ErBridge.isTachi(stack.m_41720_())) return CURVED_GREATSWORD;
            if (ErBridge.isClaymore(stack.m_41720_())) return CLAYMORE;
            return GREATSWORD;
        }
        // This runs before the katana check, so one of our katanas whose category is SWORD comes
        // out as STRAIGHT_SWORD.
        if (capability.getWeaponCategory() == CapabilityItem.WeaponCategories.SWORD) return STRAIGHT_SWORD;
        // our own katanas are caught by item type before the TACHI category check
        if (ErBridge.isOurKatana(stack.m_41720_())) return KATANA;
        // Any TACHI-category item is a KATANA too; the item-type check above only adds our katanas
        // of other categories.
        if (capability.getWeaponCategory() == CapabilityItem.WeaponCategories.TACHI) return KATANA;
        return OTHER;
    }

    /** The family with this enum name (case-insensitive), or {@link #OTHER}. */
    public static WeaponFamily byName(String name) {
        // The first match in declaration order wins. A null or unknown name, typos included,
        // quietly gives OTHER.
        for (WeaponFamily f : values()) if (f.name().equalsIgnoreCase(name)) return f;
        return OTHER;
    }

    /** Lowercase id of this family. */
    public String id() { return name().toLowerCase(Locale.ROOT); }
}
