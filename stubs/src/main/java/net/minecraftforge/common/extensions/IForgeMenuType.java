// Stand-in for Forge's net.minecraftforge.common.extensions.IForgeMenuType (host interface; not the real source).
package net.minecraftforge.common.extensions;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.network.IContainerFactory;

/** A menu type whose client side is built with extra data sent by the server. */
public interface IForgeMenuType<T extends AbstractContainerMenu> {
    /** A menu type built by the factory; opened plainly (no extra data), the factory gets a null buffer. */
    static <T extends AbstractContainerMenu> MenuType<T> create(IContainerFactory<T> factory) {
        class WithData extends MenuType<T> implements IForgeMenuType<T> {
            WithData() { super((id, inventory) -> factory.create(id, inventory, null)); }

            @Override
            public T create(int windowId, Inventory inventory, FriendlyByteBuf extraData) {
                return factory.create(windowId, inventory, extraData);
            }
        }
        return new WithData();
    }

    /** The client-side menu, made with the extra data the server wrote. */
    T create(int windowId, Inventory inventory, FriendlyByteBuf extraData);
}
