/*
 * Keeps each client's team view current by pushing a TeamSyncPacket whenever FTB Teams reports a
 * login or a team change. init registers the two TeamEvent listeners, and both funnel into
 * syncTeamToPlayer. That method assembles the player's team, pending invites and pending reward
 * count from the TeamManager and PendingRewardManager singletons and sends them through
 * NetworkManager. On a team change the sync fans out to the player, the other current members and
 * the previous team's members, skipping any UUID the server can't resolve to a ServerPlayer.
 * Nothing is synced until init has registered these listeners.
 */
package org.braretec.questory.integration;

import dev.ftb.mods.ftbteams.api.event.TeamEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.network.NetworkManager;
import org.braretec.questory.network.TeamSyncPacket;
import org.braretec.questory.team.PendingRewardManager;
import org.braretec.questory.team.QuestTeam;
import org.braretec.questory.team.TeamInviteInfo;
import org.braretec.questory.team.TeamManager;

public class FTBTeamsIntegration {

    public static void init() {
        // Sync team data to the player on login
        TeamEvent.PLAYER_LOGGED_IN.register(event -> {
            ServerPlayer player = event.getPlayer();
            if (player != null) {
                syncTeamToPlayer(player);
            }
        });

        // Player changed teams
        TeamEvent.PLAYER_CHANGED.register(event -> {
            ServerPlayer player = event.getPlayer();
            if (player != null) {
                syncTeamToPlayer(player);

                // Also update other team members in case team composition changed
                TeamManager tm = TeamManager.getInstance();
                UUID teamId = tm.getPlayerTeamId(player.m_20148_());
                if (teamId != null) {
                    for (UUID memberId : tm.getTeamMembers(teamId)) {
                        // The changing player was already synced above, so their own UUID is
                        // skipped to avoid sending a second packet.
                        if (!memberId.equals(player.m_20148_())) {
                            ServerPlayer member = player.m_20194_().m_6846_().m_11259_(memberId);
                            if (member != null) {
                                syncTeamToPlayer(member);
                            }
                        }
                    }
                }

                // Also update the previous team members if they left a team
                event.getPreviousTeam().ifPresent(prevTeam -> {
                    Set<UUID> prevMembers = new HashSet<>(prevTeam.getMembers());
                    for (UUID prevMemberId : prevMembers) {
                        ServerPlayer prevMember = player.m_20194_().m_6846_().m_11259_(prevMemberId);
                        if (prevMember != null) {
                            syncTeamToPlayer(prevMember);
                        }
                    }
                });
            }
        });
    }

    /**
     * Broadcast team update to all team members.
     */
    private static void broadcastToTeamMembers(ServerPlayer player) {
        // Performs the same fan-out as the team-change listener: every current teammate except the
        // given player gets syncTeamToPlayer, and a player with no team id triggers nothing.
        TeamManager tm = TeamManager.getInstance();
        UUID teamId = tm.getPlayerTeamId(player.m_20148_());

        if (teamId != null) {
            // Get all team members and sync to each
            for (UUID memberId : tm.getTeamMembers(teamId)) {
                if (!memberId.equals(player.m_20148_())) {
                    ServerPlayer member = player.m_20194_().m_6846_().m_11259_(memberId);
                    if (member != null) {
                        syncTeamToPlayer(member);
                    }
                }
            }
        }
    }

    /**
     * Syncs complete team data to a player's client.
     */
    private static void syncTeamToPlayer(ServerPlayer player) {
        TeamManager teamMgr = TeamManager.getInstance();
        PendingRewardManager pendingMgr = PendingRewardManager.getInstance();

        // Get player's team
        UUID teamId = teamMgr.getPlayerTeamId(player.m_20148_());
        QuestTeam team = null;
        if (teamId != null) {
            // A team missing from TeamManager's cache falls back to buildExternalTeamSnapshot. If
            // the player has no team id, or that lookup returns null, the packet carries a null
            // team.
            team = teamMgr.getTeam(teamId);
            if (team == null) {
                team = teamMgr.buildExternalTeamSnapshot(teamId);
            }
        }

        // Get pending invites (full team info)
        Set<UUID> inviteIds = teamMgr.getPendingInvites(player.m_20148_());
        List<TeamInviteInfo> inviteInfos = new ArrayList<>();

        for (UUID inviteTeamId : inviteIds) {
            QuestTeam inviteTeam = teamMgr.getTeam(inviteTeamId);

            // If not found in cache, try to build from FTB Teams
            if (inviteTeam == null) {
                inviteTeam = teamMgr.buildExternalTeamSnapshot(inviteTeamId);
            }

            // Invites whose team resolves through neither lookup are dropped, so inviteInfos can
            // be shorter than the set from getPendingInvites.
            if (inviteTeam != null) {
                String ownerName = getPlayerName(player.m_20194_(), inviteTeam.getOwner());
                TeamInviteInfo info = new TeamInviteInfo(
                        inviteTeamId,
                        inviteTeam.getTeamName(),
                        ownerName,
                        inviteTeam.getMemberCount()
                );
                inviteInfos.add(info);
            }
        }

        // Get pending reward count
        int rewardCount = pendingMgr.getPendingRewardCount(player.m_20148_());

        // Send complete team sync packet
        TeamSyncPacket syncPacket = new TeamSyncPacket(team, player.m_20148_(), inviteInfos, rewardCount);
        // One packet carries the possibly null team, the player's UUID, the resolved invites and
        // the reward count together.
        NetworkManager.sendToClient(player, syncPacket);
    }

    /**
     * Helper to get player name from server.
     */
    private static String getPlayerName(MinecraftServer server, UUID playerId) {
        // An owner the server can't resolve to a ServerPlayer falls back to the first 8 characters
        // of the UUID string; for example, 123e4567-e89b-12d3-a456-426614174000 becomes 123e4567.
        ServerPlayer p = server.m_6846_().m_11259_(playerId);
        if (p != null) {
            return p.m_7755_().getString();
        }
        // Fallback to UUID substring
        return playerId.toString().substring(0, 8);
    }
}
