// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractWidget (host class; not the real source).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * A widget: a rectangle with a message, active/visible flags and focus. The mod writes visibility as
 * {@code visible} on buttons and {@code f_93624_} on edit boxes; the widget is shown when both are true.
 */
public abstract class AbstractWidget {
    public boolean active = true;
    public boolean visible = true;
    public boolean f_93624_ = true;
    private int x, y;
    private final int width, height;
    private Component message;
    private Tooltip tooltip;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void m_252865_(int x) { this.x = x; }
    public void m_253211_(int y) { this.y = y; }

    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }
    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }

    public boolean m_93696_() { return focused; }
    public void m_93692_(boolean focused) { this.focused = focused; }

    public boolean isShown() { return visible && f_93624_; }

    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}

    public boolean isMouseOver(double mx, double my) {
        return isShown() && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    /** A left click on an active, shown widget runs {@link #onClick}. */
    public boolean mouseClicked(double mx, double my, int button) {
        if (!active || button != 0 || !isMouseOver(mx, my)) return false;
        onClick(mx, my);
        return true;
    }

    public void onClick(double mx, double my) {}

    public boolean charTyped(char c, int modifiers) { return false; }
}
