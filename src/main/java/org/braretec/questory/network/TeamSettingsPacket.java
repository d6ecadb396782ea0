/*
 * Carries one owner-only team setting change from client to server and applies it. Three static
 * factories build a packet for one SettingType each and fill only the field that type uses. handle
 * requires the sender to be in a team, to own it, and to have that team held locally by
 * TeamManager before dispatching on the type. Max-member and ownership changes are saved through
 * saveTeamProgress and re-synced to every online member. Disbanding sends each online member an
 * empty sync before deleting the team.
 */
package org.braretec.questory.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.team.QuestTeam;
import org.braretec.questory.team.TeamManager;

/**
 * Client-to-server packet for team settings changes
 */
public class TeamSettingsPacket {
    
    /**
     * Chooses both the handler and which of the two value fields matters.
     */
    private final SettingType type;
    /**
     * Used only by MAX_MEMBERS; the other factories set it to 0, but it is still always encoded.
     */
    private final int intValue;
    /**
     * Used only by TRANSFER_OWNERSHIP and null otherwise, which is why it is encoded behind a
     * presence flag.
     */
    private final UUID uuidValue;
    
    public enum SettingType {
        MAX_MEMBERS,
        TRANSFER_OWNERSHIP,
        DISBAND_TEAM
    }
    
    /**
     * Private, so packets are built only through the factories, which keep the type and value
     * fields consistent.
     */
    private TeamSettingsPacket(SettingType type, int intValue, UUID uuidValue) {
        this.type = type;
        this.intValue = intValue;
        this.uuidValue = uuidValue;
    }
    
    public static TeamSettingsPacket setMaxMembers(int maxMembers) {
        return new TeamSettingsPacket(SettingType.MAX_MEMBERS, maxMembers, null);
    }
    
    public static TeamSettingsPacket transferOwnership(UUID newOwnerId) {
        return new TeamSettingsPacket(SettingType.TRANSFER_OWNERSHIP, 0, newOwnerId);
    }
    
    public static TeamSettingsPacket disbandTeam() {
        return new TeamSettingsPacket(SettingType.DISBAND_TEAM, 0, null);
    }
    
    /**
     * Layout: enum, int, a presence flag, then the UUID only if the flag is true. decode reads
     * back in the same order.
     */
    public static void encode(TeamSettingsPacket packet, FriendlyByteBuf buf) {
        buf.m_130068_(packet.type);
        buf.writeInt(packet.intValue);
        buf.writeBoolean(packet.uuidValue != null);
        if (packet.uuidValue != null) {
            buf.m_130077_(packet.uuidValue);
        }
    }
    
    public static TeamSettingsPacket decode(FriendlyByteBuf buf) {
        SettingType type = buf.m_130066_(SettingType.class);
        int intValue = buf.readInt();
        UUID uuidValue = buf.readBoolean() ? buf.m_130259_() : null;
        return new TeamSettingsPacket(type, intValue, uuidValue);
    }
    
    /**
     * Ownership is checked against the sender's current team id from TeamManager, never against
     * anything sent in the packet, so a client can only change settings of the team it actually
     * owns.
     */
    public void handle(ServerPlayer player) {
        TeamManager teamMgr = TeamManager.getInstance();
        UUID teamId = teamMgr.getPlayerTeamId(player.m_20148_());
        
        if (teamId == null) {
            player.m_213846_(Component.m_237113_("§c[Questory] You are not in a team"));
            return;
        }
        
        // Check if player is team owner
        if (!teamMgr.isTeamOwner(player.m_20148_(), teamId)) {
            player.m_213846_(Component.m_237113_("§c[Questory] Only the team owner can modify settings"));
            return;
        }
        
        QuestTeam team = teamMgr.getTeam(teamId);
        // A team id with no local QuestTeam, for example one kept by an external provider, ends
        // the request here with no notice to the player.
        if (team == null) {
            return;
        }
        
        switch (type) {
            case MAX_MEMBERS -> handleMaxMembers(player, team);
            case TRANSFER_OWNERSHIP -> handleTransferOwnership(player, team, teamMgr);
            case DISBAND_TEAM -> handleDisbandTeam(player, team, teamMgr);
        }
    }
    
    private void handleMaxMembers(ServerPlayer player, QuestTeam team) {
        // The requested value is clamped before validation: 150 becomes 100, and 0 or -5 become 1.
        int newMax = Math.max(1, Math.min(intValue, 100)); // Clamp between 1 and 100
        
        // Even after clamping, the limit may not drop below the current size; a team of 4 asking
        // for 3 is refused and nothing is saved.
        if (newMax < team.getMemberCount()) {
            player.m_213846_(Component.m_237113_(
                "§c[Questory] Cannot set max members below current member count (" + team.getMemberCount() + ")"));
            return;
        }
        
        // Update settings
        team.getSettings().setMaxMembers(newMax);
        
        // Save changes
        TeamManager.getInstance().saveTeamProgress(team.getTeamId());
        
        player.m_213846_(Component.m_237113_(
            "§a[Questory] Team max members set to " + newMax));
        
        // Sync to all team members
        syncTeamToAllMembers(team, player.m_20194_());
    }
    
