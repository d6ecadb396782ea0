/*
 * Types the storage commands as an operator, on a game host booted once with the default json
 * backend. It then reads the data folder, zip files, a sqlite file and the client managers to
 * check what each command did. At start the STEVE player gains progress and a team named Alpha,
 * which export, backup, migrate and import must carry. withBrokenSqlite points the shared config
 * at an unusable sqlite path for a single command and restores it afterwards, so the other tests
 * still run on json. The import tests write files into a fresh temporary folder and expect the
 * server to reload progress and teams and re-sync the client.
 */
package org.braretec.questory.storage;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.braretec.questory.HostTest;
import org.braretec.questory.client.ClientQuestManager;
import org.braretec.questory.client.ClientTeamManager;
import org.braretec.questory.config.QuestoryConfig;
import org.braretec.questory.manager.QuestManager;
import org.braretec.questory.team.TeamManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipFile;

import static org.braretec.questory.storage.StorageSupport.STEVE;
import static org.junit.jupiter.api.Assertions.*;

/** The storage commands on the default json backend, typed by an operator. */
class StorageCommandsTest extends HostTest {
    /**
     * Fresh for each test and used as the export and import folder.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws Exception {
        boot();
        run("pickup oak_log 5", "/questify team create Alpha");
    }

    /**
     * The mod's data folder inside the game folder the host created.
     */
    private static Path data() {
        return game.resolve("config/questory");
    }

    private static JsonObject json(Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    private static String steveProgress() {
        return QuestManager.getInstance().getProgress(STEVE).toJson().toString();
    }

    /** Runs with the config pointing sqlite at a folder, where no database can be opened. */
    private static String withBrokenSqlite(String storageType, String line) {
        QuestoryConfig config = QuestoryConfig.getInstance();
        // Both fields are saved first so the finally block can restore them even when run throws.
        // The config is shared, so leaving it changed would send the later tests to the broken
        // store.
        String type = config.storageType, path = config.sqliteDatabasePath;
        config.storageType = storageType;
        config.sqliteDatabasePath = ".";
        try {
            return run(line);
        } finally {
            config.storageType = type;
            config.sqliteDatabasePath = path;
        }
    }

    @Test
    void infoAndVerifyReportTheBackend() {
        String info = run("/questify storage info");
        assertTrue(info.contains("Current Backend: JSON") && info.contains("Storage: File-based JSON"), info);
        String verify = run("/questify storage verify");
        assertTrue(verify.contains("Player Progress Backend: ✓ Healthy") && verify.contains("Team Storage Backend: ✓ Healthy"), verify);
        // With storage type sqlite and the path '.', verify must report both backends unhealthy.
        String broken = withBrokenSqlite("sqlite", "/questify storage verify");
        assertTrue(broken.contains("Player Progress Backend: ✗ Unhealthy") && broken.contains("Team Storage Backend: ✗ Unhealthy"), broken);
    }

    @Test
    void backupZipsTheDataFolder() throws Exception {
        // Two backups in a row: finding at least two files shows the second did not overwrite the
        // first.
        run("/questify storage backup");
        String out = run("/questify storage backup");
        assertTrue(out.contains("Backup created: storage-json-"), out);
        List<Path> zips;
        try (var list = Files.list(data().resolve("backups"))) {
            // Sorted by name, and the last one is taken as the newest, which relies on the names
            // sorting in creation order.
            zips = list.sorted().toList();
        }
        assertTrue(zips.size() >= 2, "each backup its own file");
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(zips.get(zips.size() - 1).toFile())) {
            zip.stream().forEach(e -> names.add(e.getName()));
        }
        assertTrue(names.contains("playerdata/" + STEVE + ".json") && names.contains("quests/example_quest.json"), names.toString());
        // The backups folder sits inside the data folder, but earlier zips must not be packed into
        // new ones.
        assertTrue(names.stream().noneMatch(n -> n.startsWith("backups/")), names.toString());
    }

    @Test
    void exportWritesProgressAndTeams() throws Exception {
        String out = run("/questify storage export " + dir);
        assertTrue(out.contains("Data exported successfully to: " + dir), out);
        assertEquals(steveProgress(), json(dir.resolve("player_progress.json")).get(STEVE.toString()).toString());
        JsonObject teams = json(dir.resolve("teams.json"));
        assertTrue(teams.entrySet().stream().anyMatch(t -> t.getValue().getAsJsonObject().get("teamName").getAsString().equals("Alpha")), teams.toString());
    }

    @Test
    void importStoresAnotherServersProgressAndTeams() throws Exception {
        // The uuid is built the way offline-mode servers build it from a name, so joining under
        // that name loads the imported row.
        UUID alex = UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes());
        String team = UUID.randomUUID().toString();
        // Exporting first gives a teams.json with the current teams, so the import keeps Alpha and
        // only adds Bravo.
        run("/questify storage export " + dir);
        JsonObject teams = json(dir.resolve("teams.json"));
        teams.add(team, JsonParser.parseString("{\"teamId\": \"" + team + "\", \"teamName\": \"Bravo\"}"));
        Files.writeString(dir.resolve("player_progress.json"),
            "{\"" + alex + "\": {\"player_id\": \"" + alex + "\", \"completed_quests\": [\"example_quest\"]}}");
        Files.writeString(dir.resolve("teams.json"), teams.toString());
        String out = run("/questify storage import " + dir);
        assertTrue(out.contains("Data imported successfully from: " + dir), out);
        assertEquals("Bravo", json(data().resolve("teamdata/" + team + ".json")).get("teamName").getAsString());
        // Joining as the new player loads the imported progress, and switching back keeps the
        // first player as the actor for later commands.
        String progress = run("join Alex", "/questify progress", "as Steve");
        assertTrue(progress.contains("[Alex] Completed: 1/1"), "imported progress loaded on join: " + progress);

