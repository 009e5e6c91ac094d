// Stand-in for Forge's net.minecraftforge.event.server.ServerStartedEvent (host class; not the real source).
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted once the server is up, just before ticking starts. */
public class ServerStartedEvent extends ServerLifecycleEvent {
    public ServerStartedEvent(MinecraftServer server) { super(server); }
}
