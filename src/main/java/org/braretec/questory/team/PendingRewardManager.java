/*
 * Keeps a list of rewards owed to each player, held in memory and mirrored to a JSON file under
 * the data path's teams folder. A single instance is made by initialize, which loads the file at
 * once, and getInstance throws until that has happened. Every change rewrites the whole file from
 * the map: adding, granting, clearing, and cleanup when it removed something. Granting takes the
 * player's whole list out of the map first and only then grants each reward in order.
 */
package org.braretec.questory.team;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.quest.Reward;

/**
 * Manages pending rewards for offline team members
 * Stores rewards until they are granted to the player
 */
public class PendingRewardManager {
    /**
     * Set once by initialize; any later initialize call is ignored, even with a different path.
     */
    private static PendingRewardManager instance;
    /**
     * A player's list is created on the first add and is dropped whole when granted, cleared or
     * emptied by cleanup; loading never stores an empty list.
     */
    private final Map<UUID, List<PendingReward>> pendingRewards = new ConcurrentHashMap<>();
    private final Path storagePath;
    private final Gson gson;

    private PendingRewardManager(Path dataPath) {
        // For a data path D the file is D/teams/pending_rewards.json.
        this.storagePath = dataPath.resolve("teams").resolve("pending_rewards.json");
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        
        try {
            // A failure here is only logged; saves made later into the missing folder then fail
            // with an IOException and log as well.
            Files.createDirectories(storagePath.getParent());
        } catch (IOException e) {
            System.err.println("[Questory] Failed to create pending rewards directory: " + e.getMessage());
        }
        
        // Loading runs inside the constructor, so the map is already filled before getInstance can
        // return the instance.
        loadPendingRewards();
    }

    public static void initialize(Path dataPath) {
        if (instance == null) {
            instance = new PendingRewardManager(dataPath);
        }
    }

