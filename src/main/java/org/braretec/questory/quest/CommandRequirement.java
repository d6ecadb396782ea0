/*
 * Marks a quest step that is done once any positive progress has been recorded for it in
 * QuestProgress. isMet and getProgressDisplay both read that stored count for the given quest id.
 * toJson and fromJson round-trip the id and an optional description under the same keys as the
 * checkmark type.
 */
package org.braretec.questory.quest;

import com.google.gson.JsonObject;

/**
 * Requirement met when a command reports this requirement id for the player
 * (QuestManager.trackCommandProgress sets its progress to 1).
 */
public class CommandRequirement extends Requirement {
    private String requirementId;
    private String description;  // Shown in the UI

    public CommandRequirement(String requirementId, String description) {
        super("command");
        this.requirementId = requirementId;
        this.description = description;
    }

    public String getRequirementId() {
        return requirementId;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public boolean isMet(QuestProgress progress, String questId) {
        return progress.getRequirementProgress(questId, this) > 0;
    }

    @Override
    public String getProgressDisplay(QuestProgress progress, String questId) {
        // A null or empty description falls back to the id; with no description and id
        // "spawn_cmd", an unmet requirement shows "✗ spawn_cmd".
        String label = description != null && !description.isEmpty() ? description : requirementId;
        return (isMet(progress, questId) ? "✓" : "✗") + " " + label;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("requirement_id", requirementId);
        // Omitted when null instead of being written as JSON null, so reading it back through the
        // has-check gives null.
        if (description != null) {
            json.addProperty("description", description);
        }
        return json;
    }

    public static CommandRequirement fromJson(JsonObject json) {
        // A missing requirement_id makes json.get return null, so loading throws here.
        String id = json.get("requirement_id").getAsString();
        String description = json.has("description") ? json.get("description").getAsString() : null;
        return new CommandRequirement(id, description);
    }
}
