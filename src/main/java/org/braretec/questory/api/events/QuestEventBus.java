/*
 * Stores listeners as type-and-action pairs in a copy-on-write list. register erases the
 * listener's type. dispatch calls a listener only after a runtime instance check, which is what
 * keeps the unchecked cast sound.
 */
package org.braretec.questory.api.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Static bus for quest events. A listener registered for a class receives events of that class
 * and of its subclasses, in registration order. A listener that throws stops the post and the
 * exception reaches the poster.
 */
public final class QuestEventBus {
    record Listener(Class<?> type, Consumer<Object> action) {}

    /**
     * Each post walks a snapshot of this list, so a listener registered during a post is not
     * called in that post.
     */
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    private QuestEventBus() {}

    @SuppressWarnings("unchecked")
    public static <E> void register(Class<E> type, Consumer<E> listener) {
        LISTENERS.add(new Listener(type, (Consumer<Object>) listener));
    }

    public static void post(QuestEvent event) {
        dispatch(LISTENERS, event);
    }

    static void dispatch(List<Listener> listeners, Object event) {
        // A null event reaches no listener; a listener registered for Object.class receives every
        // posted event.
        if (event == null) return;
        for (Listener l : listeners) {
            if (l.type().isInstance(event)) l.action().accept(event);
        }
    }
}
