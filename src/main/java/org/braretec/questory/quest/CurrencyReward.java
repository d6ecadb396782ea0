/*
 * Quest reward that holds a currency id and a long amount. It shows them as "amount id", for
 * example "50 gold", and reads and writes them as the "currency" and "amount" JSON keys.
 */
package org.braretec.questory.quest;

import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;

public class CurrencyReward extends Reward {
    
    private String currencyId;  // Currency identifier
    private long amount;
    
    public CurrencyReward(String currencyId, long amount) {
        super("currency");
        this.currencyId = currencyId;
        this.amount = amount;
    }
    
    public String getCurrencyId() {
        return currencyId;
    }
    
    public long getAmount() {
        return amount;
    }
    
    public void setCurrencyId(String currencyId) {
        this.currencyId = currencyId;
    }
    
    public void setAmount(long amount) {
        this.amount = amount;
    }
    
    @Override
    public void grant(ServerPlayer player) {}
    
    @Override
    public String getDisplayString() {
        return amount + " " + currencyId;
    }
    
    @Override
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        // The type is written as the literal "currency", which matches what the constructor passes
        // to super.
        json.addProperty("type", "currency");
        json.addProperty("currency", currencyId);
        json.addProperty("amount", amount);
        return json;
    }
    
    public static CurrencyReward fromJson(JsonObject json) {
        // Both keys are required: Gson's get returns null for an absent key, so the next call
        // throws.
        String currencyId = json.get("currency").getAsString();
        long amount = json.get("amount").getAsLong();
        return new CurrencyReward(currencyId, amount);
    }
}