    public static PendingRewardManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("PendingRewardManager not initialized!");
        }
        return instance;
    }

    /**
     * Add a pending reward for an offline player
     */
    public void addPendingReward(UUID playerId, String questId, String questTitle, Reward reward) {
        // Rewards for one player pile up in insertion order, and the same quest added twice gives
        // two separate entries.
        pendingRewards.computeIfAbsent(playerId, k -> new ArrayList<>())
            .add(new PendingReward(playerId, questId, questTitle, reward));
        
        savePendingRewards();
        System.out.println("[Questory] Added pending reward for offline player: " + playerId);
    }

    /**
     * Get all pending rewards for a player
     */
    public List<PendingReward> getPendingRewards(UUID playerId) {
        // Returns a copy, so a caller changing the list leaves the stored one untouched; an
        // unknown player gets an empty list.
        return new ArrayList<>(pendingRewards.getOrDefault(playerId, Collections.emptyList()));
    }

    /**
     * Check if player has pending rewards
     */
    public boolean hasPendingRewards(UUID playerId) {
        List<PendingReward> rewards = pendingRewards.get(playerId);
        return rewards != null && !rewards.isEmpty();
    }

    /**
     * Grant all pending rewards to a player
     */
    public int grantPendingRewards(ServerPlayer player) {
        // Removing the list before granting means a second call finds nothing, and a reward whose
        // grant throws is logged but not put back.
        List<PendingReward> rewards = pendingRewards.remove(player.m_20148_());
        
        if (rewards == null || rewards.isEmpty()) {
            return 0;
        }

        int count = 0;
        for (PendingReward pending : rewards) {
            try {
                pending.getReward().grant(player);
                // The count goes up as soon as grant returns, so it counts rewards granted, not
                // messages sent.
                count++;
                
                // Notify player about the reward
                player.m_213846_(Component.m_237113_("§6[Questory] §eReceived reward from team quest: §f" + pending.getQuestTitle()));
            } catch (Exception e) {
                System.err.println("[Questory] Error granting pending reward: " + e.getMessage());
            }
        }

        // The saved file no longer holds this player, including any entries whose grant failed.
        savePendingRewards();
        System.out.println("[Questory] Granted " + count + " pending rewards to: " + player.m_7755_().getString());
        return count;
    }

    /**
     * Clear all pending rewards for a player
     */
    public void clearPendingRewards(UUID playerId) {
        pendingRewards.remove(playerId);
        savePendingRewards();
    }

    /**
     * Get count of pending rewards for a player
     */
    public int getPendingRewardCount(UUID playerId) {
        List<PendingReward> rewards = pendingRewards.get(playerId);
        return rewards != null ? rewards.size() : 0;
    }

    /**
     * Load pending rewards from disk
     */
    private void loadPendingRewards() {
        if (!Files.exists(storagePath)) {
            return;
        }

        // The file holds one object that maps player UUID strings to arrays of serialized rewards.
        try (Reader reader = Files.newBufferedReader(storagePath)) {
            JsonObject json = gson.fromJson(reader, JsonObject.class);
            
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                // A key that is not a UUID throws into the outer catch, which ends loading;
                // players read before it stay in the map.
                UUID playerId = UUID.fromString(entry.getKey());
                JsonArray rewardsArray = entry.getValue().getAsJsonArray();
                
                List<PendingReward> rewards = new ArrayList<>();
                for (JsonElement element : rewardsArray) {
                    try {
                        // A single bad entry is skipped and logged while the rest of that player's
                        // list still loads.
                        rewards.add(PendingReward.fromJson(element.getAsJsonObject()));
                    } catch (Exception e) {
                        System.err.println("[Questory] Error loading pending reward: " + e.getMessage());
                    }
                }
                
                // A player left with no readable rewards gets no map entry at all.
                if (!rewards.isEmpty()) {
                    pendingRewards.put(playerId, rewards);
                }
            }
            
            System.out.println("[Questory] Loaded pending rewards for " + pendingRewards.size() + " players");
        } catch (Exception e) {
            System.err.println("[Questory] Failed to load pending rewards: " + e.getMessage());
        }
    }

    /**
     * Save pending rewards to disk
     */
    private void savePendingRewards() {
        try {
            JsonObject json = new JsonObject();
            
            // The whole map is serialized each time, not just the player that changed.
            for (Map.Entry<UUID, List<PendingReward>> entry : pendingRewards.entrySet()) {
                JsonArray rewardsArray = new JsonArray();
                for (PendingReward reward : entry.getValue()) {
                    rewardsArray.add(reward.toJson());
                }
                json.add(entry.getKey().toString(), rewardsArray);
            }
            
            // newBufferedWriter truncates the existing file, so the new JSON replaces the old
            // content.
            try (Writer writer = Files.newBufferedWriter(storagePath)) {
                gson.toJson(json, writer);
            }
        } catch (IOException e) {
            System.err.println("[Questory] Failed to save pending rewards: " + e.getMessage());
        }
    }

    /**
     * Clean up old pending rewards (older than 30 days)
     */
    public void cleanupOldRewards() {
        // 30 days is 30 × 86,400,000 = 2,592,000,000 ms; rewards with a timestamp strictly before
        // the cutoff are dropped.
        long cutoffTime = System.currentTimeMillis() - (30L * 24 * 60 * 60 * 1000); // 30 days
        boolean changed = false;
        
        for (Map.Entry<UUID, List<PendingReward>> entry : pendingRewards.entrySet()) {
            List<PendingReward> rewards = entry.getValue();
            int beforeSize = rewards.size();
            
            rewards.removeIf(reward -> reward.getTimestamp() < cutoffTime);
            
            if (rewards.size() < beforeSize) {
                changed = true;
                System.out.println("[Questory] Cleaned up " + (beforeSize - rewards.size()) + " old pending rewards for player: " + entry.getKey());
            }
            
            // Removing while iterating is allowed because ConcurrentHashMap's iterators are weakly
            // consistent and never throw ConcurrentModificationException.
            if (rewards.isEmpty()) {
                pendingRewards.remove(entry.getKey());
            }
        }
        
        // The file is only rewritten when at least one reward was removed.
        if (changed) {
            savePendingRewards();
        }
    }
}
