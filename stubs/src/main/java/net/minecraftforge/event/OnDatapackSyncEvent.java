// Stand-in for Forge's net.minecraftforge.event.OnDatapackSyncEvent (host class; not the real source).
package net.minecraftforge.event;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/** Posted when data packs are sent to one joining player, or to everyone (null player) after a reload. */
public class OnDatapackSyncEvent extends Event {
    @Nullable
    private final ServerPlayer player;

    public OnDatapackSyncEvent(@Nullable ServerPlayer player) { this.player = player; }

    @Nullable
    public ServerPlayer getPlayer() { return player; }
}
