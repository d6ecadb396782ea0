/*
 * Unit tests, run without the client, for the search filter, AutoSaveManager and
 * UnsavedChangesCache. The search cases run three fixed quests through AdvancedSearchFilter.parse
 * and matchesQuest with one known chapter title, and return the ids that pass, joined with commas
 * in list order. The auto-save tests drive tick and record with explicit timestamps, and use a
 * temporary directory for the history file.
 */
package org.braretec.questory.client.gui.editor;

import org.braretec.questory.client.gui.search.AdvancedSearchFilter;
import org.braretec.questory.quest.Quest;
import org.braretec.questory.quest.QuestProgress;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/** The rules under the editors: search syntax, auto-save timing and history pruning, the unsaved-changes cache. */
class EditorRulesTest {
    @TempDir
    Path dir;

    private static Quest quest(String id, String title, String group, String chapter, boolean optional, String... tags) {
        // The description is 'About ' plus the lower-cased title, so each quest has text to match
        // beyond its title.
        Quest q = new Quest(id, title, "About " + title.toLowerCase());
        q.setGroup(group);
        if (chapter != null) q.setChapterId(chapter);
        q.setOptional(optional);
        q.getTags().addAll(List.of(tags));
        return q;
    }

    /**
     * Only deep_dark has a chapter id and is optional. iron_pick has two tags, and wheat_farm has
     * none.
     */
    private static final List<Quest> QUESTS = List.of(
        quest("iron_pick", "Iron Pickaxe", "Mining", null, false, "tools", "iron"),
        quest("deep_dark", "The Deep Dark", "Mining", "ch_end", true, "danger"),
        quest("wheat_farm", "Wheat Farm", "Farming", null, false));

    private static String find(String query, QuestProgress progress) {
        AdvancedSearchFilter f = AdvancedSearchFilter.parse(query);
        // ch_end maps to 'The End Times', so chapter: can match by title. progress is null unless
        // a case uses is:completed or is:incomplete.
        Predicate<Quest> p = q -> f.matchesQuest(q, Map.of("ch_end", "The End Times"), progress);
        return QUESTS.stream().filter(p).map(Quest::getId).collect(Collectors.joining(","));
    }

    @Test
    void searchSyntax() {
        // A blank query filters nothing out.
        assertEquals("iron_pick,deep_dark,wheat_farm", find("  ", null));
        assertEquals("iron_pick", find("IRON", null), "any field, ignoring case");
        assertEquals("deep_dark,wheat_farm", find("!iron", null));
        // | joins words as alternatives: pickaxe hits iron_pick's title, and wheat hits
        // wheat_farm's.
        assertEquals("iron_pick,wheat_farm", find("pickaxe|wheat", null));
        assertEquals("deep_dark", find("title:the*dark", null), "a wildcard spans the whole value");
        // deep* fails because the title 'The Deep Dark' does not start with 'deep'.
        assertEquals("", find("title:deep*", null));
        assertEquals("iron_pick,wheat_farm", find("/^(iron|wheat)_/", null));
        assertEquals("deep_dark", find("\"the deep\"", null));
        // A quoted phrase must appear with its words in order.
        assertEquals("", find("\"deep the\"", null));
        assertEquals("iron_pick", find("#tools", null));
        assertEquals("deep_dark", find("chapter:\"end times\"", null), "chapter id or title");
        assertEquals("iron_pick", find("chapter:mining", null), "without a chapter id the group is the chapter");
        // Both terms must hold: the Mining group and an id containing an underscore.
        assertEquals("iron_pick,deep_dark", find("group:mining id:*_*", null));
        assertEquals("deep_dark", find("is:optional", null));
        QuestProgress progress = new QuestProgress(UUID.randomUUID());
        progress.completeQuest("wheat_farm");
        assertEquals("wheat_farm", find("is:completed", progress));
        assertEquals("iron_pick,deep_dark", find("is:incomplete", progress));
        // is:optional|completed passes deep_dark by the first flag and wheat_farm by the second.
        assertEquals("deep_dark,wheat_farm", find("is:optional|completed", progress));
    }

