// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer (host class; not the real source).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * The client's player. Client and server share one process, so in place of a connection it holds the
 * server's player it speaks for: container closes and menu button clicks reach that player directly.
 */
public class LocalPlayer extends Player {
    private final Minecraft minecraft;
    public final ServerPlayer server;

    public LocalPlayer(Minecraft minecraft, Level level, GameProfile profile, ServerPlayer server) {
        super(level, profile);
        this.minecraft = minecraft;
        this.server = server;
    }

    @Override
    public boolean m_7578_() { return true; }

    /** Closes the open container here and on the server. */
    @Override
    public void m_6915_() {
        clientSideCloseContainer();
        server.closeContainer();
    }

    /** Host: the container closed (here, or by the server): back to the inventory menu, no screen. */
    public void clientSideCloseContainer() {
        super.m_6915_();
        minecraft.setScreen(null);
    }
}
