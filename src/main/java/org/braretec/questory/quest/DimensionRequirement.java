/*
 * Holds a dimension id but does no matching itself; it only reads the progress stored for the
 * quest. The setter lets the target change after loading. The id round-trips under the "dimension"
 * key, which fromJson requires.
 */
package org.braretec.questory.quest;

import com.google.gson.JsonObject;

/**
 * Requirement to be in a dimension, compared with its full id (e.g. "minecraft:the_nether").
 * Progress is 1 while the player is there, 0 otherwise (QuestEvents.onEnvironmentTick).
 */
public class DimensionRequirement extends Requirement {
    private String dimensionId;

    public DimensionRequirement(String dimensionId) {
        super("dimension");
        this.dimensionId = dimensionId;
    }

    public String getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(String dimensionId) {
        this.dimensionId = dimensionId;
    }

    @Override
    public boolean isMet(QuestProgress progress, String questId) {
        // Because the stored value drops back to 0 when the player leaves, this is true only while
        // the latest check found the player there.
        return progress.getRequirementProgress(questId, this) > 0;
    }

    @Override
    public String getProgressDisplay(QuestProgress progress, String questId) {
        return (isMet(progress, questId) ? "✓" : "✗") + " Enter dimension: " + dimensionId;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("dimension", dimensionId);
        return json;
    }

    public static DimensionRequirement fromJson(JsonObject json) {
        return new DimensionRequirement(json.get("dimension").getAsString());
    }
}
