// Stand-in for Forge's net.minecraftforge.eventbus.api.IEventBus (host class; not the real source).
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

/** An event bus: listeners are registered, then events are posted to them. */
public interface IEventBus {
    /** A Class registers its static {@link SubscribeEvent} methods, any other object its instance ones. */
    void register(Object target);

    /** The event type is read from the listener itself. */
    <T extends Event> void addListener(Consumer<T> consumer);

    /** Runs every listener of the event's type in priority order; true when the event ends cancelled. */
    boolean post(Event event);
}
