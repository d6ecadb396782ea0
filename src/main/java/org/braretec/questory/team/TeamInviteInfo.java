/*
 * Immutable value of four display fields with a JSON round trip. When reading back, only teamId
 * must be present; the name fields default to empty strings and the member count to 0.
 */
package org.braretec.questory.team;

import com.google.gson.JsonObject;

import java.util.UUID;

/**
 * What a client is shown about one pending team invite.
 */
public class TeamInviteInfo {
    private final UUID teamId;
    private final String teamName;
    private final String ownerName;
    /**
     * The count at the time the info was built; it is final and does not follow later changes to
     * the team.
     */
    private final int memberCount;

    public TeamInviteInfo(UUID teamId, String teamName, String ownerName, int memberCount) {
        this.teamId = teamId;
        this.teamName = teamName;
        this.ownerName = ownerName;
        this.memberCount = memberCount;
    }

    public UUID getTeamId() { return teamId; }
    public String getTeamName() { return teamName; }
    public String getOwnerName() { return ownerName; }
    public int getMemberCount() { return memberCount; }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("teamId", teamId.toString());
        json.addProperty("teamName", teamName);
        json.addProperty("ownerName", ownerName);
        json.addProperty("memberCount", memberCount);
        return json;
    }

    public static TeamInviteInfo fromJson(JsonObject json) {
        return new TeamInviteInfo(
            UUID.fromString(json.get("teamId").getAsString()),
            json.has("teamName") ? json.get("teamName").getAsString() : "",
            json.has("ownerName") ? json.get("ownerName").getAsString() : "",
            json.has("memberCount") ? json.get("memberCount").getAsInt() : 0);
    }
}
