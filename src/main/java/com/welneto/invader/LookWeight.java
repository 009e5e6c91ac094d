package com.welneto.invader;

import javax.annotation.Nullable;

/** Weight classes a look's stat block belongs to (config: legacy_armour_looks):
 *  armour per piece, toughness, durability factor and enchantability. */
public enum LookWeight {
    /**
     * Armour values are per piece, in helmet, chestplate, leggings, boots order.
     */
    LIGHT("light", new int[]{2, 5, 3, 2}, 1F, 15, 12),
    MEDIUM("medium", new int[]{3, 6, 5, 2}, 2F, 15, 9),
    HEAVY("heavy", new int[]{3, 8, 6, 3}, 3F, 33, 10),
    ULTRA("ultra", new int[]{4, 9, 7, 4}, 4F, 37, 15);

    /** Per-piece base durability, multiplied by the weight's durability factor. */
    private static final int[] BASE_DURABILITY = {11, 16, 15, 13};

    public final String id;
    private final int[] armour;
    public final float toughness;
    private final int durability;
    public final int enchantability;

    LookWeight(String id, int[] armour, float toughness, int durability, int enchantability) {
        this.id = id;
        this.armour = armour;
        this.toughness = toughness;
        this.durability = durability;
        this.enchantability = enchantability;
    }

    /** Piece order: helmet, chestplate, leggings, boots. */
    public int armour(int piece) {
        return armour[piece];
    }

    /**
     * Durability is base times factor: a LIGHT chestplate lasts 16 × 15 = 240, and a HEAVY helmet
     * 11 × 33 = 363.
     */
    public int durability(int piece) {
        return BASE_DURABILITY[piece] * durability;
    }

    public String key() {
        return "look.bks_invaders.weight." + id;
    }

    /**
     * Matching ignores case. An unknown id gives null, which Looks treats as a line to skip.
     */
    public static @Nullable LookWeight byId(String id) {
        for (LookWeight w : values()) {
            if (w.id.equalsIgnoreCase(id)) {
                return w;
            }
        }
        return null;
    }
}
