/*
 * Base type for quest rewards: each carries a type string and an id, and subclasses supply
 * granting, display text and JSON output. The static fromJson is the single loading entry point:
 * it reads the type key, builds a built-in subclass or asks RewardRegistry for a custom one, and
 * then applies an optional id over the random default.
 */
package org.braretec.questory.quest;

import com.google.gson.JsonObject;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.api.RewardRegistry;

public abstract class Reward {
    protected String type;
    /**
     * Set to a fresh random UUID at construction, so a reward loaded from JSON without an id gets
     * a different one each time it is loaded.
     */
    private String id; // Unique identifier

    public Reward(String type) {
        this.type = type;
        this.id = UUID.randomUUID().toString(); // Default random UUID
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Grant this reward to a player
     */
    public abstract void grant(ServerPlayer player);

    /**
     * Get a human-readable string representation
     */
    public abstract String getDisplayString();

    /**
     * Convert this reward to JSON for serialization
     */
    public abstract JsonObject toJson();

    /**
     * Load reward from JSON
     */
    public static Reward fromJson(JsonObject json) {
        // A missing type key makes get return null, so this throws before any dispatch.
        String type = json.get("type").getAsString();
        Reward reward;

        // First check built-in types
        switch (type) {
            // Built-in names are matched before the registry is consulted, so a custom type
            // registered under one of these names never reaches RewardRegistry.
            case "item":
                reward = ItemReward.fromJson(json);
                break;
            case "xp":
                reward = XpReward.fromJson(json);
                break;
            case "command":
                reward = CommandReward.fromJson(json);
                break;
            case "script":
                reward = ScriptReward.fromJson(json);
                break;
            case "title":
                reward = TitleReward.fromJson(json);
                break;
            case "xp_levels":
                reward = XpLevelsReward.fromJson(json);
                break;
            case "loot":
                reward = LootReward.fromJson(json);
                break;
            case "random":
                reward = RandomReward.fromJson(json);
                break;
            case "choice":
                reward = ChoiceReward.fromJson(json);
                break;
            case "advancement":
                reward = AdvancementReward.fromJson(json);
                break;
            case "toast":
                reward = ToastReward.fromJson(json);
                break;
            case "stage":
                reward = StageReward.fromJson(json);
                break;
            case "currency":
                reward = CurrencyReward.fromJson(json);
                break;
            case "claim_reward":
                reward = ClaimReward.fromJson(json);
                break;
            default:
                reward = null; // Will be checked against registry below
        }

        // If not a built-in type, check registry
        if (reward == null && RewardRegistry.isRegistered(type)) {
            // Reached only for names outside the switch that RewardRegistry knows; otherwise
            // reward stays null and the exception below fires.
            reward = RewardRegistry.create(type, json);
        }

        if (reward == null) {
            throw new IllegalArgumentException("Unknown reward type: " + type);
        }

        // Parse optional ID
        if (json.has("id")) {
            // An explicit id from JSON replaces the random one, keeping the id stable across save
            // and load.
            reward.setId(json.get("id").getAsString());
        }

        return reward;
    }
}
