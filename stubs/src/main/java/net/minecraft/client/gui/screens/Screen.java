// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen (host class; not the real source).
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/**
 * A screen: {@code init} builds its widgets, {@code render} draws them into a GuiGraphics, clicks and keys go
 * to the widgets. Bodies sit in the SRG-named methods; the host calls the Mojang-named ones.
 */
public abstract class Screen {
    protected final Component title;
    public Minecraft minecraft;
    public Font font, f_96547_;
    public int f_96543_, f_96544_;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }

    /** Called by the host when the screen is shown or resized: widgets are built again. */
    public void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        font = f_96547_ = minecraft.font;
        f_96543_ = width;
        f_96544_ = height;
        widgets.clear();
        focused = null;
        init();
    }

    protected void m_7856_() {}
    protected void init() { m_7856_(); }

    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget w : widgets) if (w.isShown()) w.render(g, mouseX, mouseY, partialTick);
    }
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) { m_88315_(g, mouseX, mouseY, partialTick); }

    public void m_280273_(GuiGraphics g) { g.m_280509_(0, 0, f_96543_, f_96544_, 0xC0101010); }
    public void renderBackground(GuiGraphics g) { m_280273_(g); }

    protected <T extends AbstractWidget> T m_142416_(T widget) {
        widgets.add(widget);
        return widget;
    }
    protected <T extends AbstractWidget> T addRenderableWidget(T widget) { return m_142416_(widget); }

    public List<AbstractWidget> children() { return widgets; }

    public boolean m_7043_() { return true; }

    public void m_7379_() { minecraft.setScreen(null); }
    public void onClose() { m_7379_(); }

    public AbstractWidget getFocused() { return focused; }
    public void m_7522_(AbstractWidget widget) {
        if (focused != null) focused.m_93692_(false);
        focused = widget;
        if (widget != null) widget.m_93692_(true);
    }

    /** The first widget that takes the click gets the focus. */
    public boolean m_6375_(double mx, double my, int button) {
        for (AbstractWidget w : List.copyOf(widgets)) {
            if (w.mouseClicked(mx, my, button)) {
                m_7522_(w);
                return true;
            }
        }
        return false;
    }
    public boolean mouseClicked(double mx, double my, int button) { return m_6375_(mx, my, button); }

    public boolean m_6050_(double mx, double my, double delta) { return false; }

    /** Escape (256) closes the screen. */
    public boolean m_7933_(int key, int scan, int modifiers) {
        if (key != 256) return false;
        onClose();
        return true;
    }
    public boolean keyPressed(int key, int scan, int modifiers) { return m_7933_(key, scan, modifiers); }

    public boolean charTyped(char c, int modifiers) { return focused != null && focused.charTyped(c, modifiers); }
}