    @Test
    void autoSaveRunsAtTheIntervalNeverUnderFiveSeconds() {
        AutoSaveManager m = new AutoSaveManager(dir);
        int[] runs = {0};
        m.register("quest_editor", () -> runs[0]++);
        // A copy is changed and handed to updateConfig, which raises 1 second to the 5-second
        // floor.
        AutoSaveManager.AutoSaveConfig c = m.getConfig().copy();
        c.intervalSeconds = 1;
        m.updateConfig(c);
        assertEquals(5, m.getConfig().intervalSeconds);
        long t = System.currentTimeMillis();
        m.tick(t + 4_000);
        assertEquals(0, runs[0]);
        // The save runs at 5 seconds, and the tick at 6 seconds does not run it again within the
        // next interval.
        m.tick(t + 5_000);
        m.tick(t + 6_000);
        assertEquals(1, runs[0]);
        m.pauseAutoSave();
        // While paused, no save runs even 20 seconds in.
        m.tick(t + 20_000);
        assertEquals(1, runs[0]);
        m.resumeAutoSave();
        // The clock is read again after resuming, because the interval counts from the resume.
        t = System.currentTimeMillis();
        m.tick(t + 4_000);
        assertEquals(1, runs[0], "resuming restarts the interval");
        m.tick(t + 6_000);
        assertEquals(2, runs[0]);
        // Each run adds one history entry and writes autosave_history.json, which a new manager
        // reads back.
        assertEquals(2, m.getAutoSaveHistory().size());
        assertTrue(dir.resolve("autosave_history.json").toFile().exists());
        assertEquals(2, new AutoSaveManager(dir).getAutoSaveHistory().size(), "history is kept on disk");
    }

    @Test
    void historyIsPrunedByAgeCountAndTotal() {
        AutoSaveManager m = new AutoSaveManager(dir);
        long day = 24L * 3600 * 1000, now = System.currentTimeMillis();
        // record is given the current time separately: the entry from 8 days ago is pruned, and
        // the one from 6 days ago is kept.
        m.record(new AutoSaveManager.AutoSaveEntry("quest_editor", "old", now - 8 * day, true, null), now);
        m.record(new AutoSaveManager.AutoSaveEntry("quest_editor", "kept", now - 6 * day, true, null), now);
        assertEquals(List.of("kept"), m.getAutoSaveHistory().stream().map(AutoSaveManager.AutoSaveEntry::getEntityId).toList());
        // Seven entries for entity a, at now-100 to now-94, are cut to the five newest, so the
        // oldest one left is now-98.
        for (int i = 0; i < 7; i++) m.record(new AutoSaveManager.AutoSaveEntry("quest_editor", "a", now - 100 + i, true, null), now);
        List<AutoSaveManager.AutoSaveEntry> a = m.getAutoSaveHistory().stream().filter(e -> e.getEntityId().equals("a")).toList();
        assertEquals(5, a.size(), "maxAutoSaves per entity");
        assertEquals(now - 98, a.get(0).getTimestamp(), "the newest are kept");
        // 120 chapter_editor entries push the total to MAX_HISTORY, and c119, the newest, sits at
        // index 99 as the last entry kept.
        for (int i = 0; i < 120; i++) m.record(new AutoSaveManager.AutoSaveEntry("chapter_editor", "c" + i, now - 50 + i, true, null), now);
        assertEquals(AutoSaveManager.MAX_HISTORY, m.getAutoSaveHistory().size());
        assertEquals("c119", m.getAutoSaveHistory().get(99).getEntityId());
    }

    @Test
    void unsavedChangesCacheKeepsTheNewestAndTheirChangedFields() {
        // With capacity 2, a third distinct key evicts the entry that was changed least recently.
        UnsavedChangesCache<String> cache = new UnsavedChangesCache<>(2);
        cache.put("a", "A1", Map.of("title", "A1"), "Quest A");
        cache.put("b", "B1", "Quest B");
        // Putting a again without fields replaces the entity, keeps its field map and makes a the
        // most recent, so b is evicted next.
        cache.put("a", "A2", "Quest A");
        assertEquals(Map.of("title", "A1"), cache.get("a").orElseThrow().getChangedFields(), "a put without fields keeps the known ones");
        assertEquals("A2", cache.get("a").orElseThrow().getEntity());
        // A null display name falls back to the key 'c'.
        cache.put("c", "C1", null);
        assertFalse(cache.contains("b"), "the least recently changed entry goes first");
        assertEquals(List.of("a", "c"), cache.getAllEntries().stream().map(Map.Entry::getKey).toList());
        assertEquals("c", cache.get("c").orElseThrow().getDisplayName());
        // A null key or a null entity is ignored, leaving the size at 2.
        cache.put(null, "x", "x");
        cache.put("d", null, "x");
        assertEquals(2, cache.size());
        for (var e : cache.getAllEntries()) cache.remove(e.getKey());
        assertTrue(cache.isEmpty());
    }
}
