/*
 * Immutable record of one reward owed to a player, with a JSON form for storage. The public
 * constructor stamps the current time, while fromJson uses the private one to keep the stored
 * stamp.
 */
package org.braretec.questory.team;

import com.google.gson.JsonObject;

import java.util.UUID;

import org.braretec.questory.quest.Reward;

/**
 * A team quest reward held for an offline member until their next join.
 */
public class PendingReward {
    private final UUID playerId;
    private final String questId;
    private final String questTitle;
    private final Reward reward;
    private final long timestamp;

    public PendingReward(UUID playerId, String questId, String questTitle, Reward reward) {
        this(playerId, questId, questTitle, reward, System.currentTimeMillis());
    }

    private PendingReward(UUID playerId, String questId, String questTitle, Reward reward, long timestamp) {
        this.playerId = playerId;
        this.questId = questId;
        this.questTitle = questTitle;
        this.reward = reward;
        this.timestamp = timestamp;
    }

    public String getQuestTitle() { return questTitle; }
    public Reward getReward() { return reward; }
    public long getTimestamp() { return timestamp; }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("playerId", playerId.toString());
        json.addProperty("questId", questId);
        json.addProperty("questTitle", questTitle);
        // The reward is nested as its own JSON object, which fromJson hands back to
        // Reward.fromJson.
        json.add("reward", reward.toJson());
        json.addProperty("timestamp", timestamp);
        return json;
    }

    /**
     * The reward goes through Reward.fromJson, so an unknown reward type throws.
     */
    public static PendingReward fromJson(JsonObject json) {
        // playerId and questId are required: for an absent one, get returns null and the call
        // throws. An absent title reads as an empty string and an absent timestamp as the time of
        // loading.
        return new PendingReward(
            UUID.fromString(json.get("playerId").getAsString()),
            json.get("questId").getAsString(),
            json.has("questTitle") ? json.get("questTitle").getAsString() : "",
            Reward.fromJson(json.getAsJsonObject("reward")),
            json.has("timestamp") ? json.get("timestamp").getAsLong() : System.currentTimeMillis());
    }
}
