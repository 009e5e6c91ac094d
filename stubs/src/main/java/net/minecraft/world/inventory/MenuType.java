// Stand-in for Minecraft's net.minecraft.world.inventory.MenuType (host class; not the real source).
package net.minecraft.world.inventory;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/** A kind of menu, with the factory that builds its client-side copy. */
public class MenuType<T extends AbstractContainerMenu> {
    /** The plain 9x3 chest menu. */
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>(ChestMenu::threeRows);

    static { BuiltInRegistries.MENU.register(new ResourceLocation("minecraft", "generic_9x3"), GENERIC_9x3); }

    /** Builds a menu from a window id and the player's inventory. */
    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int id, Inventory inventory);
    }

    private final MenuSupplier<T> constructor;

    public MenuType(MenuSupplier<T> constructor) { this.constructor = constructor; }

    /** A new client-side menu of this type. */
    public T create(int id, Inventory inventory) { return constructor.create(id, inventory); }
}
