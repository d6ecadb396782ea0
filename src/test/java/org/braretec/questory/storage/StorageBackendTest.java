/*
 * Calls the storage backends directly, with no game host. It covers the json file backend, a
 * sqlite backend rooted in a per-test temporary folder, the StorageMigrator that copies between
 * them, the PlayerProgressStorage cache and the QuestStorage quest files. progress builds the
 * small object every test stores and compares. recorder turns the migrator's callbacks into
 * strings, so a whole call sequence can be compared as one list. A sqlite path of '.' names a
 * folder, where no database file can be opened, and serves as the failing target.
 */
package org.braretec.questory.storage;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.braretec.questory.config.QuestoryConfig;
import org.braretec.questory.quest.ChapterData;
import org.braretec.questory.quest.GroupNode;
import org.braretec.questory.quest.Quest;
import org.braretec.questory.quest.QuestProgress;
import org.braretec.questory.storage.backend.JsonFileBackend;
import org.braretec.questory.storage.backend.SqlBackend;
import org.braretec.questory.storage.migration.StorageMigrator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** The backends, the migrator and the quest files, called directly. */
class StorageBackendTest {
    /**
     * JUnit makes a fresh folder for each test, so files from one test never reach another.
     */
    @TempDir
    Path dir;

    private static JsonObject progress(UUID id, String completed) {
        return JsonParser.parseString("{\"player_id\": \"" + id + "\", \"completed_quests\": [\"" + completed + "\"]}").getAsJsonObject();
    }

    /**
     * The database path is taken relative to dir, so the file lands inside the test folder.
     */
    private SqlBackend sqlite(String path) {
        QuestoryConfig config = new QuestoryConfig();
        config.sqliteDatabasePath = path;
        return SqlBackend.sqlite(config, dir);
    }

    /** Records the callbacks as text. */
    private static StorageMigrator.MigrationProgressCallback recorder(List<String> log) {
        return new StorageMigrator.MigrationProgressCallback() {
            public void onStart(int total) { log.add("start " + total); }
            public void onProgress(int current, int total) { log.add(current + "/" + total); }
            public void onComplete(int migrated, int errors) { log.add("done " + migrated + " " + errors); }
            public void onError(Exception e) { log.add("error"); }
        };
    }

    @Test
    void jsonFilesListOnlyReadablePlayerFiles() throws Exception {
        JsonFileBackend json = new JsonFileBackend(dir.resolve("playerdata"));
        UUID a = UUID.randomUUID(), broken = UUID.randomUUID();
        json.saveProgress(a, progress(a, "q1"));
        // notes.json is not named by a uuid and must be left out of the listing. The broken file
        // is named by one but does not parse.
        Files.writeString(dir.resolve("playerdata/notes.json"), "{}");
        Files.writeString(dir.resolve("playerdata/" + broken + ".json"), "{not json");
        assertEquals(Set.of(a), json.listPlayers());
        assertEquals(progress(a, "q1"), json.loadProgress(a));
        // An unreadable file loads as null and is copied to a .bad file beside it, so its content
        // survives a later save.
        assertNull(json.loadProgress(broken));
        assertEquals("{not json", Files.readString(dir.resolve("playerdata/" + broken + ".json.bad")), "kept before a save replaces it");
        assertNull(json.loadProgress(UUID.randomUUID()));
    }

    @Test
    void sqliteFileInTheDataFolderReplacesAndDeletes() {
        SqlBackend db = sqlite("db/progress.db");
        UUID a = UUID.randomUUID();
        db.saveProgress(a, progress(a, "q1"));
        // The second save replaces the first, so only q2 reads back.
        db.saveProgress(a, progress(a, "q2"));
        assertEquals(progress(a, "q2"), db.loadProgress(a));
        db.saveTeam("t1", progress(a, "x"));
        db.saveTeam("t2", progress(a, "y"));
        db.deleteTeam("t1");
        assertEquals(Set.of("t2"), db.loadAllTeams().keySet());
        assertTrue(db.healthCheck());
        assertTrue(Files.isRegularFile(dir.resolve("db/progress.db")));
        // A second backend on the same path opens the same file and sees the rows the first one
        // wrote.
        assertEquals(Set.of(a), sqlite("db/progress.db").listPlayers(), "a second connection sees the rows");
    }