        // A folder with no export files makes the import fail.
        String missing = run("/questify storage import " + dir.resolve("nothing"));
        assertTrue(missing.contains("Import failed!"), missing);
    }

    @Test
    void importReplacesAnOnlinePlayersProgress() throws Exception {
        JsonObject steve = QuestManager.getInstance().getProgress(STEVE).toJson();
        steve.getAsJsonArray("completed_quests").add("example_quest");
        run("/questify storage export " + dir);
        // The file holds only the online player's progress plus example_quest, which the import
        // must load into the running game.
        Files.writeString(dir.resolve("player_progress.json"), "{\"" + STEVE + "\": " + steve + "}");
        run("/questify storage import " + dir);
        assertTrue(run("/questify progress").contains("[Steve] Completed: 1/1"), "read from the backend again");
        // The client-side manager must also see the completion, so the import pushes the new state
        // to the client.
        assertTrue(ClientQuestManager.getInstance().isQuestCompleted("example_quest"), "client re-synced");
    }

    @Test
    void importReplacesTheTeamsInMemory() throws Exception {
        TeamManager teams = TeamManager.getInstance();
        UUID alpha = teams.getPlayerTeamId(STEVE);
        JsonObject team = teams.getTeam(alpha).toJson(), omega = team.deepCopy();
        omega.addProperty("teamName", "Omega");
        // An empty progress object leaves player progress alone, while the teams file renames the
        // player's team.
        Files.writeString(dir.resolve("player_progress.json"), "{}");
        Files.writeString(dir.resolve("teams.json"), "{\"" + alpha + "\": " + omega + "}");
        UUID green = UUID.randomUUID();
        JsonObject other = omega.deepCopy();
        other.addProperty("teamId", green.toString());
        other.addProperty("teamName", "Green");
        // This team is written straight into teamdata and is absent from the import file, so the
        // import must delete it.
        Files.writeString(data().resolve("teamdata/" + green + ".json"), other.toString());
        run("as Steve", "/questify storage import " + dir);
        try {
            assertTrue(run("/questify team info").contains("[Steve] §eName: §fOmega"), "read from the backend again");
            assertFalse(Files.exists(data().resolve("teamdata/" + green + ".json")), "a stored team not in the file is deleted");
            assertEquals("Omega", ClientTeamManager.getInstance().getTeamName(), "the client got its team");
            // Saving the team from memory afterwards must keep the imported name. That shows the
            // in-memory team was replaced, not just the file.
            teams.saveTeamProgress(alpha);
            assertEquals("Omega", json(data().resolve("teamdata/" + alpha + ".json")).get("teamName").getAsString(), "not overwritten");
        } finally {
            // Restores the original team so later tests see Alpha again.
            Files.writeString(dir.resolve("teams.json"), "{\"" + alpha + "\": " + team + "}");
            run("/questify storage import " + dir);
        }
    }

    @Test
    void aStoreThatCannotBeReadOrWrittenFailsExportBackupAndImport() {
        // With the store unusable, export must write no file at all rather than a partial one.
        String out = withBrokenSqlite("sqlite", "/questify storage export " + dir);
        assertTrue(out.contains("Export failed!") && !Files.exists(dir.resolve("player_progress.json")), out);
        assertTrue(withBrokenSqlite("sqlite", "/questify storage backup").contains("Failed to create backup"));
        // A good export comes first, so the import has valid files and can fail only on the store.
        run("/questify storage export " + dir);
        out = withBrokenSqlite("sqlite", "/questify storage import " + dir);
        assertTrue(out.contains("Import failed!") && !out.contains("imported successfully"), out);
    }

    @Test
    void migrateCopiesIntoTheTargetAndRefusesBadNames() throws Exception {
        assertTrue(run("/questify storage migrate bogus").contains("Invalid backend: bogus. Must be 'json', 'sqlite', or 'mysql'"));
        // Backend names are matched ignoring case, so JSON names the json backend already in use.
        assertTrue(run("/questify storage migrate JSON").contains("Already using json backend!"));

        String out = run("/questify storage migrate sqlite");
        assertTrue(out.contains("Migration completed successfully!") && out.contains("Backup created: storage-json-"), out);
        // Migrating to sqlite writes questory.db in the data folder, which is opened here with a
        // plain JDBC connection to read the rows.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + data().resolve("questory.db"))) {
            ResultSet rs = c.createStatement().executeQuery("SELECT data FROM questory_progress WHERE player_uuid = '" + STEVE + "'");
            assertTrue(rs.next());
            assertEquals(steveProgress(), rs.getString(1));
            rs = c.createStatement().executeQuery("SELECT data FROM questory_teams");
            List<String> teams = new ArrayList<>();
            while (rs.next()) teams.add(rs.getString(1));
            assertTrue(teams.stream().anyMatch(t -> t.contains("\"teamName\":\"Alpha\"")), teams.toString());
        }
        // The storage type stays json while the sqlite target path is broken, so the copy fails at
        // the player progress step.
        String failed = withBrokenSqlite("json", "/questify storage migrate sqlite");
        assertTrue(failed.contains("Player progress migration failed!") && !failed.contains("Migration completed successfully!"), failed);
    }
}
