/*
 * A quest requirement of type "advancement" naming one advancement id. It reads its state from
 * QuestProgress and round-trips through JSON under the key "advancement".
 */
package org.braretec.questory.quest;

import com.google.gson.JsonObject;

/**
 * Requirement to earn a Minecraft advancement. Progress is set to 1 by
 * QuestManager.trackAdvancementProgress when an advancement with exactly this id is earned.
 */
public class AdvancementRequirement extends Requirement {
    private String advancement;  // e.g. "minecraft:story/mine_stone"

    public AdvancementRequirement(String advancement) {
        super("advancement");
        this.advancement = advancement;
    }

    public String getAdvancement() {
        return advancement;
    }

    public void setAdvancement(String advancement) {
        this.advancement = advancement;
    }

    @Override
    public boolean isMet(QuestProgress progress, String questId) {
        // Any stored progress above 0 counts as met, so a value other than 1 still passes.
        return progress.getRequirementProgress(questId, this) > 0;
    }

    @Override
    public String getProgressDisplay(QuestProgress progress, String questId) {
        return (isMet(progress, questId) ? "✓" : "✗") + " Advancement: " + advancement;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("advancement", advancement);
        return json;
    }

    public static AdvancementRequirement fromJson(JsonObject json) {
        // The "advancement" key is required: JsonObject.get returns null for a missing key, and
        // getAsString then throws NullPointerException.
        return new AdvancementRequirement(json.get("advancement").getAsString());
    }
}
