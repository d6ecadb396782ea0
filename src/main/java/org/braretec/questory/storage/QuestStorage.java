/*
 * Reads and writes the quest data as pretty-printed JSON files: one per quest, one per chapter,
 * and a single group tree file. Each quest is also remembered as its last read or written JSON
 * text, and saveAllQuests compares against that text so unchanged quests are not rewritten. Write
 * and delete failures are logged, while loadGroupTree passes read errors to its caller.
 */
package org.braretec.questory.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.braretec.questory.Questory;
import org.braretec.questory.quest.ChapterData;
import org.braretec.questory.quest.GroupNode;
import org.braretec.questory.quest.ItemRequirement;
import org.braretec.questory.quest.ItemReward;
import org.braretec.questory.quest.Quest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Quests, chapters and the group tree as JSON files under the data folder: {@code quests/<id>.json},
 * {@code chapters/<id>.json} and {@code group_tree.json}.
 */
public class QuestStorage {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private final Path questsDir;
    private final Path chaptersDir;
    private final Path groupTreeFile;
    /** Each quest's JSON as last read or written, so saveAllQuests writes only the changed ones. */
    private final Map<String, String> stored = new java.util.concurrent.ConcurrentHashMap<>();

    public QuestStorage(Path dataPath) {
        this.questsDir = dataPath.resolve("quests");
        this.chaptersDir = dataPath.resolve("chapters");
        this.groupTreeFile = dataPath.resolve("group_tree.json");
    }

    private static String fileName(String id) {
        // Characters other than letters, digits, '.', '_' and '-' become '_', so the id "mine/ore
        // 1" is written as mine_ore_1.json.
        return id.replaceAll("[^A-Za-z0-9._-]", "_") + ".json";
    }

    private static void write(Path file, JsonObject json) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(json), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Questory.LOGGER.error("Could not write {}: {}", file, e.getMessage());
        }
    }

    private static JsonObject read(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Every readable file of a folder, parsed; a broken file is logged and skipped. */
    private static <T> Map<String, T> loadAll(Path dir, Function<JsonObject, T> parse, Function<T, String> key) {
        Map<String, T> all = new LinkedHashMap<>();
        // A missing folder means nothing is stored yet; it yields an empty map, not an error.
        if (!Files.isDirectory(dir)) return all;
        List<Path> files;
        try (Stream<Path> list = Files.list(dir)) {
            // Sorting the listing fixes the load order, which the LinkedHashMap keeps. If two
            // files yield the same key, the later file in that order wins.
            files = list.filter(f -> f.getFileName().toString().endsWith(".json")).sorted().toList();
        } catch (IOException e) {
            Questory.LOGGER.error("Could not list {}: {}", dir, e.getMessage());
            return all;
        }
        for (Path file : files) {
            try {
                // Catches any failure, including a file that is not a JSON object or that parse
                // rejects, so one bad file does not stop the rest from loading.
                T item = parse.apply(read(file));
                all.put(key.apply(item), item);
            } catch (Exception e) {
                Questory.LOGGER.error("Skipping {}: {}", file, e.getMessage());
            }
        }
        return all;
    }

    public Map<String, Quest> loadAllQuests() {
        Map<String, Quest> all = loadAll(questsDir, Quest::fromJson, Quest::getId);
        // Seeds the comparison text for each loaded quest, so a saveAllQuests right after loading
        // writes nothing.
        all.values().forEach(quest -> stored.put(quest.getId(), quest.toJson().toString()));
        return all;
    }

    public void saveQuest(Quest quest) {
        stored.put(quest.getId(), quest.toJson().toString());
        write(questsDir.resolve(fileName(quest.getId())), quest.toJson());
    }

    public void saveAllQuests(Collection<Quest> quests) {
        // Compares the full JSON text, so any difference in what toJson produces triggers a
        // rewrite. A quest that was never loaded or saved has no entry and is always written.
        for (Quest quest : quests) if (!quest.toJson().toString().equals(stored.get(quest.getId()))) saveQuest(quest);
    }

    public void deleteQuest(String questId) {
        try {
            Files.deleteIfExists(questsDir.resolve(fileName(questId)));
        } catch (IOException e) {
            Questory.LOGGER.error("Could not delete quest {}: {}", questId, e.getMessage());
        }
    }

    /** Chapters keyed by title, the quest group they describe. */
    public Map<String, ChapterData> loadAllChapters() {
        // The map key is the title, while saveChapter names files by id, so of two chapters
        // sharing a title only the later one is kept here.
        return loadAll(chaptersDir, ChapterData::fromJson, ChapterData::getTitle);
    }

    public void saveChapter(ChapterData chapter) {
        write(chaptersDir.resolve(fileName(chapter.getId())), chapter.toJson());
    }

    public void saveAllChapters(Collection<ChapterData> chapters) {
        for (ChapterData chapter : chapters) saveChapter(chapter);
    }

    /** The group tree, or null when none was saved. */
    public GroupNode loadGroupTree() throws IOException {
        // Unlike the loaders above, a file that is present but unreadable throws to the caller
        // instead of being logged.
        return Files.exists(groupTreeFile) ? GroupNode.fromJson(read(groupTreeFile)) : null;
    }

    public void saveGroupTree(GroupNode root) {
        write(groupTreeFile, root.toJson());
    }

    /** A first quest, so a new world has something to show. */
    public void createExampleQuest() {
        Quest quest = new Quest("example_quest", "Getting Started", "Collect 16 oak logs to begin your journey.");
        quest.setIcon("minecraft:oak_log");
        quest.addRequirement(new ItemRequirement("minecraft:oak_log", 16));
        quest.addReward(new ItemReward("minecraft:bread", 8));
        // Written to disk at once and recorded for saveAllQuests like any other quest.
        saveQuest(quest);
    }
}
