// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics (host class; not the real source).
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector4f;

/** Records the text drawn, at its place on screen after the pose; fills, items and images are not kept. */
public class GuiGraphics {
    /** A piece of text as drawn, in screen coordinates. */
    public record Text(int x, int y, String text) {}

    public final List<Text> texts = new ArrayList<>();
    private final PoseStack pose = new PoseStack();

    public PoseStack m_280168_() { return pose; }
    public PoseStack pose() { return m_280168_(); }

    public void m_280509_(int x1, int y1, int x2, int y2, int colour) {}
    public void fill(int x1, int y1, int x2, int y2, int colour) { m_280509_(x1, y1, x2, y2, colour); }

    public int m_280056_(Font font, String text, int x, int y, int colour, boolean shadow) {
        Vector4f at = new Vector4f(x, y, 0, 1).mul(pose.m_85850_().m_252922_());
        if (!text.isEmpty()) texts.add(new Text(Math.round(at.x), Math.round(at.y), text));
        return x + font.m_92895_(text);
    }
    public int drawString(Font font, String text, int x, int y, int colour, boolean shadow) {
        return m_280056_(font, text, x, y, colour, shadow);
    }
    public void drawCenteredString(Font font, String text, int x, int y, int colour) {
        m_280056_(font, text, x - font.m_92895_(text) / 2, y, colour, true);
    }

    public void m_280480_(ItemStack stack, int x, int y) {}
    public void renderItem(ItemStack stack, int x, int y) { m_280480_(stack, x, y); }

    public void m_280411_(ResourceLocation texture, int x, int y, int w, int h, float u, float v,
                          int uw, int vh, int textureW, int textureH) {}

    public void m_280666_(Font font, List<Component> lines, int x, int y) {}
}
