/*
 * A quest requirement of type "biome" holding a biome id or tag. Its state comes from
 * QuestProgress, and it is saved under the JSON key "biome", not "biomeId".
 */
package org.braretec.questory.quest;

import com.google.gson.JsonObject;

/**
 * Requirement to stand in a biome. An id starting with '#' names a biome tag
 * (e.g. "#minecraft:is_forest"). Progress is 1 while the player is inside, 0 otherwise
 * (QuestEvents.onEnvironmentTick).
 */
public class BiomeRequirement extends Requirement {
    private String biomeId;

    public BiomeRequirement(String biomeId) {
        super("biome");
        this.biomeId = biomeId;
    }

    public String getBiomeId() {
        return biomeId;
    }

    public void setBiomeId(String biomeId) {
        this.biomeId = biomeId;
    }

    public boolean isTag() {
        // Null-safe: a requirement without an id is treated as a plain biome, not a tag.
        return biomeId != null && biomeId.startsWith("#");
    }

    @Override
    public boolean isMet(QuestProgress progress, String questId) {
        return progress.getRequirementProgress(questId, this) > 0;
    }

    @Override
    public String getProgressDisplay(QuestProgress progress, String questId) {
        return (isMet(progress, questId) ? "✓" : "✗") + " Visit biome: " + biomeId;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("biome", biomeId);
        return json;
    }

    public static BiomeRequirement fromJson(JsonObject json) {
        // The "biome" key is required; without it, getAsString is called on null and throws
        // NullPointerException.
        return new BiomeRequirement(json.get("biome").getAsString());
    }
}
