/*
 * Keeps the client's team state as one shared instance whose fields are simply replaced by their
 * setters, with no notification; the queries derive their answers from those fields. isTeamOwner
 * combines the team with a separately set player id, so both setters must have run before its
 * answer means anything.
 */
package org.braretec.questory.client;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.braretec.questory.team.QuestTeam;
import org.braretec.questory.team.TeamInviteInfo;

/**
 * The client's copy of its team state, overwritten by every TeamSyncPacket.
 */
public class ClientTeamManager {
    private static final ClientTeamManager INSTANCE = new ClientTeamManager();

    private QuestTeam currentTeam;
    private UUID currentPlayerId;
    private List<TeamInviteInfo> pendingInvites = new ArrayList<>();
    private int pendingRewardCount;

    private ClientTeamManager() {
    }

    public static ClientTeamManager getInstance() {
        return INSTANCE;
    }

    public QuestTeam getCurrentTeam() { return currentTeam; }
    public void setCurrentTeam(QuestTeam team) { this.currentTeam = team; }

    public void setCurrentPlayerId(UUID playerId) { this.currentPlayerId = playerId; }

    public boolean isInTeam() {
        return currentTeam != null;
    }

    public boolean isTeamOwner() {
        return currentTeam != null && currentTeam.isOwner(currentPlayerId);
    }

    /**
     * null when not in a team.
     */
    public String getTeamName() {
        return currentTeam != null ? currentTeam.getTeamName() : null;
    }

    /**
     * Returns the live list, not a copy, so changes a caller makes to it show up in the invite
     * counts below.
     */
    public List<TeamInviteInfo> getPendingInvites() { return pendingInvites; }

    public void setPendingInvites(List<TeamInviteInfo> invites) {
        // Copies the argument and turns null into an empty list, so pendingInvites is never null
        // and the count methods need no check.
        this.pendingInvites = invites != null ? new ArrayList<>(invites) : new ArrayList<>();
    }

    public boolean hasPendingInvites() { return !pendingInvites.isEmpty(); }
    public int getPendingInviteCount() { return pendingInvites.size(); }

    public int getPendingRewardCount() { return pendingRewardCount; }
    public void setPendingRewardCount(int count) { this.pendingRewardCount = count; }
}
