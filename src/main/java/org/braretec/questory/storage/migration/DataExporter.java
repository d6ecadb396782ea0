/*
 * Turns each backend into one JSON object keyed by id, and back again. Export reads everything
 * through a supplier handed to write, so a backend failure is caught there just like a file
 * failure. Import parses the file with read, saves every entry and then reads the backend again to
 * confirm what it holds. Every failure is logged and shows up as a false result, never as an
 * exception.
 */
package org.braretec.questory.storage.migration;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.braretec.questory.Questory;
import org.braretec.questory.storage.backend.IPlayerProgressBackend;
import org.braretec.questory.storage.backend.ITeamStorageBackend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Export and import of player progress ({@code player_progress.json}: player uuid → progress) and teams
 * ({@code teams.json}: team id → team) in a folder.
 */
public class DataExporter {
    /**
     * Pretty printing keeps the exported files readable by hand; import goes through JsonParser,
     * so any layout reads back.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String PROGRESS_FILE = "player_progress.json";
    private static final String TEAMS_FILE = "teams.json";

    public static boolean exportPlayerProgress(IPlayerProgressBackend backend, Path dir) {
        return write(dir.resolve(PROGRESS_FILE), () -> {
            JsonObject all = new JsonObject();
            for (UUID id : backend.listPlayers()) {
                JsonObject progress = backend.loadProgress(id);
                // Players whose progress loads as null are left out of the file.
                if (progress != null) all.add(id.toString(), progress);
            }
            return all;
        });
    }

    public static boolean exportTeams(ITeamStorageBackend backend, Path dir) {
        return write(dir.resolve(TEAMS_FILE), () -> {
            JsonObject all = new JsonObject();
            backend.loadAllTeams().forEach(all::add);
            return all;
        });
    }

    /** Saves each player's progress of the file; false when one doesn't read back as written (backends only log failed writes). */
    public static boolean importPlayerProgress(IPlayerProgressBackend backend, Path dir) {
        JsonObject all = read(dir.resolve(PROGRESS_FILE));
        if (all == null) return false;
        boolean written = true;
        try {
            for (Map.Entry<String, JsonElement> e : all.entrySet()) {
                // A key that is not a UUID, or a value that is not an object, throws here and ends
                // the import with false; entries saved before it stay saved.
                UUID id = UUID.fromString(e.getKey());
                backend.saveProgress(id, e.getValue().getAsJsonObject());
                // The &= keeps going after a mismatch, so every entry is still saved, but one
                // mismatch makes the whole result false.
                written &= e.getValue().equals(backend.loadProgress(id));
            }
        } catch (RuntimeException e) {
            Questory.LOGGER.error("Import of player progress failed: {}", e.getMessage());
            return false;
        }
        return written;
    }

    /** Replaces the stored teams with the file's; false when the store doesn't read back as the file. */
    public static boolean importTeams(ITeamStorageBackend backend, Path dir) {
        JsonObject all = read(dir.resolve(TEAMS_FILE));
        if (all == null) return false;
        try {
            // Teams missing from the file are deleted first, so the store can end up matching the
            // file exactly: stored A and B with file B and C deletes A, then saves B and C.
            for (String id : backend.loadAllTeams().keySet()) if (!all.has(id)) backend.deleteTeam(id);
            for (Map.Entry<String, JsonElement> e : all.entrySet()) backend.saveTeam(e.getKey(), e.getValue().getAsJsonObject());
            JsonObject stored = new JsonObject();
            backend.loadAllTeams().forEach(stored::add);
            return stored.equals(all);
        } catch (RuntimeException e) {
            Questory.LOGGER.error("Import of teams failed: {}", e.getMessage());
            return false;
        }
    }

    /** Reads the data from the backend and writes it; false when either fails. */
    private static boolean write(Path file, Supplier<JsonObject> data) {
        try {
            // toAbsolutePath comes first because a bare file name has no parent and would give
            // null here.
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, GSON.toJson(data.get()), StandardCharsets.UTF_8);
            return true;
        } catch (Exception e) {
            Questory.LOGGER.error("Export to {} failed: {}", file, e.getMessage());
            return false;
        }
    }

    private static JsonObject read(Path file) {
        try {
            // A missing file, bad JSON or a top-level value that is not an object all end as a
            // logged null.
            return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            Questory.LOGGER.error("Import from {} failed: {}", file, e.getMessage());
            return null;
        }
    }
}
