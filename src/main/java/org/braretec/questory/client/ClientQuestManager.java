/*
 * Holds the client's copy of synced quest state as one shared instance. Packet handlers push data
 * in through the set methods, and screens read it back through the getters. Quests are indexed by
 * id in arrival order, and the stored progress decides which of them count as visible or
 * completable. Chapter lists and image maps are replaced whole, as copies. Only setQuests and
 * setProgress notify the registered listeners, so a view that also depends on chapters, images,
 * the group tree or the daily fields has to re-read them itself. Queries answer with an empty
 * list, false or null when their input or the progress is missing.
 */
package org.braretec.questory.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.braretec.questory.Questory;
import org.braretec.questory.quest.ChapterData;
import org.braretec.questory.quest.ChapterImage;
import org.braretec.questory.quest.GroupNode;
import org.braretec.questory.quest.Quest;
import org.braretec.questory.quest.QuestProgress;

/**
 * The client's copy of what the server syncs: quest definitions, the player's progress, chapters,
 * chapter images, the group tree and the current daily. Visible and completable quests follow the
 * same rules as the server's QuestManager (Quest.isVisible / Quest.canComplete on the progress).
 * Progress is null until the first ProgressSyncPacket arrives.
 */
public class ClientQuestManager {
    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static final ClientQuestManager INSTANCE = new ClientQuestManager();

    /**
     * Keyed by quest id in the order setQuests received them; a repeated id replaces the earlier
     * quest but keeps its first position.
     */
    private final Map<String, Quest> quests = new LinkedHashMap<>();
    private QuestProgress progress;
    private List<ChapterData> chapters = new ArrayList<>();
    private Map<String, List<ChapterImage>> chapterImages = new HashMap<>();
    private GroupNode groupTree;
    private String dailyId = "";
    private String dailyTitle = "";
    private String dailyValidFrom = "";
    private String dailyValidUntil = "";
    private String dailyRolloverTz = "";
    /**
     * Copy-on-write, so a listener may add or remove listeners while notifyListeners is iterating,
     * and that pass still walks the old snapshot.
     */
    private final List<ProgressUpdateListener> listeners = new CopyOnWriteArrayList<>();

    protected ClientQuestManager() { }

    public static ClientQuestManager getInstance() {
        return INSTANCE;
    }

    // ---- sync setters (called on the client thread by the packets) ----

    public void setQuests(List<Quest> list) {
        // Clearing first means a null list leaves no quests at all, rather than keeping the old
        // ones.
        quests.clear();
        if (list != null) {
            for (Quest q : list) {
                // Quests without an id are dropped, since they could never be looked up.
                if (q != null && q.getId() != null) quests.put(q.getId(), q);
            }
        }
        // Only this setter and setProgress notify; the chapter, image, group tree and daily
        // setters change state silently.
        notifyListeners();
    }

    public void setProgress(QuestProgress progress) {
        this.progress = progress;
        notifyListeners();
    }

