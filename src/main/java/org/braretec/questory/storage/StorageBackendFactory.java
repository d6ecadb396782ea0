/*
 * Picks a backend for player progress or for teams from the configured storage type. The type is
 * lower-cased first, so "SQLite" selects sqlite; any other value, including a typo, selects the
 * JSON files.
 */
package org.braretec.questory.storage;

import org.braretec.questory.config.QuestoryConfig;
import org.braretec.questory.storage.backend.IPlayerProgressBackend;
import org.braretec.questory.storage.backend.ITeamStorageBackend;
import org.braretec.questory.storage.backend.JsonFileBackend;
import org.braretec.questory.storage.backend.SqlBackend;

import java.nio.file.Path;

/** Builds the backend that {@code storageType} names: json (the default), sqlite or mysql. */
public class StorageBackendFactory {
    public static IPlayerProgressBackend createPlayerProgressBackend(QuestoryConfig config, Path dataPath) {
        return switch (config.storageType.toLowerCase()) {
            // Each call builds its own backend, so progress and teams get separate SqlBackend
            // instances on the same database, and for mysql two separate pools.
            case "sqlite" -> SqlBackend.sqlite(config, dataPath);
            case "mysql" -> SqlBackend.mysql(config);
            default -> new JsonFileBackend(dataPath.resolve("playerdata"));
        };
    }

    public static ITeamStorageBackend createTeamStorageBackend(QuestoryConfig config, Path dataPath) {
        return switch (config.storageType.toLowerCase()) {
            case "sqlite" -> SqlBackend.sqlite(config, dataPath);
            case "mysql" -> SqlBackend.mysql(config);
            default -> new JsonFileBackend(dataPath.resolve("teamdata"));
        };
    }
}