    private void handleTransferOwnership(ServerPlayer player, QuestTeam team, TeamManager teamMgr) {
        if (uuidValue == null) {
            player.m_213846_(Component.m_237113_("§c[Questory] Invalid player ID"));
            return;
        }
        
        // The target must already be a member, and the current owner is refused, so a transfer
        // always moves ownership to a different existing member.
        if (!team.isMember(uuidValue)) {
            player.m_213846_(Component.m_237113_("§c[Questory] Player is not a member of this team"));
            return;
        }
        
        if (team.isOwner(uuidValue)) {
            player.m_213846_(Component.m_237113_("§c[Questory] That player is already the owner"));
            return;
        }
        
        // Transfer ownership
        team.setOwner(uuidValue);
        
        // Save changes
        teamMgr.saveTeamProgress(team.getTeamId());
        
        // Resolved after the save, so an offline new owner is shown by the first eight characters
        // of their UUID.
        String newOwnerName = getPlayerName(player.m_20194_(), uuidValue);
        player.m_213846_(Component.m_237113_(
            "§a[Questory] Transferred team ownership to " + newOwnerName));
        
        // Notify new owner
        net.minecraft.server.level.ServerPlayer newOwner = player.m_20194_().m_6846_().m_11259_(uuidValue);
        if (newOwner != null) {
            newOwner.m_213846_(Component.m_237113_(
                "§e[Questory] You are now the owner of team: " + team.getTeamName()));
        }
        
        // Sync to all team members
        syncTeamToAllMembers(team, player.m_20194_());
    }
    
    /**
     * Notices and empty syncs go out while the member list is still intact, before deleteTeam
     * runs. Only online members get them, each synced with a null team so their client drops it.
     * The disbanding player gets the final success notice after deletion.
     */
    private void handleDisbandTeam(ServerPlayer player, QuestTeam team, TeamManager teamMgr) {
        String teamName = team.getTeamName();
        
        // Notify all team members
        for (UUID memberId : team.getMembers()) {
            net.minecraft.server.level.ServerPlayer member = player.m_20194_().m_6846_().m_11259_(memberId);
            if (member != null) {
                member.m_213846_(Component.m_237113_(
                    "§c[Questory] Team '" + teamName + "' has been disbanded"));
                
                // Send empty team sync
                syncTeamToPlayer(member, null);
            }
        }
        
        // Delete the team
        teamMgr.deleteTeam(team.getTeamId());
        
        player.m_213846_(Component.m_237113_("§a[Questory] Team disbanded successfully"));
    }
    
    /**
     * Offline members are skipped and get no packet.
     */
    private void syncTeamToAllMembers(QuestTeam team, net.minecraft.server.MinecraftServer server) {
        TeamManager teamMgr = TeamManager.getInstance();
        org.braretec.questory.team.PendingRewardManager pendingMgr = 
            org.braretec.questory.team.PendingRewardManager.getInstance();
        
        for (UUID memberId : team.getMembers()) {
            net.minecraft.server.level.ServerPlayer member = server.m_6846_().m_11259_(memberId);
            if (member != null) {
                syncTeamToPlayer(member, team);
            }
        }
    }
    
    /**
     * Sends the given team as-is, with null meaning no team, rather than looking it up again.
     * Invites resolve only through getTeam here, so invites to teams not held locally are left
     * out. The reward count is fetched fresh for each player.
     */
    private void syncTeamToPlayer(ServerPlayer player, QuestTeam team) {
        TeamManager teamMgr = TeamManager.getInstance();
        org.braretec.questory.team.PendingRewardManager pendingMgr = 
            org.braretec.questory.team.PendingRewardManager.getInstance();
        
        // Get pending invites
        var inviteIds = teamMgr.getPendingInvites(player.m_20148_());
        java.util.List<org.braretec.questory.team.TeamInviteInfo> inviteInfos = new java.util.ArrayList<>();
        
        for (java.util.UUID inviteTeamId : inviteIds) {
            QuestTeam inviteTeam = teamMgr.getTeam(inviteTeamId);
            if (inviteTeam != null) {
                String ownerName = getPlayerName(player.m_20194_(), inviteTeam.getOwner());
                org.braretec.questory.team.TeamInviteInfo info = new org.braretec.questory.team.TeamInviteInfo(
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
        
        // Build and send sync packet
        TeamSyncPacket syncPacket = new TeamSyncPacket(team, player.m_20148_(), inviteInfos, rewardCount);
        NetworkManager.sendToClient(player, syncPacket);
    }
    
    /**
     * Same fallback as in the create packet: the online player's name, otherwise the first eight
     * UUID characters.
     */
    private String getPlayerName(net.minecraft.server.MinecraftServer server, UUID playerId) {
        net.minecraft.server.level.ServerPlayer player = server.m_6846_().m_11259_(playerId);
        if (player != null) {
            return player.m_7755_().getString();
        }
        return playerId.toString().substring(0, 8);
    }
}
