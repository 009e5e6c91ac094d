// Stand-in for Forge's net.minecraftforge.event.server.ServerStoppingEvent (host class; not the real source).
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted when the server begins to stop, while its levels still hold their entities. */
public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) { super(server); }
}
