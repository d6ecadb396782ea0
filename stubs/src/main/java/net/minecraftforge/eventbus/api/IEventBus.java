// Stand-in for Forge's IEventBus (Forge is not served by any reachable registry).
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

/**
 * Forge requires Event types; here any type goes.
 */
public interface IEventBus {
    /** Calls the consumer with each posted event of the type (or a subtype). */
    <T> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer);

    /** Hands the event to its listeners in priority order; true when it was cancelled (never, here). */
    boolean post(Object event);
}
