package com.welneto.colours;

import net.minecraft.ChatFormatting;

import org.joml.Vector3f;

/** The team colours of Invaders mode. */
public enum Colour {

    NONE(ChatFormatting.WHITE, null),
    RED(ChatFormatting.RED, new Vector3f(0.85f, 0.08f, 0.08f)),
    BLUE(ChatFormatting.BLUE, new Vector3f(0.2f, 0.45f, 1f)),
    ORANGE(ChatFormatting.GOLD, new Vector3f(1f, 0.62f, 0.12f)),
    HOST(ChatFormatting.GRAY, null);

    public final ChatFormatting format;
    /** Null for colours that outline nobody (no colour, the hosts). */
    public final Vector3f dust;

    Colour(ChatFormatting format, Vector3f dust) {
        this.format = format;
        this.dust = dust;
    }

    /**
     * Matching ignores case, so "red" and "RED" both give RED. A null or unknown name gives NONE
     * rather than throwing.
     */
    public static Colour byName(String name) {
        for (Colour c : values()) {
            if (c.name().equalsIgnoreCase(name)) return c;
        }
        return NONE;
    }
}
