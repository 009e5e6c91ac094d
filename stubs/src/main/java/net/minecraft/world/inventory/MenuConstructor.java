// Stand-in for Minecraft's net.minecraft.world.inventory.MenuConstructor (host interface; not the real source).
package net.minecraft.world.inventory;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

/** Makes the server-side menu for a player. */
@FunctionalInterface
public interface MenuConstructor {
    /** createMenu */
    @Nullable AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player);
}
