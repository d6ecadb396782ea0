/*
 * An experience goal compared against progress that is counted elsewhere. The levels flag only
 * changes the unit that is shown and stored, since isMet compares the same number either way.
 */
package org.braretec.questory.quest;

import com.google.gson.JsonObject;

/**
 * Requirement to have an amount of experience, in points or (levels = true) in levels.
 */
public class XpRequirement extends Requirement {
    private long amount;
    private boolean levels;

    public XpRequirement(long amount, boolean levels) {
        super("xp");
        this.amount = amount;
        this.levels = levels;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public boolean isLevels() {
        return levels;
    }

    public void setLevels(boolean levels) {
        this.levels = levels;
    }

    @Override
    public boolean isMet(QuestProgress progress, String questId) {
        // Met once progress reaches the amount, so an amount of 0 or less is met from the start.
        // With an amount of 30, a progress of 30 passes and 29 does not.
        return progress.getRequirementProgress(questId, this) >= amount;
    }

    @Override
    public String getProgressDisplay(QuestProgress progress, String questId) {
        int current = progress.getRequirementProgress(questId, this);
        return current + "/" + amount + (levels ? " levels" : " XP");
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("amount", amount);
        json.addProperty("levels", levels);
        return json;
    }

    public static XpRequirement fromJson(JsonObject json) {
        long amount = json.get("amount").getAsLong();
        // A missing key counts as points, which matches toJson, since toJson always writes the
        // key.
        boolean levels = json.has("levels") && json.get("levels").getAsBoolean();
        return new XpRequirement(amount, levels);
    }
}
