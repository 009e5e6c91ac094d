// Stand-in for Forge's net.minecraftforge.client.event.RegisterClientReloadListenersEvent (host class; not the real source).
package net.minecraftforge.client.event;

import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraftforge.eventbus.api.Event;

/** Client mod-bus event: mods add listeners the client runs when its resources (re)load. */
public class RegisterClientReloadListenersEvent extends Event {
    private final List<PreparableReloadListener> listeners;

    public RegisterClientReloadListenersEvent(List<PreparableReloadListener> listeners) { this.listeners = listeners; }

    public void registerReloadListener(PreparableReloadListener listener) { listeners.add(listener); }
}
