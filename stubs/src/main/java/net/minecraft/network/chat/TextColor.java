// Stand-in for Minecraft's net.minecraft.network.chat.TextColor (host class; not the real source).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;

    private TextColor(int value) { this.value = value & 0xFFFFFF; }

    public static TextColor m_131266_(int rgb) { return new TextColor(rgb); }
    public static TextColor m_131270_(ChatFormatting f) { return f.m_126664_() ? new TextColor(f.m_126665_()) : null; }

    public int m_131265_() { return value; }

    @Override public boolean equals(Object o) { return o instanceof TextColor t && t.value == value; }
    @Override public int hashCode() { return value; }
    /**
     * Always hex here, while Minecraft gives the name for colours made from a formatting code.
     */
    @Override public String toString() { return String.format("#%06X", value); }
}
