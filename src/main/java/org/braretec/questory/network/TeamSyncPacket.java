/*
 * Carries a full team view from server to client: the player's team, or null, their own id, the
 * teams that have invited them, and their pending reward count. The team and each invite travel as
 * JSON strings made by their toJson and rebuilt with fromJson, framed by a presence flag and a
 * count. handle copies all four values into the client-side ClientTeamManager, replacing what it
 * held before.
 */
package org.braretec.questory.network;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

import org.braretec.questory.client.ClientTeamManager;
import org.braretec.questory.team.QuestTeam;
import org.braretec.questory.team.TeamInviteInfo;

/**
 * Server-to-client packet for syncing team data
 */
public class TeamSyncPacket {
    
    private static final Gson GSON = new Gson();
    
    private final QuestTeam team;
    private final UUID playerId;
    private final List<TeamInviteInfo> pendingInvites;
    private final int pendingRewardCount;
    
    public TeamSyncPacket(QuestTeam team, UUID playerId, List<TeamInviteInfo> pendingInvites, int pendingRewardCount) {
        this.team = team;
        this.playerId = playerId;
        // A null invite list is replaced by an empty one, so encode can always write its size.
        this.pendingInvites = pendingInvites != null ? pendingInvites : new ArrayList<>();
        this.pendingRewardCount = pendingRewardCount;
    }
    
    /**
     * Layout: a team flag, then the team JSON, then playerId, the invite count, one JSON string
     * per invite, and finally the reward count. decode depends on this exact order.
     */
    public static void encode(TeamSyncPacket packet, FriendlyByteBuf buf) {
        // Encode team (can be null if player has no team)
        buf.writeBoolean(packet.team != null);
        if (packet.team != null) {
            JsonObject json = packet.team.toJson();
            String jsonString = GSON.toJson(json);
            buf.m_130070_(jsonString);
        }
        
        // Encode other fields
        buf.m_130077_(packet.playerId);
        buf.writeInt(packet.pendingInvites.size());
        for (TeamInviteInfo invite : packet.pendingInvites) {
            JsonObject inviteJson = invite.toJson();
            buf.m_130070_(GSON.toJson(inviteJson));
        }
        buf.writeInt(packet.pendingRewardCount);
    }
    
    /**
     * The invite count read from the buffer drives the loop, so the number of JSON strings read
     * always matches what encode wrote.
     */
    public static TeamSyncPacket decode(FriendlyByteBuf buf) {
        // Decode team
        QuestTeam team = null;
        if (buf.readBoolean()) {
            String jsonString = buf.m_130277_();
            JsonObject json = GSON.fromJson(jsonString, JsonObject.class);
            team = QuestTeam.fromJson(json);
        }
        
        // Decode other fields
        UUID playerId = buf.m_130259_();
        int inviteCount = buf.readInt();
        List<TeamInviteInfo> pendingInvites = new ArrayList<>();
        for (int i = 0; i < inviteCount; i++) {
            String inviteJsonStr = buf.m_130277_();
            JsonObject inviteJson = GSON.fromJson(inviteJsonStr, JsonObject.class);
            pendingInvites.add(TeamInviteInfo.fromJson(inviteJson));
        }
        int pendingRewardCount = buf.readInt();
        
        return new TeamSyncPacket(team, playerId, pendingInvites, pendingRewardCount);
    }
    
    /**
     * A null team is stored as-is, which clears any team the client held before; the invite list
     * replaces the old list rather than adding to it.
     */
    public void handle() {
        // This runs on the client
        ClientTeamManager clientMgr = ClientTeamManager.getInstance();
        clientMgr.setCurrentTeam(team);
        clientMgr.setCurrentPlayerId(playerId);
        clientMgr.setPendingInvites(pendingInvites);
        clientMgr.setPendingRewardCount(pendingRewardCount);
        
        // Log for debugging
        System.out.println("[Questory Client] Team data synced: " + 
            (team != null ? team.getTeamName() : "no team"));
    }
    
    public QuestTeam getTeam() {
        return team;
    }
    
    public UUID getPlayerId() {
        return playerId;
    }
    
    public List<TeamInviteInfo> getPendingInvites() {
        return pendingInvites;
    }
    
    public int getPendingRewardCount() {
        return pendingRewardCount;
    }
}
