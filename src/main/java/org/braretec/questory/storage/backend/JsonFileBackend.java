/*
 * Stores each JSON object as a pretty-printed file named after its key in one folder, and serves
 * both the progress and the team interface from that folder. A read that fails keeps a .bad copy
 * and returns null, and writes go through a temporary file. I/O errors are logged rather than
 * thrown, so callers see missing data instead of exceptions.
 */
package org.braretec.questory.storage.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.braretec.questory.Questory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

/** The "json" backend: one file a player under {@code playerdata/}, one a team under {@code teamdata/}. */
public class JsonFileBackend implements IPlayerProgressBackend, ITeamStorageBackend {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final Path dir;

    /** @param dir the folder holding the files of one kind (progress or teams) */
    public JsonFileBackend(Path dir) {
        this.dir = dir;
    }

    private JsonObject read(Path file) {
        // A missing file is the normal no-data case and returns null without logging.
        if (!Files.isRegularFile(file)) return null;
        try {
            return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            Questory.LOGGER.error("Could not read {}: {}", file, e.getMessage());
            try {
                // Keeps the unreadable text, because a null result lets callers start fresh, and
                // their next save would replace this file.
                Files.copy(file, file.resolveSibling(file.getFileName() + ".bad"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException copyError) {
                Questory.LOGGER.error("Could not keep a copy of {}: {}", file, copyError.getMessage());
            }
            return null;
        }
    }

    private void write(String name, JsonObject data) {
        try {
            Files.createDirectories(dir);
            Path tmp = dir.resolve(name + ".json.tmp");
            // The full text goes to name.json.tmp first and only then replaces name.json, so a
            // failed write leaves the previous file in place.
            Files.writeString(tmp, GSON.toJson(data), StandardCharsets.UTF_8);
            Files.move(tmp, dir.resolve(name + ".json"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            Questory.LOGGER.error("Could not write {}/{}.json: {}", dir, name, e.getMessage());
        }
    }

    private Map<String, JsonObject> readAll() {
        Map<String, JsonObject> all = new LinkedHashMap<>();
        if (!Files.isDirectory(dir)) return all;
        try (Stream<Path> files = Files.list(dir)) {
            // Only names ending in .json count, which leaves out any .json.tmp and .bad files. The
            // key drops the last five characters, so team_a.json gives team_a.
            files.filter(f -> f.getFileName().toString().endsWith(".json")).sorted().forEach(f -> {
                JsonObject data = read(f);
                String name = f.getFileName().toString();
                // Unreadable files are left out of the result, after read has logged them and kept
                // a copy.
                if (data != null) all.put(name.substring(0, name.length() - 5), data);
            });
        } catch (IOException e) {
            Questory.LOGGER.error("Could not list {}: {}", dir, e.getMessage());
        }
        return all;
    }

    @Override
    public JsonObject loadProgress(UUID playerId) {
        return read(dir.resolve(playerId + ".json"));
    }

    @Override
    public void saveProgress(UUID playerId, JsonObject progress) {
        write(playerId.toString(), progress);
    }

    @Override
    public Set<UUID> listPlayers() {
        Set<UUID> players = new HashSet<>();
        // Every file is parsed just to collect names, so an unreadable one is also copied to .bad
        // here.
        for (String name : readAll().keySet()) {
            try {
                players.add(UUID.fromString(name));
            } catch (IllegalArgumentException ignored) {
                // not a player file
            }
        }
        return players;
    }

    @Override
    public Map<String, JsonObject> loadAllTeams() {
        return readAll();
    }

    @Override
    public void saveTeam(String teamId, JsonObject team) {
        write(teamId, team);
    }

    @Override
    public void deleteTeam(String teamId) {
        try {
            // Deleting a team that has no file is not an error.
            Files.deleteIfExists(dir.resolve(teamId + ".json"));
        } catch (IOException e) {
            Questory.LOGGER.error("Could not delete team {}: {}", teamId, e.getMessage());
        }
    }

    @Override
    public boolean healthCheck() {
        try {
            // Creates the folder if needed, so a fresh setup passes as long as the folder can be
            // made and written.
            Files.createDirectories(dir);
            return Files.isWritable(dir);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Nothing is held open between calls, so there is nothing to release.
     */
    @Override
    public void disconnect() {
    }
}
