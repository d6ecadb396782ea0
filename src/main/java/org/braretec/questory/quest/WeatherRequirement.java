/*
 * Names the weather a quest waits for and serializes it. The check itself happens elsewhere and
 * stores positive progress while the weather matches; isMet only reads that value.
 */
package org.braretec.questory.quest;

import com.google.gson.JsonObject;

/**
 * Requirement for the weather at the player's level to be in a mode. Progress is 1 while it is
 * (QuestEvents.onEnvironmentTick).
 */
public class WeatherRequirement extends Requirement {

    public enum Mode {
        CLEAR,
        RAIN,
        THUNDER
    }

    private Mode mode;

    public WeatherRequirement(Mode mode) {
        super("weather");
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }

    @Override
    public boolean isMet(QuestProgress progress, String questId) {
        return progress.getRequirementProgress(questId, this) > 0;
    }

    @Override
    public String getProgressDisplay(QuestProgress progress, String questId) {
        return (isMet(progress, questId) ? "✓" : "✗") + " Weather: " + mode.name().toLowerCase();
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        // Written as the upper-case constant name, which is the form Mode.valueOf in fromJson
        // expects.
        json.addProperty("mode", mode.name());
        return json;
    }

    public static WeatherRequirement fromJson(JsonObject json) {
        // Parsing is case-sensitive and never fails: a missing key, or a value such as "rain" or
        // "SNOW", leaves the mode at CLEAR.
        Mode mode = Mode.CLEAR;
        if (json.has("mode")) {
            try {
                mode = Mode.valueOf(json.get("mode").getAsString());
            } catch (IllegalArgumentException e) {
                // Unknown mode, keep CLEAR
            }
        }
        return new WeatherRequirement(mode);
    }
}
