/*
 * Checks a balance against a long target amount. It reads the balance stored as int progress for
 * this quest and compares it after widening to long. toJson and fromJson both need the currency
 * and amount keys.
 */
package org.braretec.questory.quest;

import com.google.gson.JsonObject;

/**
 * Requirement to hold an amount of a currency. Progress is the player's balance as last reported
 * to QuestManager.trackCurrencyProgress, clamped to the int range.
 */
public class CurrencyRequirement extends Requirement {
    private String currencyId;  // e.g. "coins"
    private long amount;

    public CurrencyRequirement(String currencyId, long amount) {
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

    @Override
    public boolean isMet(QuestProgress progress, String questId) {
        // The int progress is widened to long before the comparison; e.g. a balance of 150 against
        // an amount of 100 is met.
        return progress.getRequirementProgress(questId, this) >= amount;
    }

    @Override
    public String getProgressDisplay(QuestProgress progress, String questId) {
        int current = progress.getRequirementProgress(questId, this);
        // Shows the stored balance over the target, e.g. "40/100 coins".
        return current + "/" + amount + " " + currencyId;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("currency", currencyId);
        json.addProperty("amount", amount);
        return json;
    }

    public static CurrencyRequirement fromJson(JsonObject json) {
        // Neither key has a default; a file missing currency or amount fails at
        // json.get(...).getAsString or getAsLong.
        String currency = json.get("currency").getAsString();
        long amount = json.get("amount").getAsLong();
        return new CurrencyRequirement(currency, amount);
    }
}
