/*
 * Tracks one player's or team's quest state in concurrent maps and sets, and round-trips it
 * through JSON under matching key names. Requirement progress is a two-level map from quest id to
 * progress key to count. setRequirementProgress prunes empty inner maps, so a stored inner map
 * always holds at least one entry. resetQuest clears completion, time, progress and claims for one
 * quest together, while dailies are kept separately and nothing here removes them. fromJson
 * accepts any missing key.
 */
package org.braretec.questory.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Progress of one player (or one team record): completed quests with their completion time,
 * per-requirement progress (keyed by quest id and Requirement.getProgressKey()), claimed reward
 * ids and completed daily ids.
 */
public class QuestProgress {
    private final UUID playerId;
    private final Set<String> completedQuests = ConcurrentHashMap.newKeySet();
    private final Map<String, Long> completionTimes = new ConcurrentHashMap<>();
    /**
     * Quest id to (progress key to count); fromJson also builds concurrent inner maps.
     */
    private final Map<String, Map<String, Integer>> requirementProgress = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> claimedRewards = new ConcurrentHashMap<>();
    private final Set<String> completedDailies = ConcurrentHashMap.newKeySet();
    /**
     * Not cleared by resetQuest; only markDailyCompleted and fromJson set it.
     */
    private String lastCompletedDailyId;

    public QuestProgress(UUID playerId) {
        this.playerId = playerId;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    // === Requirements ===

    public int getRequirementProgress(String questId, Requirement requirement) {
        Map<String, Integer> map = requirementProgress.get(questId);
        if (map == null) return 0;
        // A missing quest and a missing key both read as 0, the same value setRequirementProgress
        // treats as a delete.
        return map.getOrDefault(requirement.getProgressKey(), 0);
    }

    /**
     * Stores the value as given; 0 removes the entry.
     */
    public void setRequirementProgress(String questId, Requirement requirement, int value) {
        String key = requirement.getProgressKey();
        // Zero deletes instead of storing, so saved JSON omits untouched requirements; negative
        // values are stored like positive ones.
        if (value == 0) {
            Map<String, Integer> map = requirementProgress.get(questId);
            if (map != null) {
                map.remove(key);
                // Dropping the empty inner map keeps toJson from writing an empty object for the
                // quest.
                if (map.isEmpty()) requirementProgress.remove(questId);
            }
            return;
        }
        requirementProgress.computeIfAbsent(questId, k -> new ConcurrentHashMap<>()).put(key, value);
    }

    public void addRequirementProgress(String questId, Requirement requirement, int amount) {
        // Goes through setRequirementProgress, so a sum of 0 deletes the entry: progress 3 plus
        // amount -3 removes the key.
        setRequirementProgress(questId, requirement, getRequirementProgress(questId, requirement) + amount);
    }

    /**
     * Started means completed or any requirement of the quest has progress above zero.
     */
    public boolean isQuestStarted(String questId) {
        // A completed quest counts as started even when its requirement progress has been cleared.
        if (completedQuests.contains(questId)) return true;
        Map<String, Integer> map = requirementProgress.get(questId);
        if (map == null) return false;
        for (int v : map.values()) {
            // Only positive values count; a stored negative value alone leaves the quest
            // unstarted.
            if (v > 0) return true;
        }
        return false;
    }

    // === Completion ===

    public boolean isQuestCompleted(String questId) {
        return completedQuests.contains(questId);
    }

    /**
     * Marks the quest completed and records the time (epoch ms) of this completion.
     */
    public void completeQuest(String questId) {
        completedQuests.add(questId);
        // Completing again overwrites the time with the latest call, while the set keeps a single
        // entry.
        completionTimes.put(questId, System.currentTimeMillis());
    }

    /**
     * Epoch ms at which the quest was completed, 0 if it is not.
     */
    public long getCompletionTime(String questId) {
        return completionTimes.getOrDefault(questId, 0L);
    }

    public Set<String> getCompletedQuests() {
        // Read-only view over the live set, so later completions show through it.
        return Collections.unmodifiableSet(completedQuests);
    }

    /**
     * Forgets everything stored for the quest: completion, requirement progress, claimed rewards.
     */
    public void resetQuest(String questId) {
        completedQuests.remove(questId);
        completionTimes.remove(questId);
        requirementProgress.remove(questId);
        claimedRewards.remove(questId);
    }

    // === Rewards ===

    public boolean isRewardClaimed(String questId, String rewardId) {
        Set<String> set = claimedRewards.get(questId);
        return set != null && set.contains(rewardId);
    }

    public void claimReward(String questId, String rewardId) {
        // Claiming an already-claimed reward changes nothing because the inner container is a set.
        claimedRewards.computeIfAbsent(questId, k -> ConcurrentHashMap.newKeySet()).add(rewardId);
    }

    // === Dailies ===

    public boolean hasCompletedDaily(String dailyId) {
        // Null is checked first because a ConcurrentHashMap key set throws on null lookups.
        return dailyId != null && completedDailies.contains(dailyId);
    }

    public void markDailyCompleted(String dailyId) {
        if (dailyId == null) return;
        completedDailies.add(dailyId);
        // The last id is updated even when the id was already in the set, so the most recent call
        // wins.
        lastCompletedDailyId = dailyId;
    }

    public String getLastCompletedDailyId() {
        return lastCompletedDailyId;
    }

    // === JSON ===

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        // A null id is left out, which fromJson reads back as null.
        if (playerId != null) json.addProperty("player_id", playerId.toString());
        json.add("completed_quests", toArray(completedQuests));
        JsonObject times = new JsonObject();
        // Each entry becomes a property keyed by quest id with an epoch-ms number.
        completionTimes.forEach(times::addProperty);
        json.add("completion_times", times);
        JsonObject reqs = new JsonObject();
        requirementProgress.forEach((questId, map) -> {
            JsonObject q = new JsonObject();
            map.forEach(q::addProperty);
            reqs.add(questId, q);
        });
        json.add("requirement_progress", reqs);
        JsonObject claimed = new JsonObject();
        claimedRewards.forEach((questId, set) -> claimed.add(questId, toArray(set)));
        json.add("claimed_rewards", claimed);
        json.add("completed_dailies", toArray(completedDailies));
        if (lastCompletedDailyId != null) json.addProperty("last_completed_daily", lastCompletedDailyId);
        return json;
    }

