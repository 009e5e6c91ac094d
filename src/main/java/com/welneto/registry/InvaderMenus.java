/*
 * Registers a single menu type, the colosseum menu, through a DeferredRegister under bks_invaders.
 * IForgeMenuType.create lets the client build ColosseumMenu from extra data that the server sends
 * when it opens the menu.
 */
package com.welneto.registry;

import com.welneto.colosseum.ColosseumMenu;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Menu type registrations. */
public final class InvaderMenus {

    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "bks_invaders");

    /** The colosseum menu. */
    public static final RegistryObject<MenuType<ColosseumMenu>> COLOSSEUM =
            MENUS.register("colosseum", () -> IForgeMenuType.create(ColosseumMenu::new));

    private InvaderMenus() {}
}
