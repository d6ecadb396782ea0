/*
 * Migrates by reading everything from the source backend, writing each item to the target and then
 * reading the target to check the copy, reporting as it goes through the callback. A callback sees
 * onStart once, then onProgress after each item, then either onComplete or onError. An exception
 * anywhere stops the run at that point and skips onComplete.
 */
package org.braretec.questory.storage.migration;

import com.google.gson.JsonObject;
import org.braretec.questory.Questory;
import org.braretec.questory.storage.backend.IPlayerProgressBackend;
import org.braretec.questory.storage.backend.ITeamStorageBackend;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Copies player progress and teams from one backend into another. */
public class StorageMigrator {
    public interface MigrationProgressCallback {
        void onStart(int total);
        void onProgress(int current, int total);
        void onComplete(int migrated, int errors);
        void onError(Exception e);
    }

    /** True when every player's progress was copied. */
    public static boolean migratePlayerProgress(IPlayerProgressBackend from, IPlayerProgressBackend to, MigrationProgressCallback callback) {
        try {
            Set<UUID> players = from.listPlayers();
            callback.onStart(players.size());
            int done = 0, errors = 0;
            for (UUID id : players) {
                JsonObject progress = from.loadProgress(id);
                if (progress != null) to.saveProgress(id, progress);
                // the target's writes log their failures only: a copy counts when it reads back
                if (progress == null || to.loadProgress(id) == null) errors++;
                callback.onProgress(++done, players.size());
            }
            callback.onComplete(done - errors, errors);
            return errors == 0;
        } catch (Exception e) {
            Questory.LOGGER.error("Progress migration failed", e);
            callback.onError(e);
            return false;
        }
    }

    /** True when every team was copied. */
    public static boolean migrateTeams(ITeamStorageBackend from, ITeamStorageBackend to, MigrationProgressCallback callback) {
        try {
            Map<String, JsonObject> teams = from.loadAllTeams();
            callback.onStart(teams.size());
            int done = 0;
            // All teams are saved before any check, so a failed save shows only in the single
            // read-back after the loop.
            for (Map.Entry<String, JsonObject> team : teams.entrySet()) {
                to.saveTeam(team.getKey(), team.getValue());
                callback.onProgress(++done, teams.size());
            }
            Set<String> copied = to.loadAllTeams().keySet();
            // Only source ids absent from the target count as errors; teams the target already
            // held are neither removed nor counted, and team contents are not compared.
            int errors = (int) teams.keySet().stream().filter(id -> !copied.contains(id)).count();
            callback.onComplete(done - errors, errors);
            return errors == 0;
        } catch (Exception e) {
            Questory.LOGGER.error("Team migration failed", e);
            callback.onError(e);
            return false;
        }
    }
}
