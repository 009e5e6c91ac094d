// Stand-in for Minecraft's net.minecraft.client.gui.Font (host class; not the real source).
package net.minecraft.client.gui;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import org.joml.Matrix4f;

/** Text metrics of a simple proportional font (2, 4 or 6 px a character); drawing in batches draws nothing. */
public class Font {
    public enum DisplayMode { NORMAL }

    private static int advance(char c) {
        if ("il!.,:;|'".indexOf(c) >= 0) return 2;
        if ("tI []()".indexOf(c) >= 0) return 4;
        return 6;
    }

    public int m_92895_(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) width += advance(text.charAt(i));
        return width;
    }

    public int m_92852_(Component text) { return m_92895_(text.getString()); }

    /** The longest start of the text that fits in the width. */
    public String m_92834_(String text, int width) {
        int used = 0, n = 0;
        while (n < text.length() && used + advance(text.charAt(n)) <= width) used += advance(text.charAt(n++));
        return text.substring(0, n);
    }

    public int m_272077_(Component text, float x, float y, int colour, boolean shadow, Matrix4f pose,
                         MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + m_92852_(text);
    }

    public int width(String text) { return m_92895_(text); }
    public String plainSubstrByWidth(String text, int width) { return m_92834_(text, width); }
}
