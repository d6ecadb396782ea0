/*
 * Holds one quest's team options and converts them to and from a flat JSON object whose keys are
 * the field names. toJson writes every field, with enums as their constant names. fromJson starts
 * from a fresh default instance and overwrites only the keys present, so partial JSON still loads.
 * Setters store values as given, with no range or min/max check.
 */
package org.braretec.questory.team;

import com.google.gson.JsonObject;

/**
 * Per-quest team settings. Defaults match the quest editor's team tab: off, SHARED progress,
 * SHARED rewards, team size 1..10, online members not required, solo completion allowed.
 */
public class TeamQuestSettings {
    private boolean teamEnabled = false;
    private TeamProgressMode progressMode = TeamProgressMode.SHARED;
    private TeamRewardMode rewardMode = TeamRewardMode.SHARED;
    private int minTeamSize = 1;
    private int maxTeamSize = 10;
    private boolean requireAllOnline = false;
    private boolean allowSoloCompletion = true;

    public TeamQuestSettings() {
    }

    public boolean isTeamEnabled() { return teamEnabled; }
    public void setTeamEnabled(boolean teamEnabled) { this.teamEnabled = teamEnabled; }

    public TeamProgressMode getProgressMode() { return progressMode; }
    public void setProgressMode(TeamProgressMode progressMode) { this.progressMode = progressMode; }

    public TeamRewardMode getRewardMode() { return rewardMode; }
    public void setRewardMode(TeamRewardMode rewardMode) { this.rewardMode = rewardMode; }

    public int getMinTeamSize() { return minTeamSize; }
    public void setMinTeamSize(int minTeamSize) { this.minTeamSize = minTeamSize; }

    public int getMaxTeamSize() { return maxTeamSize; }
    public void setMaxTeamSize(int maxTeamSize) { this.maxTeamSize = maxTeamSize; }

    public boolean isRequireAllOnline() { return requireAllOnline; }
    public void setRequireAllOnline(boolean requireAllOnline) { this.requireAllOnline = requireAllOnline; }

    public boolean isAllowSoloCompletion() { return allowSoloCompletion; }
    public void setAllowSoloCompletion(boolean allowSoloCompletion) { this.allowSoloCompletion = allowSoloCompletion; }

    /**
     * Always writes all seven keys, so passing the result to fromJson restores every field.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("teamEnabled", teamEnabled);
        json.addProperty("progressMode", progressMode.name());
        json.addProperty("rewardMode", rewardMode.name());
        json.addProperty("minTeamSize", minTeamSize);
        json.addProperty("maxTeamSize", maxTeamSize);
        json.addProperty("requireAllOnline", requireAllOnline);
        json.addProperty("allowSoloCompletion", allowSoloCompletion);
        return json;
    }

    /**
     * Missing keys keep their defaults.
     */
    public static TeamQuestSettings fromJson(JsonObject json) {
        // Starting from the defaults means an empty object {} yields the same settings as new
        // TeamQuestSettings().
        TeamQuestSettings s = new TeamQuestSettings();
        if (json.has("teamEnabled")) s.teamEnabled = json.get("teamEnabled").getAsBoolean();
        // valueOf needs the exact, case-sensitive constant name, so "shared" throws
        // IllegalArgumentException and ends the whole read.
        if (json.has("progressMode")) s.progressMode = TeamProgressMode.valueOf(json.get("progressMode").getAsString());
        if (json.has("rewardMode")) s.rewardMode = TeamRewardMode.valueOf(json.get("rewardMode").getAsString());
        // Gson's getAsInt and getAsBoolean throw when a value has the wrong type, and nothing here
        // checks that minTeamSize stays at or below maxTeamSize.
        if (json.has("minTeamSize")) s.minTeamSize = json.get("minTeamSize").getAsInt();
        if (json.has("maxTeamSize")) s.maxTeamSize = json.get("maxTeamSize").getAsInt();
        if (json.has("requireAllOnline")) s.requireAllOnline = json.get("requireAllOnline").getAsBoolean();
        if (json.has("allowSoloCompletion")) s.allowSoloCompletion = json.get("allowSoloCompletion").getAsBoolean();
        return s;
    }
}
