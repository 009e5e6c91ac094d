// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl (host class; not the real source).
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** A player's connection. Title and subtitle packets are printed as [title] and [subtitle] lines
 *  (for listed players); other packets have no client to go to. */
public class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    /** send */
    public void m_9829_(Packet<?> packet) {
        if (!player.listed()) return;
        if (packet instanceof ClientboundSetTitleTextPacket title) System.out.println("[title] " + title.text().getString());
        else if (packet instanceof ClientboundSetSubtitleTextPacket subtitle) System.out.println("[subtitle] " + subtitle.text().getString());
    }
    public void send(Packet<?> packet) { m_9829_(packet); }

    /** teleport: the player is placed there. */
    public void m_9774_(double x, double y, double z, float yaw, float pitch) { player.moveTo(x, y, z, yaw, pitch); }
}
