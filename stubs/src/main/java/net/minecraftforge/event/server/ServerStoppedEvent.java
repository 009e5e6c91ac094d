// Stand-in for Forge's net.minecraftforge.event.server.ServerStoppedEvent (host class; not the real source).
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted after the server has stopped. */
public class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(MinecraftServer server) { super(server); }
}
