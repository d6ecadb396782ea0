/*
 * Runs the /questify config commands on one shared host whose quest store holds a single quest,
 * nether_trip, that asks for the nether dimension. setInFile edits questory-common.json on disk
 * behind the server's back; a reload command then decides whether the loaded QuestoryConfig
 * instance follows the file. Tests that turn debugMode on set it back to false and reload, so the
 * tests do not depend on their run order.
 */
package org.braretec.questory.config;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.braretec.questory.HostTest;
import org.braretec.questory.quest.DimensionRequirement;
import org.braretec.questory.quest.Quest;
import org.braretec.questory.storage.QuestStorage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/** The /questify config commands and a reloaded setting, run as a player types them. */
class ConfigCommandsTest extends HostTest {
    @BeforeAll
    static void start() throws Exception {
        boot(dir -> {
            Quest quest = new Quest("nether_trip", "Nether Trip", "Enter the nether.");
            quest.addRequirement(new DimensionRequirement("minecraft:the_nether"));
            // The quest is saved with QuestStorage into config/questory before the host starts, so
            // the server loads it like any stored quest.
            new QuestStorage(dir.resolve("config/questory")).saveQuest(quest);
        });
    }

    static Path configFile() {
        return game.resolve("config/questory-common.json");
    }

    /**
     * Read, change one key and write back, so every other key in the file is kept. Nothing is
     * reloaded here; that is left to the caller's reload command.
     */
    static void setInFile(String key, boolean value) throws IOException {
        JsonObject json = JsonParser.parseString(Files.readString(configFile())).getAsJsonObject();
        json.addProperty(key, value);
        Files.writeString(configFile(), json.toString());
    }

    /**
     * Returns 0 while the backup folder does not exist yet, so counts taken before the first
     * backup still compare.
     */
    static long backupCount() throws IOException {
        Path dir = game.resolve("config/questory-backups");
        if (!Files.isDirectory(dir)) return 0;
        try (Stream<Path> files = Files.list(dir)) { return files.count(); }
    }

    @Test
    void backupListRestoreAndStatus() throws Exception {
        String out = run("as Steve", "/questify config backup before_change");
        // The backup name is questory-common_, then any run of non-space characters, then the
        // reason before_change and .json. The capture is reused to list and restore that exact
        // file.
        var created = java.util.regex.Pattern.compile("Backup created: (questory-common_\\S+_before_change\\.json)").matcher(out);
        assertTrue(created.find(), out);
        String name = created.group(1);
        assertTrue(run("/questify config list-backups").contains(name + " ("));

        // debugMode is changed only after the backup, so the restore has a change to undo.
        setInFile("debugMode", true);
        run("/questify config reload");
        assertTrue(QuestoryConfig.getInstance().debugMode);

        out = run("/questify config restore " + name);
        assertTrue(out.contains("Config restored from: " + name) && out.contains("reloaded automatically"), out);
        assertFalse(QuestoryConfig.getInstance().debugMode, "the restored file is loaded");
        assertFalse(JsonParser.parseString(Files.readString(configFile())).getAsJsonObject().get("debugMode").getAsBoolean());
        assertTrue(run("/questify config list-backups").contains("_pre-restore.json"), "restore keeps the replaced file");

        // A restore that fails must not leave a new pre-restore copy behind, so the number of
        // files stays the same.
        long before = backupCount();
        out = run("/questify config restore no_such_backup.json");
        assertTrue(out.contains("Failed to restore backup"), out);
        assertEquals(before, backupCount());

        out = run("/questify config status");
        assertTrue(out.contains("Current Version: 1") && out.contains("Target Version: 1") && out.contains("Up to Date: ✓"), out);
        // The count reported by status must match the files on disk after the failed restore.
        assertTrue(out.contains("Available Backups: " + before), out);
    }

    @Test
    void playerWithoutLevelTwoIsRefused() throws Exception {
        // Alex has permission level 0. Each config subcommand, with or without arguments, must be
        // answered as an unknown command and must not mention a config or backup.
        run("join Alex 0");
        long before = backupCount();
        setInFile("debugMode", true);
        for (String sub : new String[] {"reload", "status", "backup", "backup why", "list-backups", "restore any.json"}) {
            String out = run("/questify config " + sub);
            assertTrue(out.contains("[Alex] Unknown or incomplete command"), sub + ": " + out);
            assertFalse(out.contains("Config") || out.contains("Backup"), sub + ": " + out);
        }
        assertEquals(before, backupCount());
        // Back as Steve, the reload loads the debugMode written earlier. It is then set back to
        // false and reloaded for the tests that follow.
        run("as Steve", "/questify config reload");
        assertTrue(QuestoryConfig.getInstance().debugMode);
        setInFile("debugMode", false);
        run("/questify config reload");
    }

    @Test
    void reloadOfABrokenFileFailsAndKeepsTheSettings() throws Exception {
        setInFile("debugMode", true);
        run("as Steve", "/questify config reload");
        String good = Files.readString(configFile());
        // The doubled comma makes the JSON malformed while leaving the rest of the text as it was.
        Files.writeString(configFile(), good.replace("\"debugMode\":true", "\"debugMode\":true,,"));
        try {
            assertTrue(run("/questify config reload").contains("Failed to reload config: "));
            assertTrue(QuestoryConfig.getInstance().debugMode, "the settings in force stay");
        } finally {
            Files.writeString(configFile(), good);
            setInFile("debugMode", false);
            run("/questify config reload");
        }
    }

    @Test
    void reloadedAutoCompleteCompletesAReadyQuest() throws Exception {
        // With auto-complete off, standing in the nether for 40 ticks makes the quest ready (the
        // "Quest Complete" message) but the list still shows it unchecked. After switching
        // auto-complete on and reloading, the next 40 ticks complete it and the list shows [✓].
        setInFile("autoCompleteWhenRequirementsMet", false);
        run("as Steve", "/questify config reload", "move 0 64 0 the_nether");
        String out = run("tick 40", "/questify list");
        assertTrue(out.contains("Quest Complete: Nether Trip") && out.contains("[ ] Nether Trip"), "ready, not completed: " + out);

        setInFile("autoCompleteWhenRequirementsMet", true);
        out = run("/questify config reload", "tick 40", "/questify list");
        assertTrue(out.contains("Quest Completed: Nether Trip") && out.contains("[✓] Nether Trip"), out);
    }
}
