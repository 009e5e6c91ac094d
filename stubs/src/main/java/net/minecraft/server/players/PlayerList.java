// Stand-in for Minecraft's net.minecraft.server.players.PlayerList (host class; not the real source).
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** The players on the server, by UUID and name, with their op levels. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, Integer> ops = new HashMap<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }

    /** A player joins: it is listed, added to its level, and Forge hears of the login. */
    public void placeNewPlayer(ServerPlayer player) {
        if (players.contains(player)) return;
        players.add(player);
        player.m_284548_().m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** A player leaves: Forge hears of the logout, then it leaves its level and the list. */
    public void remove(ServerPlayer player) {
        if (!players.contains(player)) return;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.remove(net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
    }

    public List<ServerPlayer> m_11314_() { return players; }
    public List<ServerPlayer> getPlayers() { return m_11314_(); }

    @Nullable public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }
    @Nullable public ServerPlayer getPlayer(UUID id) { return m_11259_(id); }

    @Nullable public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public void op(GameProfile profile, int level) { ops.put(profile.getId(), level); }
    public int getOpLevel(GameProfile profile) { return ops.getOrDefault(profile.getId(), 0); }
}
