/*
 * Keeps its own listener list but reuses QuestEventBus's record and dispatch, so team listeners
 * never receive quest posts, and quest listeners never receive team posts.
 */
package org.braretec.questory.api.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Static bus for team events; same rules as QuestEventBus.
 */
public final class TeamEventBus {
    private static final List<QuestEventBus.Listener> LISTENERS = new CopyOnWriteArrayList<>();

    private TeamEventBus() {}

    @SuppressWarnings("unchecked")
    public static <E> void register(Class<E> type, Consumer<E> listener) {
        LISTENERS.add(new QuestEventBus.Listener(type, (Consumer<Object>) listener));
    }

    /**
     * Only TeamQuestCompletedEvent can be posted here.
     */
    public static void post(TeamQuestCompletedEvent event) {
        QuestEventBus.dispatch(LISTENERS, event);
    }
}
