/*
 * Defines how player progress is loaded, saved and listed by player id, with a health check and
 * shutdown; PlayerProgressStorage caches on top of it.
 */
package org.braretec.questory.storage.backend;

import com.google.gson.JsonObject;

import java.util.Set;
import java.util.UUID;

/** Where each player's quest progress is kept (json files, sqlite or mysql), as QuestProgress JSON. */
public interface IPlayerProgressBackend {
    /** The stored progress of a player, or null when there is none. */
    JsonObject loadProgress(UUID playerId);

    void saveProgress(UUID playerId, JsonObject progress);

    /** Every player with stored progress. */
    Set<UUID> listPlayers();

    boolean healthCheck();

    void disconnect();
}
