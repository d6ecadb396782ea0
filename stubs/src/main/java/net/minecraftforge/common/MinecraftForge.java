// Stand-in for Forge's MinecraftForge (Forge is not served by any reachable registry).
package net.minecraftforge.common;

import java.util.*;
import java.util.function.Consumer;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

public final class MinecraftForge {
    /** The game's event bus. */
    public static final IEventBus EVENT_BUS = new Bus();
    private MinecraftForge() { }

    private static final class Bus implements IEventBus {
        private record Listener(EventPriority priority, Class<?> type, Consumer<Object> consumer) { }
        private final List<Listener> listeners = new ArrayList<>();

        @Override
        @SuppressWarnings("unchecked")
        public synchronized <T> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer) {
            listeners.add(new Listener(priority, eventType, (Consumer<Object>) consumer));
            listeners.sort(Comparator.comparing(Listener::priority));
        }

        @Override
        public boolean post(Object event) {
            List<Listener> now;
            synchronized (this) { now = new ArrayList<>(listeners); }
            for (Listener l : now) if (l.type().isInstance(event)) l.consumer().accept(event);
            // Always false, and receiveCanceled is ignored; Forge's post returns whether the event
            // was cancelled and skips listeners that don't receive cancelled events.
            return false;
        }
    }
}
