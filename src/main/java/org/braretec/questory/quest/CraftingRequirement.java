/*
 * Counts crafted items toward a target: the progress stored for this quest is compared with count,
 * and the display shows the raw tally over the target. toJson writes item and count, and fromJson
 * restores them with count defaulting to 1.
 */
package org.braretec.questory.quest;

import com.google.gson.JsonObject;

/**
 * Requirement to craft count items of one item id. Progress is added per crafted item by
 * QuestManager.trackCraftingProgress.
 */
public class CraftingRequirement extends Requirement {
    private String item;  // e.g. "minecraft:crafting_table"
    private int count;

    public CraftingRequirement(String item, int count) {
        super("crafting");
        this.item = item;
        this.count = count;
    }

    public String getItem() {
        return item;
    }

    public int getCount() {
        return count;
    }

    @Override
    public boolean isMet(QuestProgress progress, String questId) {
        // Met at or above count, so crafting 5 against a count of 3 still meets it, and a count of
        // 0 or less is met with no progress.
        return progress.getRequirementProgress(questId, this) >= count;
    }

    @Override
    public String getProgressDisplay(QuestProgress progress, String questId) {
        int current = progress.getRequirementProgress(questId, this);
        return current + "/" + count + " Craft " + item;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("item", item);
        json.addProperty("count", count);
        return json;
    }

    public static CraftingRequirement fromJson(JsonObject json) {
        String item = json.get("item").getAsString();
        // Without a count key, a single craft is enough.
        int count = json.has("count") ? json.get("count").getAsInt() : 1;
        return new CraftingRequirement(item, count);
    }
}