    /**
     * Every key is optional; a missing or invalid "player_id" leaves the id null.
     */
    public static QuestProgress fromJson(JsonObject json) {
        UUID id = null;
        if (json.has("player_id")) {
            try {
                // A malformed UUID string is swallowed and the id stays null, so loading
                // continues.
                id = UUID.fromString(json.get("player_id").getAsString());
            } catch (IllegalArgumentException ignored) {
            }
        }
        QuestProgress p = new QuestProgress(id);
        if (json.has("completed_quests")) {
            for (JsonElement e : json.getAsJsonArray("completed_quests")) p.completedQuests.add(e.getAsString());
        }
        if (json.has("completion_times")) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("completion_times").entrySet()) {
                p.completionTimes.put(e.getKey(), e.getValue().getAsLong());
            }
        }
        if (json.has("requirement_progress")) {
            for (Map.Entry<String, JsonElement> q : json.getAsJsonObject("requirement_progress").entrySet()) {
                Map<String, Integer> map = new ConcurrentHashMap<>();
                for (Map.Entry<String, JsonElement> r : q.getValue().getAsJsonObject().entrySet()) {
                    map.put(r.getKey(), r.getValue().getAsInt());
                }
                // Empty per-quest objects are skipped, keeping the no-empty-inner-map rule that
                // setRequirementProgress maintains.
                if (!map.isEmpty()) p.requirementProgress.put(q.getKey(), map);
            }
        }
        if (json.has("claimed_rewards")) {
            for (Map.Entry<String, JsonElement> q : json.getAsJsonObject("claimed_rewards").entrySet()) {
                Set<String> set = ConcurrentHashMap.newKeySet();
                for (JsonElement e : q.getValue().getAsJsonArray()) set.add(e.getAsString());
                // Unlike requirement progress, an empty reward array is still stored as an empty
                // set.
                p.claimedRewards.put(q.getKey(), set);
            }
        }
        if (json.has("completed_dailies")) {
            for (JsonElement e : json.getAsJsonArray("completed_dailies")) p.completedDailies.add(e.getAsString());
        }
        if (json.has("last_completed_daily")) p.lastCompletedDailyId = json.get("last_completed_daily").getAsString();
        return p;
    }

    /**
     * Array order follows the set's iteration order, which is not fixed for these hash-based sets.
     */
    private static JsonArray toArray(Set<String> set) {
        JsonArray arr = new JsonArray();
        for (String s : set) arr.add(s);
        return arr;
    }
}
