// Stand-in for Minecraft's net.minecraft.client.gui.screens.MenuScreens (host class; not the real source).
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** Screen factories per menu type; the host opens the screen of a menu the server opened. */
public final class MenuScreens {
    @FunctionalInterface
    public interface ScreenConstructor<M extends AbstractContainerMenu, U extends Screen> {
        U create(M menu, Inventory inventory, Component title);
    }

    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    private MenuScreens() {}

    public static <M extends AbstractContainerMenu, U extends Screen> void m_96206_(
            MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        SCREENS.put(type, factory);
    }

    /**
     * Host: makes the screen registered for the type around the client's menu, makes the menu the local
     * player's open container and shows the screen. False when no screen is registered for the type.
     */
    @SuppressWarnings("unchecked")
    public static boolean open(MenuType<?> type, AbstractContainerMenu menu, Inventory inventory, Component title) {
        ScreenConstructor<AbstractContainerMenu, ?> factory = (ScreenConstructor<AbstractContainerMenu, ?>) SCREENS.get(type);
        if (factory == null) return false;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) mc.player.f_36096_ = menu;
        mc.setScreen(factory.create(menu, inventory, title));
        return true;
    }
}
