// Stand-in for Forge's net.minecraftforge.event.server.ServerStartingEvent (host class; not the real source).
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted before the server's first tick, once its levels exist. */
public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) { super(server); }
}
