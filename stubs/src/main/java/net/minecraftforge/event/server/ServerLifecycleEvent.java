// Stand-in for Forge's net.minecraftforge.event.server.ServerLifecycleEvent (host class; not the real source).
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

/** Base of the server start and stop events, posted on the game bus. */
public class ServerLifecycleEvent extends Event {
    protected final MinecraftServer server;

    public ServerLifecycleEvent(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }
}
