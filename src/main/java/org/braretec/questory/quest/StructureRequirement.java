/*
 * Reports a structure or structure tag as found while its stored progress is above zero. The id is
 * the only setting saved to JSON and the only input to the display line.
 */
package org.braretec.questory.quest;

import com.google.gson.JsonObject;

/**
 * Requirement to stand inside a structure; an id starting with '#' names a structure tag.
 * Progress is 1 while inside, 0 otherwise (QuestEvents.onEnvironmentTick).
 */
public class StructureRequirement extends Requirement {
    private String structureId;  // e.g. "minecraft:village_plains" or "#minecraft:village"

    public StructureRequirement(String structureId) {
        super("structure");
        this.structureId = structureId;
    }

    public String getStructureId() {
        return structureId;
    }

    public void setStructureId(String structureId) {
        // Changing the id changes toJson and therefore getProgressKey, so progress stored under
        // the old id is no longer read.
        this.structureId = structureId;
    }

    @Override
    public boolean isMet(QuestProgress progress, String questId) {
        return progress.getRequirementProgress(questId, this) > 0;
    }

    @Override
    public String getProgressDisplay(QuestProgress progress, String questId) {
        return (isMet(progress, questId) ? "✓" : "✗") + " Find structure: " + structureId;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("structure", structureId);
        return json;
    }

    public static StructureRequirement fromJson(JsonObject json) {
        // The "structure" key is required; a missing key throws.
        return new StructureRequirement(json.get("structure").getAsString());
    }
}
