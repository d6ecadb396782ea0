/*
 * Describes a requirement to hold a GameStages stage, judged by a stored progress count, with a
 * separate live check against GameStages and JSON save and load under the key stage.
 */
package org.braretec.questory.quest;

import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.integration.GameStagesHelper;

public class StageRequirement extends Requirement {
    private String stage;

    public StageRequirement(String stage) {
        super("stage");
        this.stage = stage;
    }

    public String getStage() {
        return stage;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    @Override
    public boolean isMet(QuestProgress progress, String questId) {
        // Met once the stored count for this requirement is positive; checkStage's result is not
        // consulted here.
        return progress.getRequirementProgress(questId, this) > 0;
    }

    /**
     * Check if the player has this stage in GameStages
     */
    public boolean checkStage(ServerPlayer player) {
        // Without the GameStages integration every player counts as lacking the stage.
        if (!GameStagesHelper.isAvailable()) {
            return false;
        }
        return GameStagesHelper.getInstance().hasStage(player, stage);
    }

    @Override
    public String getProgressDisplay(QuestProgress progress, String questId) {
        // Uses the same positive-count test as isMet, shown as ✓ or ✗.
        boolean hasStage = progress.getRequirementProgress(questId, this) > 0;
        return (hasStage ? "✓" : "✗") + " Unlock stage: " + stage;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("stage", stage);
        return json;
    }

    public static StageRequirement fromJson(JsonObject json) {
        String stage = json.get("stage").getAsString();
        return new StageRequirement(stage);
    }
}
