// Stand-in for Forge's event bus implementation behind net.minecraftforge.eventbus.api.IEventBus (host class; not the real source).
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** A working bus: listeners kept in priority order (registration order within a priority). */
public class EventBus implements IEventBus {
    private record Listener(Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> call) {}

    private final String name;
    private volatile List<Listener> listeners = List.of();

    public EventBus(String name) { this.name = name; }

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> owner = statics ? (Class<?>) target : target.getClass();
        int found = 0;
        for (Method m : owner.getDeclaredMethods()) {
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            // A @SubscribeEvent method whose static-ness does not match the target (an instance
            // method when a Class is registered, or a static one when an object is) is silently
            // skipped in this stub, whereas Forge's bus throws IllegalArgumentException for such a
            // method.
            if (sub == null || Modifier.isStatic(m.getModifiers()) != statics) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0]))
                throw new IllegalArgumentException("@SubscribeEvent method " + m + " must take one Event");
            m.setAccessible(true);
            Object self = statics ? null : target;
            add(m.getParameterTypes()[0], sub.priority(), sub.receiveCanceled(), e -> {
                try {
                    m.invoke(self, e);
                } catch (InvocationTargetException x) {
                    Throwable cause = x.getCause();
                    if (cause instanceof RuntimeException r) throw r;
                    if (cause instanceof Error err) throw err;
                    throw new RuntimeException(cause);
                } catch (IllegalAccessException x) {
                    throw new RuntimeException(x);
                }
            });
            found++;
        }
        if (found == 0)
            throw new IllegalArgumentException(owner.getName() + " has no " + (statics ? "static " : "instance ")
                    + "@SubscribeEvent methods");
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> consumer) {
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, consumer.getClass());
        if (type == null || type == TypeResolver.Unknown.class || !Event.class.isAssignableFrom(type))
            throw new IllegalArgumentException("Cannot read the event type of listener " + consumer);
        add(type, EventPriority.NORMAL, false, e -> consumer.accept((T) e));
    }

    private synchronized void add(Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> call) {
        List<Listener> next = new ArrayList<>(listeners);
        next.add(new Listener(type, priority, receiveCanceled, call));
        next.sort(Comparator.comparingInt(l -> l.priority().ordinal())); // stable: keeps registration order
        listeners = List.copyOf(next);
    }

    @Override
    public boolean post(Event event) {
        for (Listener l : listeners) {
            if (!l.type().isInstance(event)) continue;
            if (event.isCanceled() && !l.receiveCanceled()) continue;
            l.call().accept(event);
        }
        return event.isCanceled();
    }

    @Override
    public String toString() { return "EventBus[" + name + "]"; }
}
