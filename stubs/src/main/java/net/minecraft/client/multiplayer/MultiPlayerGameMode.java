// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode (host class; not the real source).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** The client's requests to the server, delivered in the same process to the server's player. */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) { this.minecraft = minecraft; }

    /** A menu button press: runs the server menu's button handler when that menu is still the one open. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        if (minecraft.player == null) return;
        ServerPlayer server = minecraft.player.server;
        AbstractContainerMenu menu = server.f_36096_;
        if (menu.containerId == containerId && menu.m_6366_(server, buttonId)) menu.m_38946_();
    }
}
