/*
 * Stores what to watch, how to match it and how many ticks to watch it for, and judges completion
 * by comparing stored tick progress with timer. Setters on target, type and timer let the
 * definition change after loading. JSON round-trips target_id, observe_type and timer, and
 * fromJson defaults the type to "entity" and the timer to 100 ticks.
 */
package org.braretec.questory.quest;

import com.google.gson.JsonObject;

/**
 * Requirement to look at a target for timer ticks. observeType is "entity", "block", "item_hand"
 * or "item_entity"; QuestEvents.onEnvironmentTick adds the scan interval to the progress while the
 * target is observed, up to timer.
 */
public class ObservationRequirement extends Requirement {
    private String targetId;
    private String observeType;
    private int timer;  // Ticks

    public ObservationRequirement(String targetId, String observeType, int timer) {
        super("observation");
        this.targetId = targetId;
        this.observeType = observeType;
        this.timer = timer;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getObserveType() {
        return observeType;
    }

    public void setObserveType(String observeType) {
        this.observeType = observeType;
    }

    public int getTimer() {
        return timer;
    }

    public void setTimer(int timer) {
        this.timer = timer;
    }

    @Override
    public boolean isMet(QuestProgress progress, String questId) {
        // Met at or above timer, so a timer of 0 or less is met before any observation.
        return progress.getRequirementProgress(questId, this) >= timer;
    }

    @Override
    public String getProgressDisplay(QuestProgress progress, String questId) {
        int current = progress.getRequirementProgress(questId, this);
        // E.g. 40 of 100 ticks watching a zombie reads "40/100 ticks Observe entity
        // minecraft:zombie".
        return current + "/" + timer + " ticks Observe " + observeType + " " + targetId;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("target_id", targetId);
        json.addProperty("observe_type", observeType);
        json.addProperty("timer", timer);
        return json;
    }

    public static ObservationRequirement fromJson(JsonObject json) {
        // target_id is the only required key; if it is missing, getAsString is called on the null
        // result of json.get and throws.
        String target = json.get("target_id").getAsString();
        String type = json.has("observe_type") ? json.get("observe_type").getAsString() : "entity";
        int timer = json.has("timer") ? json.get("timer").getAsInt() : 100;
        return new ObservationRequirement(target, type, timer);
    }
}
