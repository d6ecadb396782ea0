/*
 * Counts kills of one entity id toward count. isMet compares stored progress with count, and the
 * display shows the tally as "current/count Kill id". The JSON holds entity and count, with count
 * defaulting to 1.
 */
package org.braretec.questory.quest;

import com.google.gson.JsonObject;

/**
 * Requirement to kill count entities of one entity type id (e.g. "minecraft:zombie"). Kills are
 * added by QuestManager.trackEntityKillProgress, matched on the exact id string.
 */
public class EntityKillRequirement extends Requirement {
    private String entity;
    private int count;

    public EntityKillRequirement(String entity, int count) {
        super("entity_kill");
        this.entity = entity;
        this.count = count;
    }

    public String getEntity() {
        return entity;
    }

    public int getCount() {
        return count;
    }

    @Override
    public boolean isMet(QuestProgress progress, String questId) {
        // At or above count is met, so extra kills still count, and a count of 0 is met with no
        // kills.
        return progress.getRequirementProgress(questId, this) >= count;
    }

    @Override
    public String getProgressDisplay(QuestProgress progress, String questId) {
        int current = progress.getRequirementProgress(questId, this);
        return current + "/" + count + " Kill " + entity;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("entity", entity);
        json.addProperty("count", count);
        return json;
    }

    public static EntityKillRequirement fromJson(JsonObject json) {
        // entity is required: json.get returns null for a missing key, and getAsString then
        // throws.
        String entity = json.get("entity").getAsString();
        int count = json.has("count") ? json.get("count").getAsInt() : 1;
        return new EntityKillRequirement(entity, count);
    }
}
