/*
 * Holds one team's membership in a list that never holds a player twice, with the owner added
 * first. Only classes of this package can add or remove members, so TeamManager can keep its
 * player-to-team index in step with the list. toJson and fromJson round-trip the team, rebuilding
 * through the constructor so that the owner is listed even when the stored members omit it.
 */
package org.braretec.questory.team;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A team: id, name, owner, members in join order (the owner is always a member) and settings.
 */
public class QuestTeam {
    private final UUID teamId;
    private final String teamName;
    private UUID owner;
    private final List<UUID> members = new ArrayList<>();
    /**
     * Starts at the default limit of 10; fromJson overwrites it only when the stored settings name
     * a limit.
     */
    private final TeamSettings settings = new TeamSettings();

    public QuestTeam(UUID teamId, String teamName, UUID owner) {
        this.teamId = teamId;
        this.teamName = teamName;
        this.owner = owner;
        // A null owner leaves the member list empty; buildExternalTeamSnapshot passes one when the
        // provider reports no owner.
        if (owner != null) {
            members.add(owner);
        }
    }

    public UUID getTeamId() { return teamId; }
    public String getTeamName() { return teamName; }
    public UUID getOwner() { return owner; }
    public TeamSettings getSettings() { return settings; }

    public List<UUID> getMembers() {
        // A read-only view, not a copy: it follows later additions and removals.
        return Collections.unmodifiableList(members);
    }

    public int getMemberCount() {
        return members.size();
    }

    public boolean isMember(UUID playerId) {
        return members.contains(playerId);
    }

    public boolean isOwner(UUID playerId) {
        return owner != null && owner.equals(playerId);
    }

    /**
     * Callers check membership first; the new owner is added if not yet listed.
     */
    public void setOwner(UUID newOwner) {
        this.owner = newOwner;
        if (newOwner != null && !members.contains(newOwner)) {
            members.add(newOwner);
        }
    }

    boolean addMember(UUID playerId) {
        // The duplicate check keeps the members unique while preserving join order.
        if (members.contains(playerId)) return false;
        return members.add(playerId);
    }

    boolean removeMember(UUID playerId) {
        // Removing the owner does not clear or change owner; the caller picks a new one.
        return members.remove(playerId);
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("teamId", teamId.toString());
        json.addProperty("teamName", teamName);
        // The owner key is omitted when owner is null, and fromJson then reads it back as null.
        if (owner != null) json.addProperty("owner", owner.toString());
        JsonArray arr = new JsonArray();
        for (UUID m : members) arr.add(m.toString());
        json.add("members", arr);
        JsonObject s = new JsonObject();
        s.addProperty("maxMembers", settings.maxMembers);
        json.add("settings", s);
        return json;
    }

    public static QuestTeam fromJson(JsonObject json) {
        UUID owner = json.has("owner") ? UUID.fromString(json.get("owner").getAsString()) : null;
        QuestTeam team = new QuestTeam(UUID.fromString(json.get("teamId").getAsString()),
            json.has("teamName") ? json.get("teamName").getAsString() : "", owner);
        if (json.has("members")) {
            for (JsonElement e : json.getAsJsonArray("members")) {
                // The constructor already listed the owner, so addMember skips it here and the
                // other members keep their stored order.
                team.addMember(UUID.fromString(e.getAsString()));
            }
        }
        if (json.has("settings") && json.getAsJsonObject("settings").has("maxMembers")) {
            team.settings.maxMembers = json.getAsJsonObject("settings").get("maxMembers").getAsInt();
        }
        return team;
    }

    /**
     * Team-wide settings; the member limit is the only one.
     */
    public static class TeamSettings {
        private int maxMembers = 10;

        public int getMaxMembers() { return maxMembers; }
        public void setMaxMembers(int maxMembers) { this.maxMembers = maxMembers; }
    }
}
