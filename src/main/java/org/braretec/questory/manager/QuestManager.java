/*
 * Keeps the server's quest catalogue in memory and drives each player's quest progress from game
 * events. One instance, created by initialize and fetched with getInstance, loads quests, chapters
 * and an optional group tree from QuestStorage, then builds lookup indices that the track methods
 * use to find requirements matching an item, fluid, craft, tag or statistic. Each tracking call
 * reads personal or team QuestProgress, clamps the change, lets QuestEventBus listeners adjust or
 * cancel it, saves it, sends a ProgressSyncPacket and raises started or ready notifications.
 * completeQuest grants rewards and announces quests that became visible, and onPlayerJoin sends
 * the whole catalogue and the player's progress. Per-player notification sets and a one-second
 * filter cache live only in memory.
 */
package org.braretec.questory.manager;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;

import org.braretec.questory.events.QuestNotifications;
import org.braretec.questory.network.NetworkManager;
import org.braretec.questory.network.ProgressSyncPacket;
import org.braretec.questory.network.QuestSyncPacket;
import org.braretec.questory.network.QuestTelemetryPacket;
import org.braretec.questory.quest.AdvancementRequirement;
import org.braretec.questory.quest.ChapterData;
import org.braretec.questory.quest.CommandRequirement;
import org.braretec.questory.quest.CraftingRequirement;
import org.braretec.questory.quest.CurrencyRequirement;
import org.braretec.questory.quest.CustomRequirement;
import org.braretec.questory.quest.EntityKillRequirement;
import org.braretec.questory.quest.GroupNode;
import org.braretec.questory.quest.ItemRequirement;
import org.braretec.questory.quest.ItemTagRequirement;
import org.braretec.questory.quest.ObservationRequirement;
import org.braretec.questory.quest.Quest;
import org.braretec.questory.quest.QuestProgress;
import org.braretec.questory.quest.Requirement;
import org.braretec.questory.quest.Reward;
import org.braretec.questory.quest.StatisticRequirement;
import org.braretec.questory.storage.PlayerProgressStorage;
import org.braretec.questory.storage.QuestStorage;
import org.braretec.questory.storage.StorageBackendFactory;
import org.braretec.questory.storage.backend.IPlayerProgressBackend;

/**
 * Instances exist only through initialize, since the constructor is private; all state below
 * belongs to that single instance.
 */
public class QuestManager {
    
    /**
     * 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms. cleanupOldDeletedQuests purges a soft-deleted
     * quest once the current time minus its deletion stamp reaches this value, so a quest hidden
     * for exactly three days is already purged.
     */
    private static final long THREE_DAYS_MS = 3L * 24L * 60L * 60L * 1000L; // 3 days in milliseconds

    /**
     * Set only by the first initialize call; later calls see it non-null and return, so the data
     * path of the first call stays in effect for quest storage.
     */
    private static QuestManager instance;

    /**
     * All loaded quests by id, including soft-deleted ones, which stay here marked hidden until
     * cleanupOldDeletedQuests removes them. The requirement indices, group sets and per-player
     * filter caches are all derived from this map.
     */
    private final Map<String, Quest> quests;
    private final QuestStorage questStorage;
    /**
     * Not final because reinitializeProgressStorage replaces it with storage for a new world path;
     * every progress read and write in this class goes through the current value.
     */
    private PlayerProgressStorage progressStorage;
    /**
     * Group name to quest ids. registerQuest removes an id from every set before adding it, so a
     * quest is listed under its current group only; sets emptied that way stay as keys, so
     * getQuestGroups can report groups without quests.
     */
    private final Map<String, Set<String>> questGroups; // group -> quest IDs
    /**
     * Chapter metadata; updateChapterData keys entries by chapter title, so a chapter with an
     * existing title replaces the older entry.
     */
    private Map<String, ChapterData> chaptersByGroup;
    /**
     * Null when no group tree was loaded; onPlayerJoin sends it only when present.
     */
    private GroupNode groupTree;
    /**
     * Per player UUID, one set holds two kinds of keys: the bare quest id once the ready
     * notification went out, and "unlocked_" plus the id once the unlock notification went out.
     * The prefix keeps the two checks from suppressing each other.
     */
    private final Map<UUID, Set<String>> notifiedCompletableQuests;
    /**
     * Players who already got the batched login notifications this session; cleared per player on
     * disconnect and completely when progress storage is reinitialised.
     */
    private final Set<UUID> initialSyncCompleted;
    
    // PERFORMANCE: Cache for frequently accessed data
    private Set<String> cachedRequiredStatistics = null;

    /**
     * The progress backend is chosen by StorageBackendFactory from the current QuestoryConfig, so
     * the config must be available before initialize runs. No quests are loaded here; initialize
     * calls loadAll right after construction.
     */
    private QuestManager(Path dataPath) {
        this.quests = new ConcurrentHashMap<>();
        this.questStorage = new QuestStorage(dataPath);
        IPlayerProgressBackend backend = StorageBackendFactory.createPlayerProgressBackend(org.braretec.questory.config.QuestoryConfig.getInstance(), dataPath);
        this.progressStorage = new PlayerProgressStorage(backend);
        this.questGroups = new ConcurrentHashMap<>();
        this.notifiedCompletableQuests = new ConcurrentHashMap<>();
        this.initialSyncCompleted = ConcurrentHashMap.newKeySet();
        this.chaptersByGroup = new ConcurrentHashMap<>();
        this.groupTree = null;
    }

    // Tracking methods for per-requirement updates from external systems
    public void trackFluidProgress(UUID playerId, String fluidId, long amount) {
        // Without a player no events are posted, nothing is synced to a client, and team quests
        // fall back to the personal progress because the team path needs a player.
        trackFluidProgress(playerId, fluidId, amount, null);
    }

    /**
     * Adds a fluid amount to every FluidRequirement indexed under exactly this fluidId. Fluid ids
     * are not normalised, so the caller's string must match the requirement's getFluidId text;
     * non-positive amounts end the call at once.
     */
    public void trackFluidProgress(UUID playerId, String fluidId, long amount, ServerPlayer player) {
        if (amount <= 0) return;
        Set<String> updatedQuests = new HashSet<>();
        // Null means no quest requires this fluid, so nothing is tracked.
        List<QuestRequirementRef> refs = fluidReqIndex.get(fluidId);
        if (refs == null) return;
        for (QuestRequirementRef ref : refs) {
            Quest quest = ref.quest; Requirement req = ref.requirement;
            if (req instanceof org.braretec.questory.quest.FluidRequirement fr) {
                boolean isTeamQuest = false;
                // Team mode needs both the global teamSystemEnabled switch and the quest's own
                // team settings; any exception while reading them leaves the quest treated as
                // solo.
                try { org.braretec.questory.config.QuestoryConfig cfg = org.braretec.questory.config.QuestoryConfig.getInstance(); isTeamQuest = cfg.teamSystemEnabled && quest.getTeamSettings() != null && quest.getTeamSettings().isTeamEnabled(); } catch (Throwable ignored) {}
                // Team progress is used only when a player is present; without one the player's
                // personal progress is updated and saved even for a team quest.
                QuestProgress progress = (isTeamQuest && player != null)
                    ? org.braretec.questory.team.TeamQuestHelper.getQuestProgress(playerId, quest)
                    : getProgress(playerId);
                if (progress == null) continue;
                // Completed quests are frozen: late deliveries never change their counters.
                if (progress.isQuestCompleted(quest.getId())) continue;
                int old = progress.getRequirementProgress(quest.getId(), req);
                // Taken before the update so that going from no progress at all to some progress
                // can be reported as QuestStartedEvent further down.
                boolean anyBefore = hasAnyProgress(progress, quest);
                // cap is the required amount clamped to 0..Integer.MAX_VALUE, so the stored int
                // cannot overflow. Example: getAmount 1000, old 900, amount 250 gives proposed
                // min(1000, 1150) = 1000 and delta 100; once old equals cap, delta is 0 and no
                // pre-progress event is posted.
                long cap = Math.min(Integer.MAX_VALUE, Math.max(0L, fr.getAmount()));
                long proposed = Math.min(cap, old + Math.max(1L, amount));
                int delta = (int)Math.max(0, proposed - old);
                // Listeners of QuestRequirementPreProgressEvent may cancel, which skips this
                // requirement without any save, or change the delta; a negative delta is floored
                // at 0 and old plus delta is clamped to cap again, so a listener returning 500 for
                // old 900 still stores 1000.
                if (player != null && delta > 0) {
                    org.braretec.questory.api.events.QuestRequirementPreProgressEvent pre = new org.braretec.questory.api.events.QuestRequirementPreProgressEvent(player, quest, req, delta);
                    org.braretec.questory.api.events.QuestEventBus.post(pre);
                    if (pre.isCanceled()) continue;
                    delta = Math.max(0, pre.getDelta());
                    proposed = Math.min(cap, (long)old + delta);
                }
                // Written even when delta is 0, in which case the stored value stays at old.
                progress.setRequirementProgress(quest.getId(), req, (int)proposed);
                int now = progress.getRequirementProgress(quest.getId(), req);
                // Added whether or not the value changed, so the sync and ready check after the
                // loop cover every matching quest.
                updatedQuests.add(quest.getId());
                if (isTeamQuest && player != null) {
                    // Team progress is saved through TeamManager for the player's team; a player
                    // without a team saves nothing, and any error is swallowed.
                    try { java.util.UUID teamId = org.braretec.questory.team.TeamManager.getInstance().getPlayerTeamId(playerId); if (teamId != null) { org.braretec.questory.team.TeamManager.getInstance().saveTeamProgress(teamId); } } catch (Throwable ignored) {}
                } else { progressStorage.saveProgress(progress);} 
                // Progress and start events fire only for a real change with a player present; the
                // start event also needs the quest to have had no progress on any requirement
                // before this call.
                if (player != null && now != old) { org.braretec.questory.api.events.QuestEventBus.post(new org.braretec.questory.api.events.QuestProgressEvent(player, quest, req, old, now)); if (!anyBefore && now > 0) { org.braretec.questory.api.events.QuestEventBus.post(new org.braretec.questory.api.events.QuestStartedEvent(player, quest)); } }
            }
        }
        if (player != null && !updatedQuests.isEmpty()) {
            // Each touched quest sends its progress once: team quests send TeamQuestHelper's
            // progress, solo quests the personal progress, so several solo quests changing send
            // the same personal progress several times.
            for (String qid : updatedQuests) { Quest q = getQuest(qid); if (q == null) continue; boolean isTeamQuest = false; try { org.braretec.questory.config.QuestoryConfig cfg = org.braretec.questory.config.QuestoryConfig.getInstance(); isTeamQuest = cfg.teamSystemEnabled && q.getTeamSettings() != null && q.getTeamSettings().isTeamEnabled(); } catch (Throwable ignored) {} QuestProgress toSync = isTeamQuest ? org.braretec.questory.team.TeamQuestHelper.getQuestProgress(player.m_20148_(), q) : getProgress(player.m_20148_()); if (toSync != null) { NetworkManager.sendToClient(player, new ProgressSyncPacket(toSync)); } }
            // Readiness for all updated ids is judged against the personal progress, and each
            // ready quest is announced once through the shared notified set.
            checkAndNotifyCompletableQuests(player, getProgress(player.m_20148_()), updatedQuests);
        }
    }

    public void trackEnergyProgress(UUID playerId, long amount) {
        // Without a player, as for fluids, no events or sync occur and team quests use personal
        // progress.
        trackEnergyProgress(playerId, amount, null);
    }

