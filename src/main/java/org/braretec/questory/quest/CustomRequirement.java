/*
 * Tracks an outside task by id toward maxProgress. isMet and the display both use a target of at
 * least 1, so a max of 0 or below still needs one unit of progress. toJson writes task_id, an
 * optional description and max_progress, and fromJson defaults max_progress to 1 and description
 * to null.
 */
package org.braretec.questory.quest;

import com.google.gson.JsonObject;

/**
 * Requirement advanced by outside code through QuestoryAPI / CustomProgressPacket under a task id,
 * up to maxProgress.
 */
public class CustomRequirement extends Requirement {
    private String taskId;
    private String description;  // Optional, may be null
    private long maxProgress;

    public CustomRequirement(String taskId, String description, long maxProgress) {
        super("custom");
        this.taskId = taskId;
        this.description = description;
        this.maxProgress = maxProgress;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getDescription() {
        return description;
    }

    public long getMaxProgress() {
        return maxProgress;
    }

    /**
     * The trackers cap progress at maxProgress with a floor of 1, so the same target is used here.
     */
    @Override
    public boolean isMet(QuestProgress progress, String questId) {
        return progress.getRequirementProgress(questId, this) >= Math.max(1L, maxProgress);
    }

    @Override
    public String getProgressDisplay(QuestProgress progress, String questId) {
        int current = progress.getRequirementProgress(questId, this);
        // Falls back to taskId when the description is null or empty.
        String label = description != null && !description.isEmpty() ? description : taskId;
        // The shown target uses the same floor as isMet; with max_progress 0 and no progress it
        // reads "0/1 " followed by the label.
        return current + "/" + Math.max(1L, maxProgress) + " " + label;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("task_id", taskId);
        // Left out when null, so fromJson's has-check restores null.
        if (description != null) {
            json.addProperty("description", description);
        }
        json.addProperty("max_progress", maxProgress);
        return json;
    }

    public static CustomRequirement fromJson(JsonObject json) {
        String taskId = json.get("task_id").getAsString();
        String description = json.has("description") ? json.get("description").getAsString() : null;
        // A missing max_progress becomes 1, which matches the floor used in isMet and the display.
        long max = json.has("max_progress") ? json.get("max_progress").getAsLong() : 1L;
        return new CustomRequirement(taskId, description, max);
    }
}
