// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode (host class; not the real source).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** The client's requests to the server, delivered in the same process to the server's player. */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) { this.minecraft = minecraft; }

    /**
     * A menu button press: runs the server menu's button handler when that menu is still the one open, and
     * broadcasts its changes when it took the press. When the handler closed the server's menu (and opened
     * no other), the client's menu and screen close too.
     */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        LocalPlayer player = minecraft.player;
        if (player == null) return;
        ServerPlayer server = player.server;
        AbstractContainerMenu menu = server.f_36096_;
        if (menu.containerId != containerId) return;
        if (menu.m_6366_(server, buttonId)) menu.m_38946_();
        if (server.f_36096_ == server.f_36095_ && player.f_36096_ != player.f_36095_) player.clientSideCloseContainer();
    }
}
