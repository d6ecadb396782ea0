/*
 * Exercises the config classes directly, with no host. Each test gets a fresh temporary folder.
 * QuestoryConfig and ClientConfig are loaded from files written there, and ConfigBackupManager is
 * given that folder as its config directory. The tests cover absent, malformed and partial files,
 * save-and-load round trips, backup naming and ordering, and restoring from a backup that is
 * missing.
 */
package org.braretec.questory.config;

import com.google.gson.JsonParser;
import net.minecraft.client.Minecraft;
import org.braretec.questory.client.ClientConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The settings files and backups: missing, malformed and partial files, round trips, backup order. */
class ConfigFilesTest {
    /**
     * JUnit gives each test method a new empty folder, so files from one test never reach another.
     */
    @TempDir
    Path dir;

    @Test
    void serverConfigRoundTripWithMissingMalformedAndPartialFiles() throws Exception {
        // Loading with no file present writes the defaults to disk.
        Path file = dir.resolve(QuestoryConfig.FILE_NAME);
        QuestoryConfig.load(dir);
        assertTrue(Files.exists(file), "defaults written when absent");
        assertTrue(QuestoryConfig.getInstance().enableQuestSounds);

        QuestoryConfig.getInstance().autoCompleteWhenRequirementsMet = true;
        // The URL is only stored and read back here; nothing fetches it.
        QuestoryConfig.getInstance().dailyBackupUrls = List.of("http://127.0.0.1:1/a");
        QuestoryConfig.save(dir);
        QuestoryConfig.load(dir);
        assertTrue(QuestoryConfig.getInstance().autoCompleteWhenRequirementsMet);
        assertEquals(List.of("http://127.0.0.1:1/a"), QuestoryConfig.getInstance().dailyBackupUrls);

        // A truncated file on load falls back to defaults and leaves the broken text on disk
        // untouched.
        Files.writeString(file, "{\"autoCompleteWhenRequirementsMet\": tru");
        QuestoryConfig.load(dir);
        assertFalse(QuestoryConfig.getInstance().autoCompleteWhenRequirementsMet, "defaults for a malformed file at start");
        assertEquals("{\"autoCompleteWhenRequirementsMet\": tru", Files.readString(file), "malformed file left for the admin");

        // A file with a single key is applied through reload. Every field the file leaves out
        // keeps its default.
        Files.writeString(file, "{\"teamMaxSize\": 3}");
        QuestoryConfig.reload(dir);
        assertEquals(3, QuestoryConfig.getInstance().teamMaxSize);
        assertEquals(2, QuestoryConfig.getInstance().adminPermissionLevel, "a field missing from the file keeps its default");
        assertEquals("json", QuestoryConfig.getInstance().storageType);
    }

    @Test
    void clientConfigRoundTripWithMissingAndMalformedFiles() throws Exception {
        // The client config file is looked up under the game folder, so the game is created in the
        // temporary folder first.
        Minecraft.create(854, 480, dir.toFile());
        Path file = dir.resolve("config").resolve(ClientConfig.FILE_NAME);
        ClientConfig.load();
        assertTrue(Files.exists(file), "defaults written when absent");
        assertEquals("TOP_LEFT", ClientConfig.getHudPosition());

        // Each setter saves on its own, so the load that follows reads the changes back from disk.
        ClientConfig.setHudPosition("BOTTOM_RIGHT");
        ClientConfig.setQuestTracked("q1", true);
        ClientConfig.togglePinned("g1");
        ClientConfig.load();
        assertEquals("BOTTOM_RIGHT", ClientConfig.getHudPosition(), "saved on change, read back");
        assertTrue(ClientConfig.isQuestTracked("q1"));
        assertTrue(ClientConfig.getPinnedGroups().contains("g1"));

        // Malformed text resets tracked quests and position to their defaults. The next setter
        // rewrites the whole file as valid JSON that contains hudScale.
        Files.writeString(file, "[not json");
        ClientConfig.load();
        assertEquals("TOP_LEFT", ClientConfig.getHudPosition());
        assertTrue(ClientConfig.getTrackedQuests().isEmpty());
        ClientConfig.setHudScale(1.5f);
        assertEquals(1.5f, JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("hudScale").getAsFloat());
    }

    @Test
    void backupsAreListedNewestFirstAndRestoreNeedsAnExistingFile() throws Exception {
        ConfigBackupManager backups = new ConfigBackupManager(dir);
        // Without a config file, createBackup returns null and writes nothing.
        assertNull(backups.createBackup("none"), "nothing to back up without a config file");
        Path config = dir.resolve(QuestoryConfig.FILE_NAME);
        Files.writeString(config, "{\"debugMode\": true}");
        Path first = backups.createBackup("first");
        Thread.sleep(2);
        // A reason containing a slash and ".." must still give a file directly inside the backup
        // folder.
        Path second = backups.createBackup("second one/../x");
        assertEquals(backups.getBackupDir(), second.getParent(), "the reason cannot leave the backup folder");
        Thread.sleep(2);
        // An empty reason is accepted and still produces a backup.
        Path third = backups.createBackup("");
        FileTime same = Files.getLastModifiedTime(first); // file times tie within the clock's granularity
        // With all three modification times equal, the expected order newest first (third, second,
        // first) can only come from the backups themselves. The 2 ms sleeps keep the three
        // creations apart in time.
        Files.setLastModifiedTime(second, same);
        Files.setLastModifiedTime(third, same);
        assertEquals(List.of(third, second, first), backups.listBackups().stream().map(b -> b.path).toList());

        Files.writeString(config, "{}");
        // Restoring a file that does not exist returns false and leaves the current config as it
        // was.
        assertFalse(backups.restoreBackup(dir.resolve(ConfigBackupManager.BACKUP_DIR).resolve("missing.json")));
        assertEquals("{}", Files.readString(config));
        assertTrue(backups.restoreBackup(first));
        assertEquals("{\"debugMode\": true}", Files.readString(config));
    }
}
