/*
 * Compares the energy progress accumulated for a quest with a long amount, capping the target to
 * what an int can hold. Only the amount is stored in JSON, and fromJson requires it.
 */
package org.braretec.questory.quest;

import com.google.gson.JsonObject;

/**
 * Requirement to supply an amount of energy (FE). QuestManager.trackEnergyProgress adds to it up
 * to the amount, clamped to the int range.
 */
public class EnergyRequirement extends Requirement {
    private long amount;

    public EnergyRequirement(long amount) {
        super("energy");
        this.amount = amount;
    }

    public long getAmount() {
        return amount;
    }

    @Override
    public boolean isMet(QuestProgress progress, String questId) {
        // Stored progress never exceeds Integer.MAX_VALUE, the same cap the tracker uses.
        return progress.getRequirementProgress(questId, this) >= Math.min(Integer.MAX_VALUE, amount);
    }

    @Override
    public String getProgressDisplay(QuestProgress progress, String questId) {
        int current = progress.getRequirementProgress(questId, this);
        // The display shows the uncapped amount while isMet uses the capped one; e.g. an amount of
        // 5000000000 shows that number and is met once progress reaches Integer.MAX_VALUE.
        return current + "/" + amount + " FE";
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("amount", amount);
        return json;
    }

    public static EnergyRequirement fromJson(JsonObject json) {
        return new EnergyRequirement(json.get("amount").getAsLong());
    }
}
