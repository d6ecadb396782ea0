/*
 * Describes a quest requirement satisfied by a named trigger, optionally narrowed by a JSON
 * conditions object, and saves it to or rebuilds it from the JSON shape shown in the class
 * comment. Whether it is met depends only on the progress count QuestProgress holds for this
 * requirement under the quest id; this class never writes that count itself. startListening and
 * stopListening hand this instance to the TriggerListenerManager singleton, so calls should be
 * paired for each player.
 */
package org.braretec.questory.quest;

import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.manager.TriggerListenerManager;

/**
 * Generic trigger requirement - identified by a trigger id with optional JSON conditions.
 *
 * Example usage in quests.json:
 * {
 *   "type": "generic_trigger",
 *   "trigger": "minecraft:player_killed_entity",
 *   "conditions": {
 *     "entity": {
 *       "type": "minecraft:zombie"
 *     },
 *     "killing_blow": {
 *       "source_entity": {
 *         "type": "minecraft:player"
 *       }
 *     }
 *   }
 * }
 */
public class GenericTriggerRequirement extends Requirement {
    private final String triggerId;
    /**
     * Never null when built through fromJson or the one-argument constructor, which both fall back
     * to an empty object.
     */
    private final JsonObject conditions;

    public GenericTriggerRequirement(String triggerId, JsonObject conditions) {
        super("generic_trigger");
        this.triggerId = triggerId;
        this.conditions = conditions;
    }

    public GenericTriggerRequirement(String triggerId) {
        this(triggerId, new JsonObject());
    }

    public String getTriggerId() {
        return triggerId;
    }

    public JsonObject getConditions() {
        return conditions;
    }

    @Override
    public boolean isMet(QuestProgress progress, String questId) {
        // Any positive count, even 1, marks the trigger as done; a count of 0 or below leaves it
        // unmet.
        return progress.getRequirementProgress(questId, this) > 0;
    }

    @Override
    public String getProgressDisplay(QuestProgress progress, String questId) {
        boolean met = isMet(progress, questId);
        return (met ? "✓" : "○") + " Trigger: " + triggerId;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("trigger", triggerId);
        json.add("conditions", conditions);
        return json;
    }

    public static GenericTriggerRequirement fromJson(JsonObject json) {
        String trigger = json.get("trigger").getAsString();
        // A missing conditions key becomes an empty object, whereas a missing trigger key makes
        // get return null and getAsString throw.
        JsonObject conditions = json.has("conditions") ? json.getAsJsonObject("conditions") : new JsonObject();
        return new GenericTriggerRequirement(trigger, conditions);
    }

    /**
     * Register this trigger listener for a player
     */
    public void startListening(ServerPlayer player, String questId) {
        TriggerListenerManager.getInstance()
                .registerListener(player, questId, this);
    }

    /**
     * Unregister this trigger listener for a player
     */
    public void stopListening(ServerPlayer player) {
        // Takes no quest id, so removal is keyed on the player and this instance alone.
        TriggerListenerManager.getInstance()
                .unregisterListener(player, this);
    }
}
