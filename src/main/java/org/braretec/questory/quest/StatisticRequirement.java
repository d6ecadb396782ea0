/*
 * Compares the last stored statistic value against a target and shows it as current/target.
 * fromJson requires "statistic" and defaults the target to 1.
 */
package org.braretec.questory.quest;

import com.google.gson.JsonObject;

/**
 * Requirement for a vanilla statistic (e.g. "minecraft:walk_one_cm") to reach targetValue.
 * Progress holds the statistic's last value (QuestManager.trackStatisticProgress).
 */
public class StatisticRequirement extends Requirement {
    private String statistic;
    private int targetValue;

    public StatisticRequirement(String statistic, int targetValue) {
        super("statistic");
        this.statistic = statistic;
        this.targetValue = targetValue;
    }

    public String getStatistic() {
        return statistic;
    }

    public int getTargetValue() {
        return targetValue;
    }

    @Override
    public boolean isMet(QuestProgress progress, String questId) {
        // Inclusive: with target 100 a stored value of 100 meets it, and a target of 0 or less is
        // met even with no stored progress.
        return progress.getRequirementProgress(questId, this) >= targetValue;
    }

    @Override
    public String getProgressDisplay(QuestProgress progress, String questId) {
        int current = progress.getRequirementProgress(questId, this);
        return current + "/" + targetValue + " " + statistic;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("statistic", statistic);
        // Because the target is part of the JSON, changing it changes the progress key, and
        // existing progress is not carried over.
        json.addProperty("target_value", targetValue);
        return json;
    }

    public static StatisticRequirement fromJson(JsonObject json) {
        String statistic = json.get("statistic").getAsString();
        // A missing target means 1, so any stored value of 1 or more satisfies it.
        int target = json.has("target_value") ? json.get("target_value").getAsInt() : 1;
        return new StatisticRequirement(statistic, target);
    }
}
