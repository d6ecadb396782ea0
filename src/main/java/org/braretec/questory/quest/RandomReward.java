/*
 * Holds a reward table id and an item count, shows them as text and round-trips them through JSON
 * under the keys table and count.
 */
package org.braretec.questory.quest;

import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;

public class RandomReward extends Reward {
    private String tableId;
    private int count;

    public RandomReward(String tableId, int count) {
        super("random");
        this.tableId = tableId;
        this.count = count;
    }

    public String getTableId() {
        return tableId;
    }

    public int getCount() {
        return count;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public void grant(ServerPlayer player) {
    }

    @Override
    public String getDisplayString() {
        // E.g. table ores with count 2 reads "Random reward from table: ores (2 items)".
        return "Random reward from table: " + tableId + " (" + count + " items)";
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", "random");
        // The field tableId is saved under the key table, the same key fromJson reads.
        json.addProperty("table", tableId);
        json.addProperty("count", count);
        return json;
    }

    public static RandomReward fromJson(JsonObject json) {
        String tableId = json.get("table").getAsString();
        // count may be omitted and then defaults to 1, while table is required.
        int count = json.has("count") ? json.get("count").getAsInt() : 1;
        return new RandomReward(tableId, count);
    }
}
