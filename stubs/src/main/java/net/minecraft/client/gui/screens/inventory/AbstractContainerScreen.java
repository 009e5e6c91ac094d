// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.AbstractContainerScreen (host class; not the real source).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** A screen over a container menu: a centred panel, its background, the widgets, then labels drawn relative to the panel. */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected int imageWidth = 176, imageHeight = 166;
    protected int leftPos, topPos;

    public AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        super(title);
        this.menu = menu;
    }

    @Override
    protected void m_7856_() {
        leftPos = (f_96543_ - imageWidth) / 2;
        topPos = (f_96544_ - imageHeight) / 2;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBg(g, partialTick, mouseX, mouseY);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        g.pose().pushPose();
        g.pose().m_252880_(leftPos, topPos, 0);
        renderLabels(g, mouseX, mouseY);
        g.pose().popPose();
    }

    protected abstract void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY);

    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title.getString(), 8, 6, 0xFF404040, false);
    }

    protected void renderTooltip(GuiGraphics g, int mouseX, int mouseY) {}

    /** Closing the screen closes the container, on the server too. */
    @Override
    public void m_7379_() {
        if (minecraft.player != null) minecraft.player.closeContainer();
        super.m_7379_();
    }
}
