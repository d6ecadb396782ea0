package org.braretec.questory.quest;

import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;

/**
 * Round-trips a loot table id under the "loot_table" key, with the type written as the literal
 * "loot".
 */
public class LootReward extends Reward {
    private String lootTable;

    public LootReward(String lootTable) {
        super("loot");
        this.lootTable = lootTable;
    }

    public String getLootTable() {
        return lootTable;
    }

    public void setLootTable(String lootTable) {
        this.lootTable = lootTable;
    }

    @Override
    public void grant(ServerPlayer player) {
    }

    @Override
    public String getDisplayString() {
        return "Loot from: " + lootTable;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", "loot");
        json.addProperty("loot_table", lootTable);
        return json;
    }

    public static LootReward fromJson(JsonObject json) {
        // "loot_table" is required; a missing key throws while loading.
        String lootTable = json.get("loot_table").getAsString();
        return new LootReward(lootTable);
    }
}