    /**
     * Same flow as fluid tracking, but energy has no key: every indexed EnergyRequirement receives
     * the full amount, each capped at its own getAmount.
     */
    public void trackEnergyProgress(UUID playerId, long amount, ServerPlayer player) {
        if (amount <= 0) return;
        Set<String> updatedQuests = new HashSet<>();
        // No quest asks for energy, so the loop would do nothing.
        if (energyReqs.isEmpty()) return;
        for (QuestRequirementRef ref : energyReqs) {
            Quest quest = ref.quest; Requirement req = ref.requirement;
            if (req instanceof org.braretec.questory.quest.EnergyRequirement er) {
                boolean isTeamQuest = false;
                try { org.braretec.questory.config.QuestoryConfig cfg = org.braretec.questory.config.QuestoryConfig.getInstance(); isTeamQuest = cfg.teamSystemEnabled && quest.getTeamSettings() != null && quest.getTeamSettings().isTeamEnabled(); } catch (Throwable ignored) {}
                QuestProgress progress = (isTeamQuest && player != null)
                    ? org.braretec.questory.team.TeamQuestHelper.getQuestProgress(playerId, quest)
                    : getProgress(playerId);
                if (progress == null) continue;
                if (progress.isQuestCompleted(quest.getId())) continue;
                int old = progress.getRequirementProgress(quest.getId(), req);
                boolean anyBefore = hasAnyProgress(progress, quest);
                // Example: getAmount 500, old 0, amount 120 gives proposed 120 and delta 120; a
                // listener returning 50 makes proposed 50, and an amount of 900 would stop at 500.
                long cap = Math.min(Integer.MAX_VALUE, Math.max(0L, er.getAmount()));
                long proposed = Math.min(cap, old + Math.max(1L, amount));
                int delta = (int)Math.max(0, proposed - old);
                if (player != null && delta > 0) {
                    org.braretec.questory.api.events.QuestRequirementPreProgressEvent pre = new org.braretec.questory.api.events.QuestRequirementPreProgressEvent(player, quest, req, delta);
                    org.braretec.questory.api.events.QuestEventBus.post(pre);
                    // A cancelled event skips only this requirement; the remaining energy
                    // requirements still receive the amount.
                    if (pre.isCanceled()) continue;
                    delta = Math.max(0, pre.getDelta());
                    proposed = Math.min(cap, (long)old + delta);
                }
                progress.setRequirementProgress(quest.getId(), req, (int)proposed);
                int now = progress.getRequirementProgress(quest.getId(), req);
                updatedQuests.add(quest.getId());
                if (isTeamQuest && player != null) {
                    // Team saves go through the player's team, found again for every requirement.
                    try { java.util.UUID teamId = org.braretec.questory.team.TeamManager.getInstance().getPlayerTeamId(playerId); if (teamId != null) { org.braretec.questory.team.TeamManager.getInstance().saveTeamProgress(teamId); } } catch (Throwable ignored) {}
                } else { progressStorage.saveProgress(progress);} 
                if (player != null && now != old) { org.braretec.questory.api.events.QuestEventBus.post(new org.braretec.questory.api.events.QuestProgressEvent(player, quest, req, old, now)); if (!anyBefore && now > 0) { org.braretec.questory.api.events.QuestEventBus.post(new org.braretec.questory.api.events.QuestStartedEvent(player, quest)); } }
            }
        }
        if (player != null && !updatedQuests.isEmpty()) {
            // One ProgressSyncPacket per updated quest, chosen between team and personal progress
            // with the same team test as above.
            for (String qid : updatedQuests) { Quest q = getQuest(qid); if (q == null) continue; boolean isTeamQuest = false; try { org.braretec.questory.config.QuestoryConfig cfg = org.braretec.questory.config.QuestoryConfig.getInstance(); isTeamQuest = cfg.teamSystemEnabled && q.getTeamSettings() != null && q.getTeamSettings().isTeamEnabled(); } catch (Throwable ignored) {} QuestProgress toSync = isTeamQuest ? org.braretec.questory.team.TeamQuestHelper.getQuestProgress(player.m_20148_(), q) : getProgress(player.m_20148_()); if (toSync != null) { NetworkManager.sendToClient(player, new ProgressSyncPacket(toSync)); } }
            checkAndNotifyCompletableQuests(player, getProgress(player.m_20148_()), updatedQuests);
        }
    }

    /**
     * Returns true as soon as any requirement of the quest holds a value above zero, and false for
     * a null quest. Callers take it before writing so that a first step from nothing triggers
     * QuestStartedEvent or, in some paths, QuestPreStartEvent.
     */
    private boolean hasAnyProgress(QuestProgress progress, Quest quest) {
        if (quest == null) return false;
        for (Requirement r : quest.getRequirements()) {
            if (progress.getRequirementProgress(quest.getId(), r) > 0) return true;
        }
        return false;
    }

    /**
     * Must run before any getInstance call; loadAll runs inside it, so quests and indices are
     * ready as soon as it returns.
     */
    public static void initialize(Path dataPath) {
        if (instance == null) {
            instance = new QuestManager(dataPath);
            instance.loadAll();
        }
    }

    /**
     * Trims, lower-cases and adds "minecraft:" only when no colon is present: "Jump" becomes
     * "minecraft:jump" and "mymod:custom" stays as is. Index keys, the required-statistics cache
     * and incoming stats all pass through it, so both sides compare in one form. Unlike
     * normalizeId, it does not strip a leading "minecraft" from colon-less ids.
     */
    private static String normalizeStatId(String id) {
        if (id == null) return "";
        String s = id.trim().toLowerCase(java.util.Locale.ROOT);
        if (s.isEmpty()) return s;
        if (!s.contains(":")) s = "minecraft:" + s;
        return s;
    }

