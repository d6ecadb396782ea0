package org.braretec.questory.storage;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.braretec.questory.HostTest;
import org.braretec.questory.config.QuestoryConfig;
import org.braretec.questory.manager.QuestManager;
import org.braretec.questory.storage.backend.SqlBackend;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.UUID;
import java.util.zip.ZipFile;

import static org.braretec.questory.storage.StorageSupport.STEVE;
import static org.junit.jupiter.api.Assertions.*;

/** The mysql backend against the MariaDB server of .ci/mariadb.sh (fails when it is not running). */
class MySqlStorageTest extends HostTest {
    @BeforeAll
    static void start() throws Exception {
        // StorageSupport.configure gets the folder boot prepares and selects the mysql backend
        // there.
        boot(dir -> StorageSupport.configure(dir, "mysql"));
        // Gives the player some progress and a team named Alpha, which the later tests look for on
        // the server and in the copies.
        run("pickup oak_log 5", "/questify team create Alpha");
    }

    @Test
    void infoAndVerifyReachTheServer() {
        String info = run("/questify storage info");
        assertTrue(info.contains("Current Backend: MYSQL") && info.contains("Host: 127.0.0.1:3306")
            && info.contains("Database: questory") && info.contains("Pool Size: 2-10"), info);
        String verify = run("/questify storage verify");
        assertTrue(verify.contains("Player Progress Backend: ✓ Healthy") && verify.contains("Team Storage Backend: ✓ Healthy"), verify);
    }

    @Test
    void progressIsWrittenToTheServerAndMigratesToJson() throws Exception {
        String progress = QuestManager.getInstance().getProgress(STEVE).toJson().toString();
        try (Connection c = StorageSupport.mysql()) {
            // The stored data column must equal the in-memory progress serialised compactly,
            // character for character.
            ResultSet rs = c.createStatement().executeQuery("SELECT data FROM questory_progress WHERE player_uuid = '" + STEVE + "'");
            assertTrue(rs.next(), "progress row");
            assertEquals(progress, rs.getString(1));
        }
        String out = run("/questify storage migrate json");
        assertTrue(out.contains("Migration completed successfully!") && out.contains("Backup created: storage-mysql-"), out);
        var data = game.resolve("config/questory");
        // Whitespace is stripped because the file may be written with formatting while the
        // compared string is compact; a value containing spaces would not match this way.
        assertEquals(progress, Files.readString(data.resolve("playerdata/" + STEVE + ".json")).replaceAll("\\s", ""));
        try (var teams = Files.list(data.resolve("teamdata"))) {
            // Team files are not found by name here but by content, and a read error counts as no
            // match.
            assertTrue(teams.anyMatch(f -> { try { return Files.readString(f).contains("\"Alpha\""); } catch (Exception e) { return false; } }));
        }
    }

    @Test
    void backupHoldsTheServersProgressAndTeams() throws Exception {
        String out = run("/questify storage backup");
        // The command prints the zip's path after 'Location: '. The regex takes the first run of
        // non-space characters ending in .zip.
        var zip = java.util.regex.Pattern.compile("Location: (\\S+\\.zip)").matcher(out);
        assertTrue(zip.find(), out);
        try (ZipFile z = new ZipFile(zip.group(1))) {
            // The entry maps each player uuid string to that player's progress object.
            JsonObject progress = JsonParser.parseString(new String(z.getInputStream(z.getEntry("player_progress.json")).readAllBytes())).getAsJsonObject();
            assertEquals(QuestManager.getInstance().getProgress(STEVE).toJson(), progress.get(STEVE.toString()));
            assertTrue(new String(z.getInputStream(z.getEntry("teams.json")).readAllBytes()).contains("\"Alpha\""));
        }
    }

    @Test
    void largeEntriesRoundTripAndSavesReplace() {
        // A backend built straight from the config, apart from the running mod's own one.
        // disconnect in finally releases it even when an assertion fails.
        SqlBackend db = SqlBackend.mysql(QuestoryConfig.getInstance());
        try {
            UUID id = UUID.randomUUID();
            JsonObject big = new JsonObject();
            big.addProperty("player_id", id.toString());
            // 100,000 single-byte characters is more than the 65,536 bytes of 64 KB, so the stored
            // value must be allowed to exceed that size.
            big.addProperty("pad", "x".repeat(100_000));
            db.saveProgress(id, big);
            assertEquals(big, db.loadProgress(id), "progress beyond 64 KB");
            JsonObject small = JsonParser.parseString("{\"player_id\": \"" + id + "\"}").getAsJsonObject();
            // Saving again under the same uuid must replace the row, not add a second one.
            db.saveProgress(id, small);
            assertEquals(small, db.loadProgress(id));
            assertTrue(db.listPlayers().contains(id));
            // An unknown uuid loads as null, not as an empty object.
            assertNull(db.loadProgress(UUID.randomUUID()));

            db.saveTeam("t1", big);
            db.saveTeam("t1", small);
            assertEquals(small, db.loadAllTeams().get("t1"));
            db.deleteTeam("t1");
            assertFalse(db.loadAllTeams().containsKey("t1"));
        } finally {
            db.disconnect();
        }
    }
}
