// Stand-in for Minecraft's net.minecraft.network.chat.Style (host class; not the real source).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** The colour of a component (kept, never drawn: getString ignores it). */
public final class Style {
    public static final Style f_131099_ = new Style(null);
    private final TextColor color;

    private Style(TextColor color) {
        this.color = color;
    }

    public TextColor m_131135_() { return color; }
    public boolean isEmpty() { return this == f_131099_ || color == null; }

    public Style m_131148_(TextColor c) { return new Style(c); }
    /** applyFormat: a colour code sets the colour, RESET clears it; other codes change nothing kept here. */
    public Style m_131157_(ChatFormatting f) {
        if (f == ChatFormatting.RESET) return f_131099_;
        return f.m_126664_() ? m_131148_(TextColor.m_131270_(f)) : this;
    }
}