    @Test
    void migratorCountsOnlyCopiesThatReadBack() {
        JsonFileBackend from = new JsonFileBackend(dir.resolve("playerdata")), teams = new JsonFileBackend(dir.resolve("teamdata"));
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        from.saveProgress(a, progress(a, "q1"));
        from.saveProgress(b, progress(b, "q2"));
        teams.saveTeam("t1", progress(a, "x"));

        List<String> log = new ArrayList<>();
        SqlBackend to = sqlite("target.db");
        // Each migration reports start with the total, then one progress step per record, then
        // done with the migrated and error counts.
        assertTrue(StorageMigrator.migratePlayerProgress(from, to, recorder(log)));
        assertTrue(StorageMigrator.migrateTeams(teams, to, recorder(log)));
        assertEquals(List.of("start 2", "1/2", "2/2", "done 2 0", "start 1", "1/1", "done 1 0"), log);
        assertEquals(progress(b, "q2"), to.loadProgress(b));

        log.clear();
        // '.' resolves to the temp folder itself, so this target cannot hold a database.
        SqlBackend broken = sqlite(".");
        assertFalse(StorageMigrator.migratePlayerProgress(from, broken, recorder(log)));
        assertFalse(StorageMigrator.migrateTeams(teams, broken, recorder(log)));
        // The player copy errors before any progress step, while the team copy reports 1/1 and
        // then errors. Neither reaches done.
        assertEquals(List.of("start 2", "error", "start 1", "1/1", "error"), log, "a read-back that fails ends each copy");
    }

    @Test
    void progressCacheLoadsOnDemandAndSavesOnUnload() {
        JsonFileBackend backend = new JsonFileBackend(dir);
        UUID a = UUID.randomUUID();
        PlayerProgressStorage storage = new PlayerProgressStorage(backend);
        // getProgress creates an empty progress for an unknown player and caches it, so the same
        // object comes back until unload.
        QuestProgress p = storage.getProgress(a);
        assertTrue(p.getCompletedQuests().isEmpty());
        assertSame(p, storage.getProgress(a));
        assertNull(backend.loadProgress(a), "nothing written before a save");
        p.completeQuest("q1");
        // unloadPlayer writes the cached progress to the backend and drops it, so the next
        // getProgress builds a new object.
        storage.unloadPlayer(a);
        assertTrue(backend.loadProgress(a).toString().contains("q1"), "unload saves");
        QuestProgress again = storage.getProgress(a);
        assertNotSame(p, again);
        assertTrue(again.isQuestCompleted("q1"));
        again.completeQuest("q2");
        // saveAll must run before clearCache, or q2 would be lost along with the cached object.
        storage.saveAll();
        storage.clearCache();
        assertTrue(storage.getProgress(a).isQuestCompleted("q2"));
    }

    @Test
    void questFilesSaveLoadAndDelete() throws Exception {
        QuestStorage files = new QuestStorage(dir);
        // Before any tree is saved, loadGroupTree returns null rather than an empty root.
        assertNull(files.loadGroupTree());
        // An id containing ':' and '/' must still come back unchanged from loadAllQuests.
        files.saveQuest(new Quest("mod:first/one", "First", "d"));
        files.saveQuest(new Quest("second", "Second", "d"));
        // A quest file that does not parse is skipped instead of failing the whole load.
        Files.writeString(dir.resolve("quests/broken.json"), "{");
        files.saveChapter(new ChapterData("ch1", "Chapter One"));
        GroupNode root = new GroupNode("root", "Root");
        root.getChildren().add(new GroupNode("child", "Child"));
        files.saveGroupTree(root);

        assertEquals(Set.of("mod:first/one", "second"), files.loadAllQuests().keySet());
        assertEquals("First", files.loadAllQuests().get("mod:first/one").getTitle());
        // Chapters come back keyed by title, not by id.
        assertEquals(Set.of("Chapter One"), files.loadAllChapters().keySet());
        assertEquals("Child", files.loadGroupTree().getChildren().get(0).getTitle());
        files.deleteQuest("mod:first/one");
        assertEquals(Set.of("second"), files.loadAllQuests().keySet());
    }
}
