/*
 * Sits between callers and a progress backend. getProgress fills a per-player cache on first use,
 * and the save and unload calls push cached objects back as JSON. Callers hold the same
 * QuestProgress object the cache holds, so edits show at once but reach the backend only when
 * saved.
 */
package org.braretec.questory.storage;

import com.google.gson.JsonObject;
import org.braretec.questory.quest.QuestProgress;
import org.braretec.questory.storage.backend.IPlayerProgressBackend;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Player progress cached in memory over a backend: loaded on first use, written on save. */
public class PlayerProgressStorage {
    private final IPlayerProgressBackend backend;
    private final Map<UUID, QuestProgress> cache = new ConcurrentHashMap<>();

    public PlayerProgressStorage(IPlayerProgressBackend backend) {
        this.backend = backend;
    }

    /** The player's progress, loaded from the backend (or new) on first use. */
    public QuestProgress getProgress(UUID playerId) {
        // computeIfAbsent runs the loader at most once per missing player. If the backend throws,
        // the exception leaves this method and nothing is cached.
        return cache.computeIfAbsent(playerId, id -> {
            JsonObject stored = backend.loadProgress(id);
            return stored != null ? QuestProgress.fromJson(stored) : new QuestProgress(id);
        });
    }

    public void saveProgress(QuestProgress progress) {
        cache.put(progress.getPlayerId(), progress);
        backend.saveProgress(progress.getPlayerId(), progress.toJson());
    }

    public void saveAll() {
        // Writes every cached player, whether changed or not.
        for (QuestProgress progress : cache.values()) backend.saveProgress(progress.getPlayerId(), progress.toJson());
    }

    /** Saves and forgets a player who left. */
    public void unloadPlayer(UUID playerId) {
        QuestProgress progress = cache.remove(playerId);
        if (progress != null) backend.saveProgress(playerId, progress.toJson());
    }

    public void clearCache() {
        // Drops cached progress without writing it, so unsaved edits are lost.
        cache.clear();
    }

    public void disconnect() {
        backend.disconnect();
    }
}