    public void setChapterData(List<ChapterData> list) {
        // Copies the packet's list so later changes to it do not leak in; null becomes an empty
        // list.
        chapters = list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public void setChapterImages(Map<String, List<ChapterImage>> images) {
        chapterImages = images == null ? new HashMap<>() : new HashMap<>(images);
    }

    public void setGroupTree(GroupNode root) {
        this.groupTree = root;
    }

    public void setDailyMeta(String dailyId, String title, String validFrom, String validUntil, String rolloverTz) {
        this.dailyId = dailyId == null ? "" : dailyId;
        this.dailyTitle = title == null ? "" : title;
        this.dailyValidFrom = validFrom == null ? "" : validFrom;
        this.dailyValidUntil = validUntil == null ? "" : validUntil;
        this.dailyRolloverTz = rolloverTz == null ? "" : rolloverTz;
    }

    // ---- listeners ----

    public void addProgressListener(ProgressUpdateListener listener) {
        // Ignores null and any listener already registered (by equals), so each one is notified
        // once per change.
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeProgressListener(ProgressUpdateListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        for (ProgressUpdateListener l : listeners) {
            try {
                l.onProgressUpdated();
            } catch (Exception e) {
                Questory.LOGGER.warn("Progress listener failed: {}", e.toString());
            }
        }
    }

    // ---- quests ----

    public Quest getQuest(String id) {
        return id == null ? null : quests.get(id);
    }

    /** A copy: callers may filter it freely. */
    public Collection<Quest> getAllQuests() {
        return new ArrayList<>(quests.values());
    }

    public QuestProgress getProgress() {
        return progress;
    }

    public boolean isQuestCompleted(String questId) {
        return progress != null && questId != null && progress.isQuestCompleted(questId);
    }

    /** Same rule as the server: requirements and dependencies met, and not completed yet. */
    public boolean canCompleteQuest(String questId) {
        Quest q = getQuest(questId);
        // Unknown ids and a missing progress both answer false.
        if (q == null || progress == null) return false;
        return !progress.isQuestCompleted(questId) && q.canComplete(progress);
    }

    public List<Quest> getVisibleQuests() {
        List<Quest> out = new ArrayList<>();
        if (progress == null) return out;
        for (Quest q : quests.values()) {
            if (q.isVisible(progress)) out.add(q);
        }
        return out;
    }

    public List<Quest> getCompletableQuests() {
        List<Quest> out = new ArrayList<>();
        if (progress == null) return out;
        for (Quest q : quests.values()) {
            // Repeats the canCompleteQuest rule inline; the two must stay in step.
            if (!progress.isQuestCompleted(q.getId()) && q.canComplete(progress)) out.add(q);
        }
        return out;
    }

    // ---- groups ----

    /** Group names of all quests, sorted. */
    public List<String> getQuestGroups() {
        // The TreeSet removes duplicates and sorts by natural string order, so groups b, a, b
        // become [a, b]; quests without a group are skipped.
        TreeSet<String> groups = new TreeSet<>();
        for (Quest q : quests.values()) {
            if (q.getGroup() != null) groups.add(q.getGroup());
        }
        return new ArrayList<>(groups);
    }

    /** All quests of a group (visibility is left to the caller, as on the server). */
    public List<Quest> getQuestsByGroup(String group) {
        List<Quest> out = new ArrayList<>();
        if (group == null) return out;
        for (Quest q : quests.values()) {
            if (group.equals(q.getGroup())) out.add(q);
        }
        return out;
    }

    /** Quests of a group that are not hidden (hidden ones include quests deleted on the server). */
    public Integer getQuestCountForGroup(String group) {
        int n = 0;
        for (Quest q : getQuestsByGroup(group)) {
            if (!q.isHidden()) n++;
        }
        return n;
    }

    public GroupNode getGroupTree() {
        return groupTree;
    }

    // ---- chapters ----

    public List<ChapterData> getAllChapters() {
        return new ArrayList<>(chapters);
    }

    public ChapterData getChapterByTitle(String title) {
        if (title == null) return null;
        for (ChapterData cd : chapters) {
            if (cd != null && title.equals(cd.getTitle())) return cd;
        }
        return null;
    }

    /** Images of a chapter, looked up by title, id or title slug (as indexed by the sync packet). */
    public List<ChapterImage> getChapterImages(String key) {
        if (key == null) return new ArrayList<>();
        // An exact key match wins before any slug is tried.
        List<ChapterImage> images = chapterImages.get(key);
        if (images == null) {
            // Lowercases, turns each run of other characters into one underscore and trims
            // underscores at either end, e.g. "  Intro - Part 2" gives "intro_part_2".
            String slug = key.toLowerCase().replaceAll("[^a-z0-9]+", "_").replaceAll("^_|_$", "");
            images = chapterImages.get(slug);
        }
        // Returns a copy, or a new empty list when neither key matches.
        return images == null ? new ArrayList<>() : new ArrayList<>(images);
    }

    // ---- daily ----

    public String getDailyId() {
        return dailyId;
    }

    public String getDailyTitle() {
        return dailyTitle;
    }

    public interface ProgressUpdateListener {
        /**
         * Called on every setQuests and setProgress call, after the new data is stored.
         */
        void onProgressUpdated();
    }
}
