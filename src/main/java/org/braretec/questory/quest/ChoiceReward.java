package org.braretec.questory.quest;

import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;

/**
 * Reward that lets the player choose from multiple options.
 * It references a table that holds the choices.
 */
public class ChoiceReward extends Reward {
    private String tableId; // ID of the table holding the choices
    
    public ChoiceReward(String tableId) {
        super("choice");
        this.tableId = tableId;
    }
    
    public String getTableId() {
        return tableId;
    }
    
    public void setTableId(String tableId) {
        this.tableId = tableId;
    }
    
    /**
     * Grant has no effect on the player. This reward only carries tableId.
     */
    @Override
    public void grant(ServerPlayer player) {
        // Nothing is granted directly by this reward
    }
    
    @Override
    public String getDisplayString() {
        return "Choose reward from table: " + tableId;
    }
    
    @Override
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", "choice");
        json.addProperty("table", tableId);
        return json;
    }
    
    public static ChoiceReward fromJson(JsonObject json) {
        // "table" is required. If it is missing, get returns null and getAsString throws a
        // NullPointerException.
        String tableId = json.get("table").getAsString();
        return new ChoiceReward(tableId);
    }
}
