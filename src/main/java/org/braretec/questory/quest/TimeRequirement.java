/*
 * Holds a time-of-day window for a quest and turns it to and from JSON. Whether the window holds
 * is decided elsewhere, which stores 1 as this requirement's progress; this class only reads that
 * number back.
 */
package org.braretec.questory.quest;

import com.google.gson.JsonObject;

/**
 * Requirement that the day time (0..23999) lies between start and end, both inclusive; with
 * start > end the window wraps past midnight. Progress is 1 inside the window
 * (QuestEvents.onEnvironmentTick).
 */
public class TimeRequirement extends Requirement {
    private long start;
    private long end;

    public TimeRequirement(long start, long end) {
        super("time");
        this.start = start;
        this.end = end;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    @Override
    public boolean isMet(QuestProgress progress, String questId) {
        // Any positive progress counts as met, since the value is a flag here and not a count.
        return progress.getRequirementProgress(questId, this) > 0;
    }

    @Override
    public String getProgressDisplay(QuestProgress progress, String questId) {
        return (isMet(progress, questId) ? "✓" : "✗") + " Time between " + start + " and " + end;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("start", start);
        json.addProperty("end", end);
        return json;
    }

    public static TimeRequirement fromJson(JsonObject json) {
        // Both keys are required: a missing one makes get return null, and getAsLong then throws.
        return new TimeRequirement(json.get("start").getAsLong(), json.get("end").getAsLong());
    }
}