    /**
     * Throws IllegalStateException when called before initialize.
     */
    public static QuestManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("QuestManager not initialized!");
        }
        return instance;
    }


    /**
     * Reinitialize the progress storage with a new world-specific path.
     */
    public void reinitializeProgressStorage(Path worldDataPath) {
        org.braretec.questory.Questory.LOGGER.info("Reinitializing progress storage for world: {}", worldDataPath);

        // Pending changes are written and the cache emptied before disconnecting, so progress
        // cached for the old world is not carried into the new one.
        if (this.progressStorage != null) {
            this.progressStorage.saveAll();
            this.progressStorage.clearCache();
            this.progressStorage.disconnect();
        }

        // The backend type again comes from QuestoryConfig, now rooted at the world path; quest
        // definitions, chapters and indices are left untouched.
        IPlayerProgressBackend backend = StorageBackendFactory.createPlayerProgressBackend(org.braretec.questory.config.QuestoryConfig.getInstance(), worldDataPath);
        this.progressStorage = new PlayerProgressStorage(backend);
        // Notification and login-sync state belongs to the old world's progress; clearing it lets
        // ready, unlock and batched login notifications fire again against the new world.
        this.notifiedCompletableQuests.clear();
        this.initialSyncCompleted.clear();

        org.braretec.questory.Questory.LOGGER.info("Progress storage reinitialized successfully");
    }

    /**
     * Rebuilds all in-memory quest state from storage: quests, group membership, soft-deleted ids,
     * chapters and the optional group tree, then the requirement indices, and finally purges
     * expired soft deletes. The maps are cleared first, so callers with unsaved edits must save
     * before calling, as reload does.
     */
    public void loadAll() {
        quests.clear();
        questGroups.clear();
        // PERFORMANCE: Invalidate cached statistics on reload
        cachedRequiredStatistics = null;

        Map<String, Quest> loadedQuests = questStorage.loadAllQuests();
        quests.putAll(loadedQuests);

        for (Quest quest : quests.values()) {
            // A quest counts as soft-deleted only when it is hidden and has a positive deletion
            // stamp; a quest that is merely hidden is never purged.
            if (quest.isHidden() && quest.getDeletedTimestamp() > 0) deletedQuestIds.add(quest.getId());
            String group = quest.getGroup();
            // Hidden quests are grouped too, so getQuestsByGroup returns them as well.
            questGroups.computeIfAbsent(group, k -> ConcurrentHashMap.newKeySet()).add(quest.getId());
        }

        // Load chapter metadata
        chaptersByGroup.clear();
        Map<String, ChapterData> loadedChapters = questStorage.loadAllChapters();
        chaptersByGroup.putAll(loadedChapters);

        // Load optional group tree
        try {
            // A failure reading the tree is logged and leaves groupTree at its previous value
            // instead of stopping the load; a null result clears it.
            GroupNode gt = questStorage.loadGroupTree();
            this.groupTree = gt;
            if (gt != null) {
                org.braretec.questory.Questory.LOGGER.info("Loaded group tree with {} top-level sections", gt.getChildren().size());
            }
        } catch (Throwable t) {
            org.braretec.questory.Questory.LOGGER.error("Failed to load group tree: {}", t.getMessage());
        }

        // Create example quest if no quests exist
        if (quests.isEmpty()) {
            org.braretec.questory.Questory.LOGGER.info("No quests found, creating example quest...");
            questStorage.createExampleQuest();
            // After an example quest is written, loadAll runs again; that inner call already
            // rebuilds the indices and runs the cleanup, and the outer call then repeats both.
            loadAll(); // Reload after creating example
        }

        org.braretec.questory.Questory.LOGGER.info("Quest system loaded: {} quests in {} groups", quests.size(), questGroups.size());
        // Build requirement indices for fast tracking lookups
        rebuildRequirementIndices();
        
        // Clean up deleted quests older than 3 days
        cleanupOldDeletedQuests();
    }

    /**
     * PERFORMANCE: Get cached set of statistics required by any quest.
     * Cache is invalidated when quests are reloaded.
     */
    public Set<String> getRequiredStatistics() {
        // Built lazily from every quest's StatisticRequirements in normalizeStatId form. loadAll
        // and rebuildRequirementIndices set it back to null, so the next call rebuilds it. The
        // returned set is the cache itself, shared by all callers.
        if (cachedRequiredStatistics == null) {
            cachedRequiredStatistics = new HashSet<>();
            for (Quest quest : quests.values()) {
                for (Requirement req : quest.getRequirements()) {
                    if (req instanceof StatisticRequirement statReq) {
                        // Normalize to lowercase for case-insensitive comparison
                        cachedRequiredStatistics.add(normalizeStatId(statReq.getStatistic()));
                    }
                }
            }
            org.braretec.questory.Questory.LOGGER.debug("Cached {} required statistics from quests", cachedRequiredStatistics.size());
        }
        return cachedRequiredStatistics;
    }

    /**
     * Writes every quest definition and all cached progress; chapters are written only through
     * updateChapterData.
     */
    public void saveAll() {
        questStorage.saveAllQuests(quests.values());
        progressStorage.saveAll();
    }

    /**
     * Save a specific player's progress to storage.
     */
    public void savePlayerProgress(QuestProgress progress) {
        // A null progress is ignored instead of reaching storage.
        if (progress != null) {
            progressStorage.saveProgress(progress);
        }
    }

    /** Forgets the cached progress, so it is read from the backend again (after an import into it). */
    public void reloadProgress() {
        progressStorage.clearCache();
    }

    public void reload() {
        // Save all data before reloading to prevent loss of pending changes
        saveAll();
        loadAll();
    }

    public Quest getQuest(String questId) {
        return quests.get(questId);
    }

    public Collection<Quest> getAllQuests() {
        // Returns a snapshot; quests registered later do not appear in it, and changing the list
        // does not change the catalogue.
        return new ArrayList<>(quests.values());
    }

    // Lightweight position-only update
    public void updateQuestPosition(String questId, int x, int y) {
        // Only coordinates change, so the requirement indices are not rebuilt; an unknown id does
        // nothing.
        Quest quest = quests.get(questId);
        if (quest == null) return;
        quest.setX(x);
        quest.setY(y);
        questStorage.saveQuest(quest);
    }

    public List<Quest> getQuestsByGroup(String group) {
        Set<String> questIds = questGroups.get(group);
        if (questIds == null) {
            return Collections.emptyList();
        }

        // Ids whose quest is no longer in the map are dropped by the nonNull filter; the order
        // follows the set's iteration order and is not sorted.
        return questIds.stream()
                .map(quests::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    // Chapter metadata API
    public Collection<ChapterData> getAllChapters() {
        // Returns a copy of the values, so callers cannot change the chapter map.
        return chaptersByGroup == null ? java.util.Collections.emptyList() : new ArrayList<>(chaptersByGroup.values());
    }

    public GroupNode getGroupTree() {
        return groupTree;
    }

    public void updateChapterData(ChapterData chapter) {
        // The title is the map key, so a chapter without a non-blank title is ignored, and one
        // whose title already exists replaces the old entry and is saved.
        if (chapter == null || chapter.getTitle() == null || chapter.getTitle().isBlank()) return;
        if (chaptersByGroup == null) chaptersByGroup = new HashMap<>();
        chaptersByGroup.put(chapter.getTitle(), chapter);
        questStorage.saveChapter(chapter);
    }

    public Set<String> getQuestGroups() {
        // A copy of the keys, which can include groups whose sets were emptied by registerQuest.
        return new HashSet<>(questGroups.keySet());
    }

    /**
     * Adds or replaces a quest, saves it and rebuilds every requirement index, so a changed
     * requirement list takes effect for tracking at once. A null quest is ignored.
     */
    public void registerQuest(Quest quest) {
        if (quest == null) return;
        quests.put(quest.getId(), quest);
        // Removing the id from every group first moves a quest whose group changed, instead of
        // listing it under both the old and new group.
        questGroups.values().forEach(ids -> ids.remove(quest.getId()));
        questGroups.computeIfAbsent(quest.getGroup(), k -> ConcurrentHashMap.newKeySet()).add(quest.getId());
        questStorage.saveQuest(quest);
        rebuildRequirementIndices();
    }

    /**
     * Soft delete: the quest stays in the map, hidden, with the current time as its deletion
     * stamp, and is removed for good by cleanupOldDeletedQuests during a loadAll at least three
     * days later. An unknown id changes no quest but still triggers an index rebuild.
     */
    public void unregisterQuest(String questId) {
        Quest quest = quests.get(questId);
        if (quest != null) {
            // Soft delete - mark as hidden and set deletion timestamp
            quest.setHidden(true);
            quest.setDeletedTimestamp(System.currentTimeMillis());
            questStorage.saveQuest(quest);
            
            // Add to deleted quest tracking set
            deletedQuestIds.add(questId);
        }
        // Rebuild requirement indices
        rebuildRequirementIndices();
    }
    
    /**
     * Permanently deletes quests that have been hidden for at least 3 days.
     * Called during loadAll().
     */
    public void cleanupOldDeletedQuests() {
        // Only ids in deletedQuestIds are examined, and each is checked again, so a quest that is
        // no longer hidden or has lost its stamp is kept. Expired ids are collected first and
        // removed in a second pass.
        long now = System.currentTimeMillis();
        List<String> toDelete = new ArrayList<>();
        
        for (String questId : deletedQuestIds) {
            Quest quest = quests.get(questId);
            if (quest != null && quest.isHidden() && quest.getDeletedTimestamp() > 0) {
                long age = now - quest.getDeletedTimestamp();
                // Example: a quest stamped 4.5 days ago has age 388,800,000 ms, above 259,200,000,
                // so it is purged, and the log shows 4 days because of integer division.
                if (age >= THREE_DAYS_MS) {
                    toDelete.add(questId);
                    org.braretec.questory.Questory.LOGGER.info("Auto-deleting quest '{}' (hidden for {} days)", questId, age / (24 * 60 * 60 * 1000));
                }
            }
        }
        
        // Permanently delete old quests
        for (String questId : toDelete) {
            // Removal from the quest map, its group set, storage and deletedQuestIds happens
            // together and only for a quest still present in the map; its group key stays even if
            // the set becomes empty.
            Quest quest = quests.remove(questId);
            if (quest != null) {
                // Remove from group
                String group = quest.getGroup();
                Set<String> groupQuests = questGroups.get(group);
                if (groupQuests != null) {
                    groupQuests.remove(questId);
                }
                questStorage.deleteQuest(questId);
                deletedQuestIds.remove(questId);
            }
        }
        
        if (!toDelete.isEmpty()) {
            org.braretec.questory.Questory.LOGGER.info("Cleaned up {} old deleted quest(s)", toDelete.size());
        }
    }

    // Build requirement lookup indices
    public void rebuildRequirementIndices() {
        // Clears and refills every index from the quest map. Item and crafting keys go through
        // normalizeId and statistic keys through normalizeStatId, matching how the tracking
        // methods look them up, while fluid and tag keys are stored exactly as written.
        // Soft-deleted quests are still in the map and are indexed too.
        List<QuestRequirementRef> obs = new ArrayList<>();
        itemReqIndex.clear();
        fluidReqIndex.clear();
        energyReqs.clear();
        questDependents.clear();
        craftingReqIndex.clear();
        itemTagReqIndex.clear();
        itemTagReqIndex.clear();
        statisticReqIndex.clear();
        cachedRequiredStatistics = null;  // Invalidate statistics cache
        for (Quest q : quests.values()) {
            // Quests with a null requirement list are skipped entirely, including their dependency
            // edges.
            if (q == null || q.getRequirements() == null) continue;
            
            // Build reverse dependency index
            for (String depId : q.getDependencies()) {
                // Reverse edge: for quest B depending on A, questDependents under A gains B, which
                // checkForNewlyUnlockedQuests uses to find candidates once A is completed.
                questDependents.computeIfAbsent(depId, k -> ConcurrentHashMap.newKeySet()).add(q.getId());
            }

            for (Requirement r : q.getRequirements()) {
                if (r instanceof ObservationRequirement) {
                    // Observation requirements go to a local list that is published in a single
                    // assignment after the loop.
                    obs.add(new QuestRequirementRef(q, r));
                } else if (r instanceof ItemRequirement ir) {
                    // CRITICAL: Normalize item ID in index to match normalized lookups
                    String key = normalizeId(ir.getItem());
                    // Per-key lists are CopyOnWriteArrayList, so a tracking loop iterates a
                    // snapshot of its list. A quest with two requirements for the same item
                    // appears twice under one key.
                    itemReqIndex.computeIfAbsent(key, k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(new QuestRequirementRef(q, r));
                    
                    if (org.braretec.questory.config.QuestoryConfig.getInstance().debugMode) {
                        org.braretec.questory.Questory.LOGGER.debug("[Index] Added ItemRequirement: quest={}, item={}, normalized={}", 
                            q.getId(), ir.getItem(), key);
                    }
                } else if (r instanceof org.braretec.questory.quest.FluidRequirement fr) {
                    String key = fr.getFluidId();
                    fluidReqIndex.computeIfAbsent(key, k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(new QuestRequirementRef(q, r));
                } else if (r instanceof org.braretec.questory.quest.EnergyRequirement) {
                    // Energy requirements have no key and go to one flat list that
                    // trackEnergyProgress walks entirely.
                    energyReqs.add(new QuestRequirementRef(q, r));
                } else if (r instanceof CraftingRequirement cr) {
                    // CRITICAL: Normalize item ID in index to match normalized lookups
                    String key = normalizeId(cr.getItem());
                    craftingReqIndex.computeIfAbsent(key, k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(new QuestRequirementRef(q, r));
                    
                    // Logged at info level for every crafting requirement on each rebuild,
                    // independent of debugMode.
                    org.braretec.questory.Questory.LOGGER.info("[Questory Debug] Indexed CraftingReq: Key={}, Quest={}", key, q.getId());
                    
                    if (org.braretec.questory.config.QuestoryConfig.getInstance().debugMode) {
                        org.braretec.questory.Questory.LOGGER.debug("[Index] Added CraftingRequirement: quest={}, item={}, normalized={}", 
                            q.getId(), cr.getItem(), key);
                    }
                } else if (r instanceof ItemTagRequirement itr) {
                    // Index by tag ID for tag lookups
                    String tagId = itr.getTag();
                    // Tag ids are stored as written; trackItemTagProgress parses each into a
                    // TagKey when it runs.
                    itemTagReqIndex.computeIfAbsent(tagId, k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(new QuestRequirementRef(q, r));
                } else if (r instanceof StatisticRequirement sr) {
                    String statKey = normalizeStatId(sr.getStatistic());
                    statisticReqIndex.computeIfAbsent(statKey, k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(new QuestRequirementRef(q, r));
                }
            }
        }
        // Replacing the reference instead of clearing the old list means callers still holding the
        // list from getObservationRequirements keep its previous contents.
        observationReqs = obs;
        hasObservationRequirements = !obs.isEmpty();
        
        if (org.braretec.questory.config.QuestoryConfig.getInstance().debugMode) {
            org.braretec.questory.Questory.LOGGER.info("[Index] Rebuilt requirement indices: {} item reqs, {} crafting reqs, {} quests total", 
                itemReqIndex.size(), craftingReqIndex.size(), quests.size());
        }
    }

    public List<QuestRequirementRef> getObservationRequirements() {
        // Returns the current list reference itself, not a copy.
        return observationReqs;
    }

    public boolean hasObservationRequirements() {
        // Lets callers skip observation work entirely when no quest has such a requirement.
        return hasObservationRequirements;
    }

    // Indices for quick lookups
    private List<QuestRequirementRef> observationReqs = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Kept in step with observationReqs only by rebuildRequirementIndices.
     */
    private boolean hasObservationRequirements = false;

    /**
     * Normalised item id to the ItemRequirement refs that trackItemProgress updates.
     */
    private final Map<String, List<QuestRequirementRef>> itemReqIndex = new java.util.concurrent.ConcurrentHashMap<>();
    // Fluid index: fluidId -> list of QuestRequirementRef for FluidRequirement
    private final Map<String, List<QuestRequirementRef>> fluidReqIndex = new java.util.concurrent.ConcurrentHashMap<>();
    // Energy index: list of QuestRequirementRef for EnergyRequirement
    private final List<QuestRequirementRef> energyReqs = new java.util.concurrent.CopyOnWriteArrayList<>();
    // Reverse dependency index: questId -> Set<dependentQuestIds>
    private final Map<String, Set<String>> questDependents = new java.util.concurrent.ConcurrentHashMap<>();
    // Crafting requirement index: itemId -> list of QuestRequirementRef for CraftingRequirement
    private final Map<String, List<QuestRequirementRef>> craftingReqIndex = new java.util.concurrent.ConcurrentHashMap<>();
    // ItemTag requirement index: tagId -> list of QuestRequirementRef for ItemTagRequirement
    private final Map<String, List<QuestRequirementRef>> itemTagReqIndex = new java.util.concurrent.ConcurrentHashMap<>();
    // Statistic requirement index: statistic -> list of QuestRequirementRef for StatisticRequirement
    private final Map<String, List<QuestRequirementRef>> statisticReqIndex = new java.util.concurrent.ConcurrentHashMap<>();
    // Ids of soft-deleted quests, purged after 3 days
    private final Set<String> deletedQuestIds = ConcurrentHashMap.newKeySet();

    // Lightweight helper pairing a quest with a specific requirement
    public static class QuestRequirementRef {
        /**
         * Holds the Quest object itself, not its id, so a ref reflects the quest as it was at the
         * last rebuild; registerQuest rebuilds right after replacing a quest.
         */
        public final Quest quest;
        public final Requirement requirement;
        public QuestRequirementRef(Quest quest, Requirement requirement) {
            this.quest = quest; this.requirement = requirement;
        }
    }

    /**
     * Always the personal progress from the current storage; team progress is reached only through
     * TeamQuestHelper.
     */
    public QuestProgress getProgress(UUID playerId) {
        return progressStorage.getProgress(playerId);
    }

    // PERFORMANCE: Per-player cache of filtered quest lists
    private final Map<UUID, CachedQuestFilters> playerFilterCache = new ConcurrentHashMap<>();
    
    /**
     * Both lists share one lastUpdate, so recomputing either list also renews the freshness of the
     * other one.
     */
    private static class CachedQuestFilters {
        List<Quest> visibleQuests;
        List<Quest> completableQuests;
        long lastUpdate;
        
        /**
         * Stale when more than 1000 ms have passed since markUpdated; a fresh instance has
         * lastUpdate 0 and therefore counts as stale.
         */
        boolean isStale() {
            // Cache valid for 1 second (short enough to catch progress changes)
            return System.currentTimeMillis() - lastUpdate > 1000;
        }
        
        void markUpdated() {
            lastUpdate = System.currentTimeMillis();
        }
    }
    
    private void invalidatePlayerCache(UUID playerId) {
        // Called only from completeQuest; other progress changes are picked up when the one-second
        // window runs out.
        playerFilterCache.remove(playerId);
    }

    /**
     * Recomputes at most once per second per player from the personal progress; both return paths
     * hand out a fresh copy, so callers cannot alter the cached list.
     */
    public List<Quest> getVisibleQuests(UUID playerId) {
        // PERFORMANCE: Use cached results if available and fresh
        CachedQuestFilters cache = playerFilterCache.computeIfAbsent(playerId, k -> new CachedQuestFilters());
        
        if (cache.visibleQuests != null && !cache.isStale()) {
            return new ArrayList<>(cache.visibleQuests);
        }
        
        // Recompute and cache
        QuestProgress progress = getProgress(playerId);
        cache.visibleQuests = quests.values().stream()
                .filter(quest -> quest.isVisible(progress))
                .collect(Collectors.toList());
        cache.markUpdated();
        
        return new ArrayList<>(cache.visibleQuests);
    }

    public List<Quest> getCompletableQuests(UUID playerId) {
        // PERFORMANCE: Use cached results if available and fresh
        CachedQuestFilters cache = playerFilterCache.computeIfAbsent(playerId, k -> new CachedQuestFilters());
        
        if (cache.completableQuests != null && !cache.isStale()) {
            return new ArrayList<>(cache.completableQuests);
        }
        
        // Recompute and cache
        QuestProgress progress = getProgress(playerId);
    // A quest is listed when its requirements are met but it is not yet marked completed.
    cache.completableQuests = quests.values().stream()
        .filter(quest -> quest.canComplete(progress) && !progress.isQuestCompleted(quest.getId()))
                .collect(Collectors.toList());
        cache.markUpdated();
        
        return new ArrayList<>(cache.completableQuests);
    }

    /**
     * Returns false for an unknown quest, one already completed or not completable, and when a
     * listener cancels QuestPreCompleteEvent. On success it records completion, grants unclaimed
     * rewards, notifies, saves and syncs, announces newly unlocked quests and informs
     * DailyQuestManager.
     */
    public boolean completeQuest(ServerPlayer player, String questId) {
        Quest quest = getQuest(questId);
        if (quest == null) return false;

        // Delegate to team helper when applicable
        try {
            org.braretec.questory.config.QuestoryConfig cfg = org.braretec.questory.config.QuestoryConfig.getInstance();
            // Team quests are handed to TeamQuestHelper entirely and its result returned; if that
            // call throws, the error is printed and completion continues on the player's personal
            // progress.
            if (cfg.teamSystemEnabled && quest.getTeamSettings() != null && quest.getTeamSettings().isTeamEnabled()) {
                return org.braretec.questory.team.TeamQuestHelper.completeTeamQuest(player, quest);
            }
        } catch (Throwable t) {
            System.err.println("[Questory] Team completion error, falling back to solo: " + t.getMessage());
        }

        QuestProgress progress = getProgress(player.m_20148_());
        // Checked after the team branch, so these solo checks use the personal progress only.
        if (progress.isQuestCompleted(questId)) return false;
        if (!quest.canComplete(progress)) return false;

        // Pre-complete event (cancelable)
        try {
            org.braretec.questory.api.events.QuestPreCompleteEvent pre = new org.braretec.questory.api.events.QuestPreCompleteEvent(player, quest, quest.getRewards());
            // An exception while posting the pre-complete event is swallowed and completion goes
            // on as if not cancelled.
            org.braretec.questory.api.events.QuestEventBus.post(pre);
            if (pre.isCanceled()) return false;
        } catch (Throwable ignored) {}

        // Mark as completed and grant any unclaimed rewards
        progress.completeQuest(questId);
        // anyUnclaimed decides whether RewardClaimedEvent is posted: it fires once when at least
        // one reward was unclaimed on entry, even if RewardPreGrantEvent listeners then cancel
        // every grant.
        boolean anyUnclaimed = false;
        for (Reward reward : quest.getRewards()) {
            if (!progress.isRewardClaimed(questId, reward.getId())) { anyUnclaimed = true; break; }
        }
        if (anyUnclaimed) {
            for (Reward reward : quest.getRewards()) {
                if (progress.isRewardClaimed(questId, reward.getId())) continue;
                boolean skip = false;
                try {
                    org.braretec.questory.api.events.RewardPreGrantEvent preRw = new org.braretec.questory.api.events.RewardPreGrantEvent(player, quest, reward);
                    org.braretec.questory.api.events.QuestEventBus.post(preRw);
                    skip = preRw.isCanceled();
                } catch (Throwable ignored) {}
                // A cancelled reward is neither granted nor marked claimed, so it stays unclaimed
                // in the progress.
                if (skip) continue;
                reward.grant(player);
                // Marked claimed only after grant returns.
                progress.claimReward(questId, reward.getId());
            }
            org.braretec.questory.api.events.QuestEventBus.post(new org.braretec.questory.api.events.RewardClaimedEvent(player, quest));
        }

        // Clear notification state
        clearQuestNotification(player.m_20148_(), questId);

        // Notifications/messages
        org.braretec.questory.events.QuestNotifications.notifyQuestClaimed(player, quest);

        // Fire complete event
        org.braretec.questory.api.events.QuestEventBus.post(new org.braretec.questory.api.events.QuestCompletedEvent(player, quest, progress.getCompletionTime(questId)));

        // Send telemetry packet to client
        try {
            long completionTime = progress.getCompletionTime(questId);
            // The completion time sent is the one stored by progress.completeQuest above; any
            // failure while sending it is ignored.
            NetworkManager.sendToClient(player, new QuestTelemetryPacket(
                    questId,
                    completionTime,
                    QuestTelemetryPacket.TelemetryEventType.QUEST_COMPLETED
            ));
        } catch (Throwable t) {
            // Silently ignore telemetry errors
        }

        // Persist and sync progress
        progressStorage.saveProgress(progress);
        // The whole personal progress is saved and sent before the unlock check, so the client
        // already holds the completed state when unlock notifications follow.
        NetworkManager.sendToClient(player, new ProgressSyncPacket(progress));

        // Check for newly unlocked quests
        checkForNewlyUnlockedQuests(player, progress);
        
        // Invalidate cache since progress changed significantly
        invalidatePlayerCache(player.m_20148_());

        // Notify the daily quest manager
    try {
            // A failure in DailyQuestManager is printed and does not change the true result.
            DailyQuestManager.getInstance().onQuestCompleted(player, quest);
        } catch (Throwable t) {
            System.err.println("[Questory] DailyQuestManager onQuestCompleted error: " + t.getMessage());
        }

        return true;
    }

    private void checkForNewlyUnlockedQuests(ServerPlayer player, QuestProgress progress) {
        // Non-batch mode: each newly unlocked quest gets its own notification.
        checkForNewlyUnlockedQuests(player, progress, false);
    }

    private void checkForNewlyUnlockedQuests(ServerPlayer player, QuestProgress progress, boolean batch) {
        // Finds quests that have just become visible and were not yet announced to this player,
        // posts QuestUnlockedEvent for each, and notifies either one by one or, in batch mode used
        // at login, with one combined notification.
        List<Quest> newlyUnlocked = new ArrayList<>();

        // Candidates: dependents of completed quests
        Set<String> candidateQuestIds = new java.util.HashSet<>();
        // Candidates come from every completed quest, not only the latest one; the unlocked_ keys
        // stop repeats.
        for (String completedQuestId : progress.getCompletedQuests()) {
            Set<String> dependents = questDependents.get(completedQuestId);
            if (dependents != null) {
                candidateQuestIds.addAll(dependents);
            }
        }
        
        // Also consider quests with no dependencies
        for (Quest q : quests.values()) {
             // Quests without dependencies are candidates on every check, so each visible one is
             // announced on the first check and suppressed by its unlocked_ key afterwards.
             if (q.getDependencies().isEmpty()) {
                 candidateQuestIds.add(q.getId());
             }
        }
        
        for (String questId : candidateQuestIds) {
            Quest quest = quests.get(questId);
            if (quest == null) continue;
            
            // If already completed, skip
            if (progress.isQuestCompleted(questId)) continue;

            // Check if quest is now visible
            if (quest.isVisible(progress)) {
                // Dedup: do not spam unlocked once per quest per player
                java.util.Set<String> notified = notifiedCompletableQuests.get(player.m_20148_());
                // The unlocked_ prefix lets one set hold both unlock and ready notifications
                // without one suppressing the other.
                if (notified != null && notified.contains("unlocked_" + questId)) continue;
                newlyUnlocked.add(quest);
                org.braretec.questory.api.events.QuestEventBus.post(new org.braretec.questory.api.events.QuestUnlockedEvent(player, quest));
                // Track that we've told the player this one is available
                if (notified == null) {
                    // Created on first use and stored, so later checks for this player see the
                    // same set that the ready notifications use.
                    notified = new java.util.HashSet<>();
                    notifiedCompletableQuests.put(player.m_20148_(), notified);
                }
                notified.add("unlocked_" + questId); // Use distinct key to avoid colliding with completable check
            }
        }

        // Send unlock notifications
        if (!newlyUnlocked.isEmpty()) {
            if (batch) {
                QuestNotifications.notifyQuestsUnlockedBatch(player, newlyUnlocked);
            } else {
                for (Quest quest : newlyUnlocked) {
                    QuestNotifications.notifyQuestUnlocked(player, quest);
                }
            }
        }
    }

    // Tracking methods for per-requirement updates from external systems
    public void trackItemProgress(UUID playerId, String itemId, int amount) {
        // Without a player, team quests use personal progress and no events are posted;
        // checkAndSyncProgress still saves the progress.
        trackItemProgress(playerId, itemId, amount, null);
    }

    /**
     * Updates ItemRequirements indexed under the normalised item id, each capped at its getCount.
     * Saving, syncing and the ready notification happen per requirement through
     * checkAndSyncProgress instead of once after the loop, and non-positive amounts are not
     * rejected up front.
     */
    public void trackItemProgress(UUID playerId, String itemId, int amount, ServerPlayer player) {
        if (org.braretec.questory.config.QuestoryConfig.getInstance().debugMode) {
            org.braretec.questory.Questory.LOGGER.debug("trackItemProgress: playerId={}, itemId={}, normalized={}, amount={}, quests={}", 
                playerId, itemId, normalizeId(itemId), amount, quests.size());
        }

        Set<String> updatedQuests = new HashSet<>();
        
        // Use normalized ID for lookup to match index
        String normalizedItemId = normalizeId(itemId);
        List<QuestRequirementRef> refs = itemReqIndex.get(normalizedItemId);
        
        if (refs == null) {
            if (org.braretec.questory.config.QuestoryConfig.getInstance().debugMode) {
                org.braretec.questory.Questory.LOGGER.debug("[Lookup] No requirements found for item: {} (normalized: {}). Index has {} items.", 
                    itemId, normalizedItemId, itemReqIndex.size());
            }
            return;
        }
        
        if (org.braretec.questory.config.QuestoryConfig.getInstance().debugMode) {
            org.braretec.questory.Questory.LOGGER.debug("[Lookup] Found {} requirement(s) for item: {} (normalized: {})", refs.size(), itemId, normalizedItemId);
        }

        for (QuestRequirementRef ref : refs) {
            Quest quest = ref.quest; Requirement req = ref.requirement;
            if (req instanceof ItemRequirement itemReq) {
                if (org.braretec.questory.config.QuestoryConfig.getInstance().debugMode) {
                    org.braretec.questory.Questory.LOGGER.debug("Checking quest: {}", quest.getId());
                }
                boolean isTeamQuest = false;
                try { org.braretec.questory.config.QuestoryConfig cfg = org.braretec.questory.config.QuestoryConfig.getInstance(); isTeamQuest = cfg.teamSystemEnabled && quest.getTeamSettings() != null && quest.getTeamSettings().isTeamEnabled(); } catch (Throwable ignored) {}
                QuestProgress progress = (isTeamQuest && player != null)
                    ? org.braretec.questory.team.TeamQuestHelper.getQuestProgress(playerId, quest)
                    : getProgress(playerId);
                if (progress == null) continue;
                if (progress.isQuestCompleted(quest.getId())) continue;
                int old = progress.getRequirementProgress(quest.getId(), req);
                boolean anyBefore = hasAnyProgress(progress, quest);
                long cap = Math.min(Integer.MAX_VALUE, Math.max(0L, itemReq.getCount()));
                // Math.max(1L, amount) makes a zero or negative amount count as one: getCount 10,
                // old 3, amount 0 gives proposed 4, while amount 20 stops at 10.
                long proposed = Math.min(cap, old + Math.max(1L, amount));
                int delta = (int)Math.max(0L, proposed - old);
                if (player != null && delta > 0) {
                    org.braretec.questory.api.events.QuestRequirementPreProgressEvent pre = new org.braretec.questory.api.events.QuestRequirementPreProgressEvent(player, quest, req, delta);
                    org.braretec.questory.api.events.QuestEventBus.post(pre);
                    if (pre.isCanceled()) continue;
                    delta = Math.max(0, pre.getDelta());
                    proposed = Math.min(cap, (long)old + delta);
                }
                progress.setRequirementProgress(quest.getId(), req, (int)proposed);
                int now = progress.getRequirementProgress(quest.getId(), req);
                updatedQuests.add(quest.getId());
                // Passes the team flag so team progress is saved through the player's team and a
                // ready quest is announced once.
                checkAndSyncProgress(player, progress, quest.getId(), isTeamQuest);
                if (player != null && now != old) { org.braretec.questory.api.events.QuestEventBus.post(new org.braretec.questory.api.events.QuestProgressEvent(player, quest, req, old, now)); if (!anyBefore && now > 0) { org.braretec.questory.api.events.QuestEventBus.post(new org.braretec.questory.api.events.QuestStartedEvent(player, quest)); } }
            }
        }
    }

    public void trackRequirementProgress(UUID playerId, String questId, Requirement requirement, int amount) {
        // Without a player the value is written and saved but no events, sync or auto-completion
        // happen.
        trackRequirementProgress(playerId, questId, requirement, amount, null);
    }

    /**
     * Adds amount to one given requirement of one quest. No cap is applied here, a negative amount
     * lowers the value without posting the pre-progress event, and with
     * autoCompleteWhenRequirementsMet set the quest is completed right away.
     */
    public void trackRequirementProgress(UUID playerId, String questId, Requirement requirement, int amount, ServerPlayer player) {
        Quest quest = getQuest(questId);
        if (quest == null) return;

        boolean isTeamQuest = false;
        try {
            org.braretec.questory.config.QuestoryConfig cfg = org.braretec.questory.config.QuestoryConfig.getInstance();
            isTeamQuest = cfg.teamSystemEnabled && quest.getTeamSettings() != null && quest.getTeamSettings().isTeamEnabled();
        } catch (Throwable ignored) {}

        QuestProgress progress = (isTeamQuest && player != null)
            ? org.braretec.questory.team.TeamQuestHelper.getQuestProgress(playerId, quest)
            : getProgress(playerId);
        if (progress == null) return;
        if (progress.isQuestCompleted(questId)) return;

        int old = progress.getRequirementProgress(questId, requirement);
        boolean anyBefore = hasAnyProgress(progress, quest);
        int now = old + amount;
        if (player != null && amount > 0) {
            org.braretec.questory.api.events.QuestRequirementPreProgressEvent pre = new org.braretec.questory.api.events.QuestRequirementPreProgressEvent(player, quest, requirement, amount);
            org.braretec.questory.api.events.QuestEventBus.post(pre);
            if (pre.isCanceled()) return;
            // The listener's delta is used as returned, without flooring: old 5 with a returned
            // delta of -2 stores 3.
            now = old + pre.getDelta();
        }
        progress.setRequirementProgress(questId, requirement, now);
        
        if (isTeamQuest && player != null) {
            try { java.util.UUID teamId = org.braretec.questory.team.TeamManager.getInstance().getPlayerTeamId(playerId); if (teamId != null) { org.braretec.questory.team.TeamManager.getInstance().saveTeamProgress(teamId); } } catch (Throwable ignored) {}
        } else { progressStorage.saveProgress(progress);} 
        
        if (player != null && now != old) {
            org.braretec.questory.api.events.QuestEventBus.post(new org.braretec.questory.api.events.QuestProgressEvent(player, quest, requirement, old, now));
            if (!anyBefore && now > 0) { org.braretec.questory.api.events.QuestEventBus.post(new org.braretec.questory.api.events.QuestStartedEvent(player, quest)); }
            QuestProgress toSync = isTeamQuest ? org.braretec.questory.team.TeamQuestHelper.getQuestProgress(player.m_20148_(), quest) : getProgress(player.m_20148_());
            if (toSync != null) { NetworkManager.sendToClient(player, new ProgressSyncPacket(toSync)); }
            // Readiness is judged on the progress just written; the ready notification is sent
            // once, and completeQuest performs its own checks and may still return false.
            if (quest.canComplete(progress)) {
                // Send the ready notification once
                try { notifyQuestReadyOnce(player, progress, quest); } catch (Throwable ignored) {}
                org.braretec.questory.config.QuestoryConfig cfg = org.braretec.questory.config.QuestoryConfig.getInstance();
                if (cfg.autoCompleteWhenRequirementsMet) {
                    completeQuest(player, questId);
                }
            }
        }
    }

    /**
     * The whole body is guarded. Any exception, including one from parsing an invalid item id into a
     * ResourceLocation, ends tracking silently. An invalid tag id only skips that tag.
     */
    public void trackItemTagProgress(UUID playerId, String itemId, int amount, ServerPlayer player) {
        // Check all quests for ItemTagRequirements that match this item
        try {
            // Resolves the item first; a null result ends the call, and the loop below tests this
            // item against every indexed tag.
            net.minecraft.world.item.Item item = net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7745_(new net.minecraft.resources.ResourceLocation(itemId));
            if (item == null) return;
            
            Set<String> updatedQuests = new HashSet<>();
            
            // Look through all tag-based requirements
            for (Map.Entry<String, List<QuestRequirementRef>> entry : itemTagReqIndex.entrySet()) {
                String tagId = entry.getKey();
                TagKey<net.minecraft.world.item.Item> tagKey;
                try {
                    tagKey = TagKey.m_203882_(net.minecraft.core.registries.Registries.f_256913_, new net.minecraft.resources.ResourceLocation(tagId));
                } catch (RuntimeException e) {
                    org.braretec.questory.Questory.LOGGER.debug("Skipping invalid item tag id '{}': {}", tagId, e.getMessage());
                    continue;
                }
                
                // Entries under a tag are processed only when this check against tagKey on the
                // item passes.
                if (!item.m_204114_().m_203656_(tagKey)) continue;
                
                for (QuestRequirementRef ref : entry.getValue()) {
                    Quest quest = ref.quest; Requirement req = ref.requirement;
                    // Only tag requirements with shouldConsume() true move forward here; other tag
                    // requirements are left alone.
                    if (req instanceof ItemTagRequirement tagReq && tagReq.shouldConsume()) {
                        // Update progress for this tag requirement
                        boolean isTeamQuest = false;
                        try { org.braretec.questory.config.QuestoryConfig cfg = org.braretec.questory.config.QuestoryConfig.getInstance(); isTeamQuest = cfg.teamSystemEnabled && quest.getTeamSettings() != null && quest.getTeamSettings().isTeamEnabled(); } catch (Throwable ignored) {}
                        QuestProgress progress = (isTeamQuest && player != null)
                            ? org.braretec.questory.team.TeamQuestHelper.getQuestProgress(playerId, quest)
                            : getProgress(playerId);
                        if (progress == null) continue;
                        if (progress.isQuestCompleted(quest.getId())) continue;
                        int old = progress.getRequirementProgress(quest.getId(), req);
                        boolean anyBefore = hasAnyProgress(progress, quest);
                        // No cap is computed in this path; the adjusted delta is handed to
                        // addRequirementProgress as is.
                        int delta = amount;
                        if (player != null && delta > 0) {
                            org.braretec.questory.api.events.QuestRequirementPreProgressEvent pre = new org.braretec.questory.api.events.QuestRequirementPreProgressEvent(player, quest, req, delta);
                            org.braretec.questory.api.events.QuestEventBus.post(pre);
                            if (pre.isCanceled()) continue;
                            delta = Math.max(0, pre.getDelta());
                        }
                        // QuestPreStartEvent is posted only for a quest with no progress yet and a
                        // positive delta; cancelling it skips this requirement, so a listener can
                        // keep a quest from starting.
                        if (player != null && !anyBefore && delta > 0) { org.braretec.questory.api.events.QuestPreStartEvent preStart = new org.braretec.questory.api.events.QuestPreStartEvent(player, quest); org.braretec.questory.api.events.QuestEventBus.post(preStart); if (preStart.isCanceled()) continue; }
                        // A zero delta, including one set by a listener, writes nothing and fires
                        // no events.
                        if (delta <= 0) continue;
                        progress.addRequirementProgress(quest.getId(), req, delta);
                        int now = progress.getRequirementProgress(quest.getId(), req);
                        updatedQuests.add(quest.getId());
                        if (isTeamQuest && player != null) {
                            try { java.util.UUID teamId = org.braretec.questory.team.TeamManager.getInstance().getPlayerTeamId(playerId); if (teamId != null) { org.braretec.questory.team.TeamManager.getInstance().saveTeamProgress(teamId); } } catch (Throwable ignored) {}
                        } else { progressStorage.saveProgress(progress);} 
                        if (player != null && now != old) { org.braretec.questory.api.events.QuestEventBus.post(new org.braretec.questory.api.events.QuestProgressEvent(player, quest, req, old, now)); if (!anyBefore && now > 0) { org.braretec.questory.api.events.QuestEventBus.post(new org.braretec.questory.api.events.QuestStartedEvent(player, quest)); } }
                    }
                }
            }
            
            // Each touched quest's progress goes out once after all tags were processed, then
            // readiness is checked against the personal progress.
            if (player != null && !updatedQuests.isEmpty()) {
                for (String qid : updatedQuests) {
                    Quest q = getQuest(qid);
                    if (q == null) continue;
                    boolean isTeamQuest = false;
                    try { org.braretec.questory.config.QuestoryConfig cfg = org.braretec.questory.config.QuestoryConfig.getInstance(); isTeamQuest = cfg.teamSystemEnabled && q.getTeamSettings() != null && q.getTeamSettings().isTeamEnabled(); } catch (Throwable ignored) {}
                    QuestProgress progressToSync = isTeamQuest ? org.braretec.questory.team.TeamQuestHelper.getQuestProgress(player.m_20148_(), q) : getProgress(player.m_20148_());
                    if (progressToSync != null) {
                        NetworkManager.sendToClient(player, new ProgressSyncPacket(progressToSync));
                    }
                }
                QuestProgress checkProgress = getProgress(player.m_20148_());
                checkAndNotifyCompletableQuests(player, checkProgress, updatedQuests);
            }
        } catch (Throwable t) {
            // Silent during tracking
        }
    }

    public void trackCustomProgress(UUID playerId, String taskId, int amount) {
        // Without a player, team quests use personal progress and nothing is synced.
        trackCustomProgress(playerId, taskId, amount, null);
    }

    /**
     * Scans every quest, with no index, for CustomRequirements whose task id equals taskId. Each
     * match moves toward getMaxProgress with at least one step, and no pre-progress or pre-start
     * events are posted in this path.
     */
    public void trackCustomProgress(UUID playerId, String taskId, int amount, ServerPlayer player) {
        Set<String> updatedQuests = new HashSet<>();
        for (Quest quest : quests.values()) {
            boolean isTeamQuest = false;
            try { org.braretec.questory.config.QuestoryConfig cfg = org.braretec.questory.config.QuestoryConfig.getInstance(); isTeamQuest = cfg.teamSystemEnabled && quest.getTeamSettings() != null && quest.getTeamSettings().isTeamEnabled(); } catch (Throwable ignored) {}
            QuestProgress progress = (isTeamQuest && player != null)
                ? org.braretec.questory.team.TeamQuestHelper.getQuestProgress(playerId, quest)
                : getProgress(playerId);
            if (progress == null) continue;
            if (progress.isQuestCompleted(quest.getId())) continue;

            for (Requirement req : quest.getRequirements()) {
                if (req instanceof CustomRequirement cr && cr.getTaskId().equals(taskId)) {
                    int old = progress.getRequirementProgress(quest.getId(), req);
                    boolean anyBefore = hasAnyProgress(progress, quest);
                    // cap is at least 1: getMaxProgress 5, old 4, amount 3 gives next 5; an amount
                    // of 0 or less still adds 1.
                    long cap = Math.max(1L, cr.getMaxProgress());
                    long next = Math.min(cap, (long)old + Math.max(1, amount));
                    progress.setRequirementProgress(quest.getId(), req, (int)next);
                    int now = progress.getRequirementProgress(quest.getId(), req);
                    updatedQuests.add(quest.getId());
                    
                    if (isTeamQuest && player != null) {
                        try { java.util.UUID teamId = org.braretec.questory.team.TeamManager.getInstance().getPlayerTeamId(playerId); if (teamId != null) { org.braretec.questory.team.TeamManager.getInstance().saveTeamProgress(teamId); } } catch (Throwable ignored) {}
                    } else { progressStorage.saveProgress(progress);} 
                    
                    if (player != null && now != old) { org.braretec.questory.api.events.QuestEventBus.post(new org.braretec.questory.api.events.QuestProgressEvent(player, quest, req, old, now)); if (!anyBefore && now > 0) { org.braretec.questory.api.events.QuestEventBus.post(new org.braretec.questory.api.events.QuestStartedEvent(player, quest)); } }
                }
            }
        }

        // Sync to client
    if (player != null && !updatedQuests.isEmpty()) {
            for (String questId : updatedQuests) {
                Quest quest = getQuest(questId);
                if (quest == null) continue;
                boolean isTeamQuest = false;
                try { org.braretec.questory.config.QuestoryConfig cfg = org.braretec.questory.config.QuestoryConfig.getInstance(); isTeamQuest = cfg.teamSystemEnabled && quest.getTeamSettings() != null && quest.getTeamSettings().isTeamEnabled(); } catch (Throwable ignored) {}
                QuestProgress progressToSync = isTeamQuest ? org.braretec.questory.team.TeamQuestHelper.getQuestProgress(player.m_20148_(), quest) : getProgress(player.m_20148_());
                if (progressToSync != null) {
                    NetworkManager.sendToClient(player, new ProgressSyncPacket(progressToSync));
                }
            }
            QuestProgress check = getProgress(player.m_20148_());
            // Readiness uses the personal progress for every updated quest id.
            checkAndNotifyCompletableQuests(player, check, updatedQuests);
        }
    }

    /**
     * Targeted custom progress update for a specific quest/task.
     */
    public void trackCustomProgress(UUID playerId, String questId, String taskId, int amount) {
        trackCustomProgress(playerId, questId, taskId, amount, null);
    }

    public void trackCustomProgress(UUID playerId, String questId, String taskId, int amount, ServerPlayer player) {
        // Unlike the broad overload, null ids and non-positive amounts are rejected, only the
        // named quest is examined, task ids compare null-safely, and the client is synced only
        // when some value actually changed.
        if (questId == null || taskId == null || amount <= 0) return;
        Quest quest = getQuest(questId);
        if (quest == null) return;
        boolean isTeamQuest = false;
        try { org.braretec.questory.config.QuestoryConfig cfg = org.braretec.questory.config.QuestoryConfig.getInstance(); isTeamQuest = cfg.teamSystemEnabled && quest.getTeamSettings() != null && quest.getTeamSettings().isTeamEnabled(); } catch (Throwable ignored) {}
        QuestProgress progress = (isTeamQuest && player != null)
            ? org.braretec.questory.team.TeamQuestHelper.getQuestProgress(playerId, quest)
            : getProgress(playerId);
        if (progress == null) return;
        if (progress.isQuestCompleted(questId)) return;

    boolean changed = false;
        for (Requirement req : quest.getRequirements()) {
            if (req instanceof CustomRequirement cr && java.util.Objects.equals(cr.getTaskId(), taskId)) {
                int old = progress.getRequirementProgress(quest.getId(), req);
                boolean anyBefore = hasAnyProgress(progress, quest);
                long cap = Math.max(1L, cr.getMaxProgress());
                long next = Math.min(cap, (long)old + Math.max(1, amount));
                progress.setRequirementProgress(quest.getId(), req, (int)next);
                int now = progress.getRequirementProgress(quest.getId(), req);
        // Accumulates over every matching requirement, so one real change anywhere in the quest
        // triggers the sync below.
        changed |= (now != old);
                
                if (isTeamQuest && player != null) {
                    try { java.util.UUID teamId = org.braretec.questory.team.TeamManager.getInstance().getPlayerTeamId(playerId); if (teamId != null) { org.braretec.questory.team.TeamManager.getInstance().saveTeamProgress(teamId); } } catch (Throwable ignored) {}
                } else { progressStorage.saveProgress(progress);} 
                
                if (player != null && now != old) { org.braretec.questory.api.events.QuestEventBus.post(new org.braretec.questory.api.events.QuestProgressEvent(player, quest, req, old, now)); if (!anyBefore && now > 0) { org.braretec.questory.api.events.QuestEventBus.post(new org.braretec.questory.api.events.QuestStartedEvent(player, quest)); } }
            }
        }
        if (player != null && changed) {
            QuestProgress toSync = isTeamQuest ? org.braretec.questory.team.TeamQuestHelper.getQuestProgress(player.m_20148_(), quest) : getProgress(player.m_20148_());
            if (toSync != null) { NetworkManager.sendToClient(player, new ProgressSyncPacket(toSync)); }
            // Run single-quest ready check
            Set<String> updated = java.util.Collections.singleton(questId);
            // Readiness is checked against the progress that was written, team or personal.
            checkAndNotifyCompletableQuests(player, progress, updated);
        }
    }

    // === CRAFTING SYSTEM SUPPORT ===

    public void trackCraftingProgress(UUID playerId, String itemId, int amount) {
        trackCraftingProgress(playerId, itemId, amount, null);
    }

    /**
     * Adds crafted amounts to CraftingRequirements indexed under the normalised item id, with
     * pre-progress and pre-start events and no cap computed here. Each change is saved and synced
     * per requirement through checkAndSyncProgress.
     */
    public void trackCraftingProgress(UUID playerId, String itemId, int amount, ServerPlayer player) {
        Set<String> updatedQuests = new HashSet<>();
        String normalized = normalizeId(itemId);
        org.braretec.questory.Questory.LOGGER.info("[Questory Debug] trackCraftingProgress: Player={}, Item={}, Normalized={}, Amount={}", player != null ? player.m_7755_().getString() : playerId, itemId, normalized, amount);
        
        // IMPROVED FAIL-SAFE: Check if index match is null, or if the list is empty.
        // If index is missing/empty, do a full scan for that specific item.
        List<QuestRequirementRef> refs = craftingReqIndex.get(normalized);
        
        // When the index has nothing for this item, every quest the player has not completed is
        // scanned. A matching CraftingRequirement there means the index does not reflect the
        // quests, so all indices are rebuilt and the lookup is retried; with no match refs keeps
        // its previous value.
        if (refs == null || refs.isEmpty()) {
            if (org.braretec.questory.config.QuestoryConfig.getInstance().debugMode) {
                 org.braretec.questory.Questory.LOGGER.debug("[Questory Debug] No index match for {}, scanning all quests...", normalized);
            }
            
            for (Quest q : quests.values()) {
                // Skip quests the player already completed
                 if (getProgress(playerId).isQuestCompleted(q.getId())) continue;

                for (Requirement r : q.getRequirements()) {
                    if (!(r instanceof CraftingRequirement cr)) continue;
                    
                    String crNorm = normalizeId(cr.getItem());
                    if (crNorm.equals(normalized)) {
                        // Found a quest that SHOULD be in the index but was missed!
                        // This indicates a corrupt index or index/storage desync.
                        org.braretec.questory.Questory.LOGGER.warn("[Questory Critical] Index DESYNC! Found matching crafting requirement in quest {} but index was empty for key {}. Rebuilding indices...", q.getId(), normalized);
                        rebuildRequirementIndices();
                        // Re-fetch refs after rebuild
                        refs = craftingReqIndex.get(normalized);
                        break;
                    }
                }
                // Stops scanning once the retried lookup returns entries.
                if (refs != null && !refs.isEmpty()) break;
            }
        }
        
        // An empty but non-null list passes this check; the loop below then finds nothing to do.
        if (refs == null) {
             if (org.braretec.questory.config.QuestoryConfig.getInstance().debugMode) {
                 org.braretec.questory.Questory.LOGGER.debug("[Questory Debug] Still no match found for {}", normalized);
             }
             return;
        }

        for (QuestRequirementRef ref : refs) {
            Quest quest = ref.quest; Requirement req = ref.requirement;
            if (req instanceof CraftingRequirement craftReq) {
                // Determine if team quest - simplified check
                boolean isTeamQuest = false;
                try {
                    org.braretec.questory.config.QuestoryConfig cfg = org.braretec.questory.config.QuestoryConfig.getInstance();
                    isTeamQuest = cfg.teamSystemEnabled && quest.getTeamSettings() != null && quest.getTeamSettings().isTeamEnabled();
                } catch (Throwable ignored) {}

                QuestProgress progress = (isTeamQuest && player != null)
                    ? org.braretec.questory.team.TeamQuestHelper.getQuestProgress(playerId, quest)
                    : getProgress(playerId);
                if (progress == null) continue;
                if (progress.isQuestCompleted(quest.getId())) continue;
                
                int old = progress.getRequirementProgress(quest.getId(), req);
                boolean anyBefore = hasAnyProgress(progress, quest);
                int delta = amount;
                if (player != null && delta > 0) {
                    org.braretec.questory.api.events.QuestRequirementPreProgressEvent pre = new org.braretec.questory.api.events.QuestRequirementPreProgressEvent(player, quest, req, delta);
                    org.braretec.questory.api.events.QuestEventBus.post(pre);
                    if (pre.isCanceled()) continue;
                    delta = Math.max(0, pre.getDelta());
                }
                // Runs after the pre-progress listeners have had their say, so a start is only
                // offered for a delta that is still positive.
                if (player != null && !anyBefore && delta > 0) { 
                    org.braretec.questory.api.events.QuestPreStartEvent preStart = new org.braretec.questory.api.events.QuestPreStartEvent(player, quest); 
                    org.braretec.questory.api.events.QuestEventBus.post(preStart); 
                    if (preStart.isCanceled()) continue; 
                }
                if (delta <= 0) continue;
                
                progress.addRequirementProgress(quest.getId(), req, delta);
                int now = progress.getRequirementProgress(quest.getId(), req);
                updatedQuests.add(quest.getId());
                
                if (org.braretec.questory.config.QuestoryConfig.getInstance().debugMode) {
                    org.braretec.questory.Questory.LOGGER.debug("[Questory Debug] Updated crafting progress: Quest={}, Old={}, Now={}", quest.getId(), old, now);
                }
                
                // Save target follows isTeamQuest, while the progress synced to the client is the
                // object updated here.
                checkAndSyncProgress(player, progress, quest.getId(), isTeamQuest);
                if (player != null && now != old) { org.braretec.questory.api.events.QuestEventBus.post(new org.braretec.questory.api.events.QuestProgressEvent(player, quest, req, old, now)); if (!anyBefore && now > 0) { org.braretec.questory.api.events.QuestEventBus.post(new org.braretec.questory.api.events.QuestStartedEvent(player, quest)); } }
            }
        }
    }

    /**
     * Normalizes item/entity IDs to ensure consistent matching.
     * - Trims whitespace and converts to lowercase
     * - Adds "minecraft:" namespace prefix if missing
     *   Examples:
     *   "stone" -> "minecraft:stone"
     *   "minecraft:stone" -> "minecraft:stone"
     *   "MINECRAFT:Stone" -> "minecraft:stone"
     *   "minecraft/dirt" -> "minecraft:dirt"
     *   "create:funnel" -> "create:funnel"
     */
    private static String normalizeId(String id) {
        // Beyond the examples above, a colon-less id starting with "minecraft" loses that prefix
        // and one following "_" or "/", so "minecraft_dirt" and "minecraftdirt" both become
        // "minecraft:dirt". Ids already containing a colon are only trimmed and lower-cased.
        if (id == null) return "";
        String s = id.trim().toLowerCase(java.util.Locale.ROOT);
        if (s.isEmpty()) return s;
        if (!s.contains(":")) {
            // Some inputs may look like "minecraft/dirt" or similar; normalize to namespace-colon-path
            if (s.startsWith("minecraft")) {
                String path = s.substring("minecraft".length());
                if (path.startsWith("_") || path.startsWith("/")) path = path.substring(1);
                s = "minecraft:" + path;
            } else {
                s = "minecraft:" + s;
            }
        }
        return s;
    }

    // === ENTITY KILL TRACKING ===

    public void trackEntityKillProgress(UUID playerId, String entityId, int amount) {
        // Without a player, progress is still added and saved but no events or sync happen.
        trackEntityKillProgress(playerId, entityId, amount, null);
    }

    /**
     * Uses the personal progress only, even for team quests, and compares entity ids by exact
     * string equality without normalisation. Each match adds amount with no cap or pre-events and
     * is saved and synced on its own, so a kill matching three requirements sends three syncs.
     */
    public void trackEntityKillProgress(UUID playerId, String entityId, int amount, ServerPlayer player) {
        QuestProgress progress = getProgress(playerId);
        Set<String> updatedQuests = new HashSet<>();
        for (Quest quest : quests.values()) {
            if (progress.isQuestCompleted(quest.getId())) continue;
            for (Requirement req : quest.getRequirements()) {
                if (req instanceof EntityKillRequirement killReq && killReq.getEntity().equals(entityId)) {
                    int old = progress.getRequirementProgress(quest.getId(), req);
                    boolean anyBefore = hasAnyProgress(progress, quest);
                    progress.addRequirementProgress(quest.getId(), req, amount);
                    int now = progress.getRequirementProgress(quest.getId(), req);
                    updatedQuests.add(quest.getId());
                    checkAndSyncProgress(player, progress, quest.getId(), false);
                    if (player != null && now != old) { org.braretec.questory.api.events.QuestEventBus.post(new org.braretec.questory.api.events.QuestProgressEvent(player, quest, req, old, now)); if (!anyBefore && now > 0) { org.braretec.questory.api.events.QuestEventBus.post(new org.braretec.questory.api.events.QuestStartedEvent(player, quest)); } }
                }
            }
        }
    }

    // === ADVANCEMENT SYSTEM SUPPORT ===

    public void trackAdvancementProgress(UUID playerId, String advancementId) {
        // Without a player the requirement is marked and saved, but no events, sync or ready check
        // happen.
        trackAdvancementProgress(playerId, advancementId, null);
    }

    /**
     * Marks every matching AdvancementRequirement on personal progress. The progress is saved even
     * when nothing matched, synced once if something did, and the ready check runs over the
     * matched quests.
     */
    public void trackAdvancementProgress(UUID playerId, String advancementId, ServerPlayer player) {
        QuestProgress progress = getProgress(playerId);
        Set<String> updatedQuests = new HashSet<>();
        for (Quest quest : quests.values()) {
            if (progress.isQuestCompleted(quest.getId())) continue;
            for (Requirement req : quest.getRequirements()) {
                if (req instanceof AdvancementRequirement advReq && advReq.getAdvancement().equals(advancementId)) {
                    int old = progress.getRequirementProgress(quest.getId(), req);
                    boolean anyBefore = hasAnyProgress(progress, quest);
                    // Setting instead of adding makes a repeated grant harmless: old 1 stays 1, so
                    // no events fire the second time.
                    progress.setRequirementProgress(quest.getId(), req, 1); // Advancements are binary
                    int now = progress.getRequirementProgress(quest.getId(), req);
                    updatedQuests.add(quest.getId());
                    if (player != null && now != old) { org.braretec.questory.api.events.QuestEventBus.post(new org.braretec.questory.api.events.QuestProgressEvent(player, quest, req, old, now)); if (!anyBefore && now > 0) { org.braretec.questory.api.events.QuestEventBus.post(new org.braretec.questory.api.events.QuestStartedEvent(player, quest)); } }
                }
            }
        }
        progressStorage.saveProgress(progress);
        if (player != null && !updatedQuests.isEmpty()) {
            NetworkManager.sendToClient(player, new ProgressSyncPacket(progress));
        }
        if (player != null) {
            checkAndNotifyCompletableQuests(player, progress, updatedQuests);
        }
    }

    // === COMMAND REQUIREMENT SUPPORT ===

    public void trackCommandProgress(UUID playerId, String commandId) {
        // Marks matching CommandRequirements as done on personal progress. There is no player
        // here, so no events, client sync or notifications are produced; the client sees the
        // change only with a later sync.
        QuestProgress progress = getProgress(playerId);
        for (Quest quest : quests.values()) {
            if (progress.isQuestCompleted(quest.getId())) continue;
            for (Requirement req : quest.getRequirements()) {
                if (req instanceof CommandRequirement cmdReq && cmdReq.getRequirementId().equals(commandId)) {
                    progress.setRequirementProgress(quest.getId(), req, 1); // Commands are binary
                }
            }
        }
        progressStorage.saveProgress(progress);
    }

    public void trackStatisticProgress(UUID playerId, String statistic, int value) {
        trackStatisticProgress(playerId, statistic, value, null);
    }

    /**
     * Stores the statistic's absolute value, not an increment, in every StatisticRequirement whose
     * normalised id matches. With a player and a rising value, listeners see the rise as delta and
     * can reduce or cancel it; a value at or below the stored one is written as is, so progress
     * can go down.
     */
    public void trackStatisticProgress(UUID playerId, String statistic, int value, ServerPlayer player) {
        QuestProgress progress = getProgress(playerId);
        Set<String> updatedQuests = new HashSet<>();
        
        String statNorm = normalizeStatId(statistic);
        org.braretec.questory.Questory.LOGGER.info("[Questory Debug] trackStatisticProgress: Player={}, Stat={}, Normalized={}, Value={}", player != null ? player.m_7755_().getString() : playerId, statistic, statNorm, value);

        for (Quest quest : quests.values()) {
            if (progress.isQuestCompleted(quest.getId())) continue;
            for (Requirement req : quest.getRequirements()) {
                if (req instanceof StatisticRequirement statReq) {
                    String reqStatNorm = normalizeStatId(statReq.getStatistic());
                    if (reqStatNorm.equals(statNorm)) {
                        int old = progress.getRequirementProgress(quest.getId(), req);
                        boolean anyBefore = hasAnyProgress(progress, quest);
                        int newVal = value;
                        if (player != null && value > old) {
                            int delta = value - old;
                            org.braretec.questory.api.events.QuestRequirementPreProgressEvent pre = new org.braretec.questory.api.events.QuestRequirementPreProgressEvent(player, quest, req, delta);
                            org.braretec.questory.api.events.QuestEventBus.post(pre);
                            if (pre.isCanceled()) continue;
                            delta = Math.max(0, pre.getDelta());
                            // Example: old 40 and value 55 give delta 15; a listener returning 10
                            // stores 50.
                            newVal = old + delta;
                            // A cancelled QuestPreStartEvent skips the write, so the quest keeps
                            // having no progress.
                            if (!anyBefore && delta > 0) { org.braretec.questory.api.events.QuestPreStartEvent preStart = new org.braretec.questory.api.events.QuestPreStartEvent(player, quest); org.braretec.questory.api.events.QuestEventBus.post(preStart); if (preStart.isCanceled()) continue; }
                        }
                        progress.setRequirementProgress(quest.getId(), req, newVal);
                        int now = progress.getRequirementProgress(quest.getId(), req);
                        updatedQuests.add(quest.getId());
                        // Saved and synced per matching requirement, always on the personal
                        // progress.
                        checkAndSyncProgress(player, progress, quest.getId(), false);
                        
                        if (player != null && org.braretec.questory.config.QuestoryConfig.getInstance().debugMode) {
                            org.braretec.questory.Questory.LOGGER.debug("[Questory Debug] Updated statistic progress: stat={}, quest={}, old={}, now={}", statNorm, quest.getId(), old, now);
                        }
                        
                        if (player != null && now != old) { org.braretec.questory.api.events.QuestEventBus.post(new org.braretec.questory.api.events.QuestProgressEvent(player, quest, req, old, now)); if (!anyBefore && now > 0) { org.braretec.questory.api.events.QuestEventBus.post(new org.braretec.questory.api.events.QuestStartedEvent(player, quest)); } }
                    } else if (org.braretec.questory.config.QuestoryConfig.getInstance().debugMode) {
                        org.braretec.questory.Questory.LOGGER.debug("[Questory Debug] Stat mismatch: Req={}, Event={}", reqStatNorm, statNorm);
                    }
                }
            }
        }
    }
    
    private void checkAndSyncProgress(ServerPlayer player, QuestProgress progress, String questId, boolean isTeamQuest) {
        // Shared tail of per-requirement tracking: team progress is saved through the player's
        // team, otherwise the given progress goes to storage, including when the player is null.
        if (isTeamQuest && player != null) {
            try { java.util.UUID teamId = org.braretec.questory.team.TeamManager.getInstance().getPlayerTeamId(player.m_20148_()); if (teamId != null) { org.braretec.questory.team.TeamManager.getInstance().saveTeamProgress(teamId); } } catch (Throwable ignored) {}
        } else { progressStorage.saveProgress(progress); }
        
        if (player != null) {
            // Sends exactly the progress object passed in, team or personal.
            NetworkManager.sendToClient(player, new ProgressSyncPacket(progress));
        }
        
        if (player != null) {
            Quest quest = getQuest(questId);
            // The ready notification goes out at most once per quest until completeQuest clears
            // it.
            if (quest != null && !progress.isQuestCompleted(questId) && quest.canComplete(progress)) {
                try { notifyQuestReadyOnce(player, progress, quest); } catch (Throwable ignored) {}
            }
        }
    }

    // Check if any quests can be completed and send toasts/messages
    private void checkAndNotifyCompletableQuests(ServerPlayer player, QuestProgress progress, Set<String> updatedQuests) {
        // Non-batch mode: each newly ready quest gets its own notification.
        checkAndNotifyCompletableQuests(player, progress, updatedQuests, false);
    }

    private void checkAndNotifyCompletableQuests(ServerPlayer player, QuestProgress progress, Set<String> updatedQuests, boolean batch) {
        // Only quests named in updatedQuests are checked, each against the single progress passed
        // in. A quest is announced once: its id joins the notified set and stays there until
        // completeQuest clears it or the whole set is dropped on disconnect or reinitialisation.
        java.util.Set<String> notified = notifiedCompletableQuests.computeIfAbsent(player.m_20148_(), k -> new java.util.HashSet<>());
        
        List<Quest> readyQuests = new ArrayList<>();

        for (String questId : updatedQuests) {
            Quest quest = getQuest(questId);
            if (quest == null) continue;
            
            // Check if quest can be completed
            if (quest.canComplete(progress) && !notified.contains(questId)) {
                readyQuests.add(quest);
                notified.add(questId);
            }
        }
        
        if (!readyQuests.isEmpty()) {
            if (batch) {
                 // For batch updates (login), we skip the toast spam
                 // But we can play a sound if configured
                 org.braretec.questory.config.QuestoryConfig cfg = org.braretec.questory.config.QuestoryConfig.getInstance();
                 // In batch mode, used at login, all newly ready quests produce one sound instead
                 // of a toast each, and only when the config allows both the ready notification
                 // and sounds; they are marked as notified either way.
                 if (cfg.shouldNotify("ready") && cfg.shouldPlaySound()) {
                     player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), net.minecraft.sounds.SoundEvents.f_12496_, net.minecraft.sounds.SoundSource.PLAYERS, 0.5f, 1.0f);
                 }
            } else {
                for (Quest quest : readyQuests) {
                     QuestNotifications.notifyQuestReady(player, quest);
                }
            }
        }
    }

    /**
     * Public entry to the same dedup set used by the batch check, so a quest announced here is not
     * announced again by checkAndNotifyCompletableQuests. Null arguments end the call.
     */
    public void notifyQuestReadyOnce(ServerPlayer player, QuestProgress progress, Quest quest) {
        if (player == null || quest == null || progress == null) return;
        java.util.Set<String> notified = notifiedCompletableQuests.computeIfAbsent(player.m_20148_(), k -> new java.util.HashSet<>());
        if (quest.canComplete(progress) && !notified.contains(quest.getId())) {
            org.braretec.questory.events.QuestNotifications.notifyQuestReady(player, quest);
            notified.add(quest.getId());
        }
    }

    /**
     * Removes only the bare id; the unlocked_ key stays, so the unlock notification is not
     * repeated.
     */
    private void clearQuestNotification(UUID playerId, String questId) {
        java.util.Set<String> notified = notifiedCompletableQuests.get(playerId);
        if (notified != null) {
            notified.remove(questId);
        }
    }

    // Called when a player disconnects: free memory by unloading their cached progress and notification state
    public void onPlayerDisconnect(UUID playerId) {
        // Dropping both per-player sets makes the next join run the batched login checks again,
        // and quests announced before count as new then.
        progressStorage.unloadPlayer(playerId);
        notifiedCompletableQuests.remove(playerId);
        initialSyncCompleted.remove(playerId);
        // Note: We keep globally cached quest definitions, chapters, group tree, and indices
    }

    // Network sync methods
    public void onPlayerJoin(ServerPlayer player) {
        // Send all quests to the player
        NetworkManager.sendToClient(player, new QuestSyncPacket(new ArrayList<>(quests.values())));

        // Send player's progress
        QuestProgress progress = getProgress(player.m_20148_());
        // Join sequence: every quest definition including hidden ones, the personal progress,
        // chapters if any, daily and config metadata, the group tree, then pending team rewards
        // and team data. The optional blocks sit in separate try blocks, so a failure in one does
        // not stop the later ones.
        NetworkManager.sendToClient(player, new ProgressSyncPacket(progress));

        // Send chapter metadata to player
        if (chaptersByGroup != null && !chaptersByGroup.isEmpty()) {
            NetworkManager.sendToClient(player, new org.braretec.questory.network.ChapterDataSyncPacket(new ArrayList<>(chaptersByGroup.values())));
        }

        // Send daily metadata to player
        try {
            org.braretec.questory.config.QuestoryConfig cfg = org.braretec.questory.config.QuestoryConfig.getInstance();
            if (cfg.dailyEnable) {
                DailyQuestManager dm = DailyQuestManager.getInstance();
                NetworkManager.sendToClient(player, new org.braretec.questory.network.DailyDataSyncPacket(
                        dm.getCurrentDailyId(),
                        dm.getCurrentTitle(),
                        dm.getCurrentValidFrom(),
                        dm.getCurrentValidUntil(),
                        dm.getCurrentRolloverTz()
                ));
            }
            // Always send ConfigSyncPacket, regardless of daily quests being enabled
            boolean permitted = !cfg.advancedEditorRequiresOp || player.m_20310_(cfg.adminPermissionLevel);
            // permitted is true when the advanced editor is not limited to operators; otherwise it
            // comes from the m_20310_ check with adminPermissionLevel.
            NetworkManager.sendToClient(player, new org.braretec.questory.network.ConfigSyncPacket(cfg.enableAdvancedEditor, cfg.advancedEditorRequiresOp, permitted));
        } catch (Throwable t) {
            org.braretec.questory.Questory.LOGGER.error("Failed to sync daily meta: {}", t.getMessage());
        }

        // Send optional group tree to player
        try {
            if (this.groupTree != null) {
                NetworkManager.sendToClient(player, new org.braretec.questory.network.GroupTreeSyncPacket(this.groupTree));
            }
        } catch (Throwable t) {
            org.braretec.questory.Questory.LOGGER.error("Failed to sync group tree: {}", t.getMessage());
        }

        // Grant any pending team rewards
        try {
            org.braretec.questory.config.QuestoryConfig cfg = org.braretec.questory.config.QuestoryConfig.getInstance();
            if (cfg.teamSystemEnabled) {
                // Grant pending rewards
                org.braretec.questory.team.PendingRewardManager pendingMgr = 
                    org.braretec.questory.team.PendingRewardManager.getInstance();
                if (pendingMgr.hasPendingRewards(player.m_20148_())) {
                    // The chat message is sent only when grantPendingRewards reports at least one
                    // reward.
                    int count = pendingMgr.grantPendingRewards(player);
                    if (count > 0) {
                        player.m_213846_(net.minecraft.network.chat.Component.m_237113_(
                            "§6[Questory] §eYou received §f" + count + " §epending team rewards!"));
                    }
                }
                
                // Send team data to player
                syncTeamDataToPlayer(player);
            }
        } catch (Throwable t) {
            org.braretec.questory.Questory.LOGGER.error("Failed to grant pending rewards: {}", t.getMessage());
        }

        // On the first sync, use batch notifications so login does not spam toasts
        if (!initialSyncCompleted.contains(player.m_20148_())) {
            // Runs once per session: batch mode turns the login checks into one combined unlock
            // notification and a single sound for ready quests, and every quest id is checked for
            // readiness because nothing has been tracked yet.
            checkForNewlyUnlockedQuests(player, progress, true);
            
            // A live key view passed straight in; it is only iterated.
            Set<String> allQuestIds = quests.keySet();
            checkAndNotifyCompletableQuests(player, progress, allQuestIds, true);
            
            initialSyncCompleted.add(player.m_20148_());
        }

        org.braretec.questory.Questory.LOGGER.info("Synced quest data to player: {}", player.m_7755_().getString());
    }

    /**
     * Sync team data to a player on join.
     */
    public void syncTeamDataToPlayer(ServerPlayer player) {
        try {
            org.braretec.questory.team.TeamManager teamMgr = org.braretec.questory.team.TeamManager.getInstance();
            org.braretec.questory.team.PendingRewardManager pendingMgr = 
                org.braretec.questory.team.PendingRewardManager.getInstance();
            
            java.util.UUID teamId = teamMgr.getPlayerTeamId(player.m_20148_());
            // team stays null for a player without a team, and the packet is still sent with that
            // null.
            org.braretec.questory.team.QuestTeam team = teamId != null ? teamMgr.getTeam(teamId) : null;
            
            java.util.Set<java.util.UUID> inviteIds = teamMgr.getPendingInvites(player.m_20148_());
            java.util.List<org.braretec.questory.team.TeamInviteInfo> inviteInfos = new java.util.ArrayList<>();
            // Invites whose team no longer resolves are dropped from the list.
            for (java.util.UUID inviteTeamId : inviteIds) {
                org.braretec.questory.team.QuestTeam inviteTeam = teamMgr.getTeam(inviteTeamId);
                if (inviteTeam != null) {
                    String ownerName = getPlayerName(player.m_20194_(), inviteTeam.getOwner());
                    org.braretec.questory.team.TeamInviteInfo info = new org.braretec.questory.team.TeamInviteInfo(
                        inviteTeamId, inviteTeam.getTeamName(), ownerName, inviteTeam.getMemberCount()
                    );
                    inviteInfos.add(info);
                }
            }
            
            // The count alone is sent; rewards are granted separately in onPlayerJoin.
            int rewardCount = pendingMgr.getPendingRewardCount(player.m_20148_());
            
            org.braretec.questory.network.TeamSyncPacket syncPacket = new org.braretec.questory.network.TeamSyncPacket(
                team, player.m_20148_(), inviteInfos, rewardCount
            );
            NetworkManager.sendToClient(player, syncPacket);
            
            System.out.println("[Questory] Synced team data to player: " + player.m_7755_().getString() + 
                " (Team: " + (team != null ? team.getTeamName() : "none") + ")");
        } catch (Throwable t) {
            System.err.println("[Questory] Failed to sync team data: " + t.getMessage());
        }
    }
    
    /**
     * Get player name from UUID.
     */
    private String getPlayerName(net.minecraft.server.MinecraftServer server, java.util.UUID playerId) {
        // Uses the online player's name when found; otherwise the first eight characters of the
        // UUID string, which is the first hex group of its canonical form.
        net.minecraft.server.level.ServerPlayer player = server.m_6846_().m_11259_(playerId);
        if (player != null) {
            return player.m_7755_().getString();
        }
        return playerId.toString().substring(0, 8);
    }

    public void trackCurrencyProgress(UUID playerId, String currencyId, long value) {
        trackCurrencyProgress(playerId, currencyId, value, null);
    }

    /**
     * Writes the absolute currency value into every CurrencyRequirement with the same currency id,
     * on personal progress, with no events that could change it. The long is clamped to
     * 0..Integer.MAX_VALUE: -5 stores 0 and 3,000,000,000 stores 2,147,483,647.
     */
    public void trackCurrencyProgress(UUID playerId, String currencyId, long value, ServerPlayer player) {
        QuestProgress progress = getProgress(playerId);
        Set<String> updatedQuests = new HashSet<>();
        
        for (Quest quest : quests.values()) {
            if (progress.isQuestCompleted(quest.getId())) continue;
            for (Requirement req : quest.getRequirements()) {
                if (req instanceof CurrencyRequirement curReq && curReq.getCurrencyId().equals(currencyId)) {
                    int old = progress.getRequirementProgress(quest.getId(), req);
                    boolean anyBefore = hasAnyProgress(progress, quest);
                    int clamped = (int)Math.min(Integer.MAX_VALUE, Math.max(0L, value));
                    progress.setRequirementProgress(quest.getId(), req, clamped);
                    int now = progress.getRequirementProgress(quest.getId(), req);
                    updatedQuests.add(quest.getId());
                    if (player != null && now != old) { org.braretec.questory.api.events.QuestEventBus.post(new org.braretec.questory.api.events.QuestProgressEvent(player, quest, req, old, now)); if (!anyBefore && now > 0) { org.braretec.questory.api.events.QuestEventBus.post(new org.braretec.questory.api.events.QuestStartedEvent(player, quest)); } }
                }
            }
        }
        // Saved even when no requirement matched; sync and the ready check follow only when
        // something did.
        progressStorage.saveProgress(progress);
        
        if (player != null && !updatedQuests.isEmpty()) {
            NetworkManager.sendToClient(player, new ProgressSyncPacket(progress));
            checkAndNotifyCompletableQuests(player, progress, updatedQuests);
        }
    }
}
