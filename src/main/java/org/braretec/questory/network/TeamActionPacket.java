/*
 * Carries one team action from a client (invite, accept, decline, leave or kick) with an optional
 * target player name and an optional team id, and carries it out on the server. handle sends each
 * action to its own handler. Every handler checks isFtbProviderActive, and when that is true it
 * turns the action into an ftbteams party command run as the sending player instead of calling the
 * matching TeamManager method. Afterwards syncTeamToPlayer pushes a fresh TeamSyncPacket to each
 * affected online player so their client view follows the change.
 */
package org.braretec.questory.network;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.mojang.brigadier.StringReader;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.team.ITeamProvider;
import org.braretec.questory.team.QuestTeam;
import org.braretec.questory.team.TeamManager;

/**
 * Client -> Server: team actions (invite/accept/decline/leave/kick).
 */
public class TeamActionPacket {
    private final Action action;
    /**
     * Set only for INVITE and KICK by the factories; it may be null and is encoded behind a
     * presence flag.
     */
    private final String targetPlayerName;
    /**
     * Set only for ACCEPT and DECLINE; the LEAVE and KICK handlers declare a local teamId that
     * shadows this field.
     */
    private final UUID teamId;

    /**
     * True only when TeamManager reports an active provider whose id is exactly "ftbteams"; any
     * other provider, or none, sends the handlers down their TeamManager paths.
     */
    private boolean isFtbProviderActive() {
        ITeamProvider active = TeamManager.getInstance().getActiveProvider();
        return active != null && "ftbteams".equals(active.getProviderId());
    }

    /**
     * Accepts only non-empty strings in which every character is one Brigadier allows in an
     * unquoted string, so a name appended to a command stays one argument. Example: "Steve_1"
     * passes, while "Steve kick" fails on the space.
     */
    private static boolean isSingleCommandWord(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            if (!StringReader.isAllowedInUnquotedString(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the command text through the server using a source taken from the player. A null server
     * skips the command and any Throwable is swallowed, so callers get no result and go on to sync
     * anyway.
     */
    private void runAsPlayer(ServerPlayer player, String command) {
        try {
            net.minecraft.server.MinecraftServer server = player.m_20194_();
            if (server != null) {
                server.m_129892_().m_230957_(player.m_20203_(), command);
            }
        } catch (Throwable ignored) {
        }
    }

    public enum Action {
        INVITE,
        ACCEPT,
        DECLINE,
        LEAVE,
        KICK
    }

    public TeamActionPacket(Action action, String targetPlayerName, UUID teamId) {
        this.action = action;
        this.targetPlayerName = targetPlayerName;
        this.teamId = teamId;
    }

    // Factory methods
    public static TeamActionPacket invite(String playerName) {
        return new TeamActionPacket(Action.INVITE, playerName, null);
    }

    public static TeamActionPacket accept(UUID teamId) {
        return new TeamActionPacket(Action.ACCEPT, null, teamId);
    }

    public static TeamActionPacket decline(UUID teamId) {
        return new TeamActionPacket(Action.DECLINE, null, teamId);
    }

    /**
     * LEAVE carries neither a name nor an id, because the handler looks up the sender's current
     * team itself.
     */
    public static TeamActionPacket leave() {
        return new TeamActionPacket(Action.LEAVE, null, null);
    }

    public static TeamActionPacket kick(String playerName) {
        return new TeamActionPacket(Action.KICK, playerName, null);
    }

    /**
     * Layout: the action, then a flag and the name only if present, then a flag and the UUID only
     * if present. decode reads the same sequence, so a null field comes back as null.
     */
    public static void encode(TeamActionPacket packet, FriendlyByteBuf buf) {
        buf.m_130068_(packet.action);
        buf.writeBoolean(packet.targetPlayerName != null);
        if (packet.targetPlayerName != null) {
            buf.m_130070_(packet.targetPlayerName);
        }
        buf.writeBoolean(packet.teamId != null);
        if (packet.teamId != null) {
            buf.m_130077_(packet.teamId);
        }
    }

    public static TeamActionPacket decode(FriendlyByteBuf buf) {
        Action action = buf.m_130066_(Action.class);
        String targetPlayerName = buf.readBoolean() ? buf.m_130277_() : null;
        UUID teamId = buf.readBoolean() ? buf.m_130259_() : null;

        return new TeamActionPacket(action, targetPlayerName, teamId);
    }

    public void handle(ServerPlayer player) {
        TeamManager teamMgr = TeamManager.getInstance();

        switch (action) {
            case INVITE:
                handleInvite(player, teamMgr);
                break;
            case ACCEPT:
                handleAccept(player, teamMgr);
                break;
            case DECLINE:
                handleDecline(player, teamMgr);
                break;
            case LEAVE:
                handleLeave(player, teamMgr);
                break;
            case KICK:
                handleKick(player, teamMgr);
                break;
        }
    }

    private void handleInvite(ServerPlayer player, TeamManager teamMgr) {
        java.util.UUID myTeamId = teamMgr.getPlayerTeamId(player.m_20148_());
        // Both paths require the sender to be in a team, and this is checked before any command is
        // built.
        if (myTeamId == null) {
            player.m_213846_(Component.m_237113_("§c[Questory] You are not in a team"));            return;
        }

        // The FTB path skips the owner check below; the command decides the outcome, and no
        // success message is sent.
        if (isFtbProviderActive()) {
            if (targetPlayerName == null || targetPlayerName.isBlank()) {
                player.m_213846_(Component.m_237113_("§c[Questory] No target player specified"));
                return;
            }

            // The name is appended raw to the command text, so it must be one unquoted word to
            // stay a single argument.
            if (!isSingleCommandWord(targetPlayerName)) {
                player.m_213846_(Component.m_237113_("§c[Questory] Invalid player name"));
                return;
            }

            // The target is looked up before the command runs and synced only if online; an
            // offline name still sends the command.
            net.minecraft.server.level.ServerPlayer target = player.m_20194_().m_6846_().m_11255_(targetPlayerName);
            runAsPlayer(player, "ftbteams party invite " + targetPlayerName);
            syncTeamToPlayer(player);
            if (target != null) {
                syncTeamToPlayer(target);
            }
            return;
        }

        // Only the non-FTB path limits invites to the team owner.
        if (!teamMgr.isTeamOwner(player.m_20148_(), myTeamId)) {
            player.m_213846_(Component.m_237113_("§c[Questory] Only the team owner can invite players"));            return;
        }

        net.minecraft.server.level.ServerPlayer target = player.m_20194_().m_6846_().m_11255_(targetPlayerName);
        if (target == null) {
            player.m_213846_(Component.m_237113_("§c[Questory] Player not found: " + targetPlayerName));            return;
        }

        // Both players are told and synced only when invitePlayer succeeds; on failure only the
        // sender gets a generic message.
        if (teamMgr.invitePlayer(myTeamId, target.m_20148_())) {
            player.m_213846_(Component.m_237113_("§a[Questory] Invited " + targetPlayerName + " to your team"));            target.m_213846_(Component.m_237113_("§e[Questory] You have been invited to join a team! Check your Team GUI or use /questory team accept"));            syncTeamToPlayer(player);
            syncTeamToPlayer(target);
        } else {
            player.m_213846_(Component.m_237113_("§c[Questory] Failed to invite player"));
        }
    }

    private void handleAccept(ServerPlayer player, TeamManager teamMgr) {
        // With FTB, a null teamId makes accept a silent no-op. Otherwise the joined team is read
        // back from TeamManager rather than assumed to be teamId, and its other online members are
        // synced.
        if (isFtbProviderActive()) {
            if (teamId != null) {
                runAsPlayer(player, "ftbteams party join " + teamId);
                syncTeamToPlayer(player);

                java.util.UUID newTeam = teamMgr.getPlayerTeamId(player.m_20148_());
                if (newTeam != null) {
                    for (java.util.UUID memberId : teamMgr.getTeamMembers(newTeam)) {
                        net.minecraft.server.level.ServerPlayer member = player.m_20194_().m_6846_().m_11259_(memberId);
                        if (member != null && !member.m_20148_().equals(player.m_20148_())) {
                            syncTeamToPlayer(member);
                        }
                    }
                }
            }
            return;
        }

        // On success each other online member gets a join notice and a sync, and the joining
        // player is synced after that loop.
        if (teamMgr.acceptInvite(player.m_20148_(), teamId)) {
            String teamName = teamMgr.getTeamName(teamId);
            player.m_213846_(Component.m_237113_("§a[Questory] You joined the team: " + teamName));
            // Notify all team members
            for (java.util.UUID memberId : teamMgr.getTeamMembers(teamId)) {
                net.minecraft.server.level.ServerPlayer member = player.m_20194_().m_6846_().m_11259_(memberId);
                if (member != null && !member.m_20148_().equals(player.m_20148_())) {
                    member.m_213846_(Component.m_237113_("§e[Questory] " + player.m_7755_().getString() + " joined the team!"));                    syncTeamToPlayer(member);
                }
            }
            // Sync to the joining player
            syncTeamToPlayer(player);
        } else {
            player.m_213846_(Component.m_237113_("§c[Questory] Failed to join team"));
        }
    }

    private void handleDecline(ServerPlayer player, TeamManager teamMgr) {
        if (isFtbProviderActive()) {
            if (teamId != null) {
                runAsPlayer(player, "ftbteams party decline " + teamId);
                syncTeamToPlayer(player);
            }
            return;
        }

        // A failed decline sends nothing, not even a sync.
        if (teamMgr.declineInvite(player.m_20148_(), teamId)) {
            player.m_213846_(Component.m_237113_("§a[Questory] Declined team invite"));
            syncTeamToPlayer(player);
        }
    }

    private void handleLeave(ServerPlayer player, TeamManager teamMgr) {
        java.util.UUID teamId = teamMgr.getPlayerTeamId(player.m_20148_());
        if (teamId == null) {
            player.m_213846_(Component.m_237113_("§c[Questory] You are not in a team"));            return;
        }

        // The leave command runs first; then the other online members listed under the team id
        // read before the command are synced, and the leaver last.
        if (isFtbProviderActive()) {
            runAsPlayer(player, "ftbteams party leave");

            Set<java.util.UUID> membersBefore = teamMgr.getTeamMembers(teamId);
            for (java.util.UUID memberId : membersBefore) {
                if (memberId.equals(player.m_20148_())) continue;
                net.minecraft.server.level.ServerPlayer member =
                    player.m_20194_().m_6846_().m_11259_(memberId);
                if (member != null) {
                    syncTeamToPlayer(member);
                }
            }

            syncTeamToPlayer(player);
            return;
        }

        // The name and member set are read before leaveTeam, so the message and the notice loop
        // still have them after the sender leaves.
        String teamName = teamMgr.getTeamName(teamId);
        Set<java.util.UUID> membersBefore = teamMgr.getTeamMembers(teamId);

        if (teamMgr.leaveTeam(player.m_20148_())) {
            player.m_213846_(Component.m_237113_("§a[Questory] You left the team: " + teamName));
            // Notify other team members
            for (java.util.UUID memberId : membersBefore) {
                if (!memberId.equals(player.m_20148_())) {
                    net.minecraft.server.level.ServerPlayer member =
                        player.m_20194_().m_6846_().m_11259_(memberId);
                    if (member != null) {
                        member.m_213846_(Component.m_237113_("§e[Questory] " + player.m_7755_().getString() + " left the team"));                        syncTeamToPlayer(member);
                    }
                }
            }
            syncTeamToPlayer(player);
        }
    }

    private void handleKick(ServerPlayer player, TeamManager teamMgr) {
        java.util.UUID teamId = teamMgr.getPlayerTeamId(player.m_20148_());
        if (teamId == null) {
            player.m_213846_(Component.m_237113_("§c[Questory] You are not in a team"));            return;
        }

        if (isFtbProviderActive()) {
            if (targetPlayerName == null || targetPlayerName.isBlank()) {
                player.m_213846_(Component.m_237113_("§c[Questory] No target player specified"));
                return;
            }

            if (!isSingleCommandWord(targetPlayerName)) {
                player.m_213846_(Component.m_237113_("§c[Questory] Invalid player name"));
                return;
            }

            // As with invite, the FTB kick never calls kickPlayer and sends no success message;
            // the target, if online, and the sender are synced whatever the command did.
            runAsPlayer(player, "ftbteams party kick " + targetPlayerName);

            net.minecraft.server.level.ServerPlayer target = player.m_20194_().m_6846_().m_11255_(targetPlayerName);
            if (target != null) {
                syncTeamToPlayer(target);
            }
            syncTeamToPlayer(player);
            return;
        }

        // The non-FTB path can kick only online players, because the target UUID comes from the
        // online player list; kickPlayer also receives the sender's id.
        net.minecraft.server.level.ServerPlayer target = player.m_20194_().m_6846_().m_11255_(targetPlayerName);
        java.util.UUID targetId = target != null ? target.m_20148_() : null;
        if (targetId == null) {
            player.m_213846_(Component.m_237113_("§c[Questory] Player must be online to kick"));            return;
        }

        // On success the target is told and synced before the sender.
        if (teamMgr.kickPlayer(teamId, targetId, player.m_20148_())) {
            player.m_213846_(Component.m_237113_("§a[Questory] Kicked " + targetPlayerName + " from the team"));
            if (target != null) {
                target.m_213846_(Component.m_237113_("§c[Questory] You were kicked from the team"));                syncTeamToPlayer(target);
            }
            syncTeamToPlayer(player);
        } else {
            player.m_213846_(Component.m_237113_("§c[Questory] Failed to kick player"));
        }
    }

    /**
     * Builds one player's client team view (their team, pending invites and pending reward count)
     * and sends it as a TeamSyncPacket.
     */
    private void syncTeamToPlayer(ServerPlayer player) {
        TeamManager teamMgr = TeamManager.getInstance();
        org.braretec.questory.team.PendingRewardManager pendingMgr = org.braretec.questory.team.PendingRewardManager.getInstance();

        java.util.UUID teamId = teamMgr.getPlayerTeamId(player.m_20148_());
        QuestTeam team = null;
        if (teamId != null) {
            team = teamMgr.getTeam(teamId);
            // A team missing from TeamManager's own lookup falls back to
            // buildExternalTeamSnapshot; if that also returns null, the packet carries no team.
            if (team == null) {
                team = teamMgr.buildExternalTeamSnapshot(teamId);
            }
        }

        // Build pending invites list
        Set<java.util.UUID> inviteIds = teamMgr.getPendingInvites(player.m_20148_());
        List<org.braretec.questory.team.TeamInviteInfo> inviteInfos = new java.util.ArrayList<>();
        for (java.util.UUID inviteTeamId : inviteIds) {
            QuestTeam inviteTeam = teamMgr.getTeam(inviteTeamId);
            if (inviteTeam == null) {
                inviteTeam = teamMgr.buildExternalTeamSnapshot(inviteTeamId);
            }
            // Invites whose team cannot be resolved either way are dropped from the list.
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

        // Get pending rewards count
        int rewardCount = pendingMgr.getPendingRewardCount(player.m_20148_());

        org.braretec.questory.network.TeamSyncPacket syncPacket =
            new org.braretec.questory.network.TeamSyncPacket(team, player.m_20148_(), inviteInfos, rewardCount);

        NetworkManager.sendToClient(player, syncPacket);
    }

    private String getPlayerName(net.minecraft.server.MinecraftServer server, java.util.UUID playerId) {
        net.minecraft.server.level.ServerPlayer player = server.m_6846_().m_11259_(playerId);
        if (player != null) {
            return player.m_7755_().getString();
        }
        // An owner who is not online is shown by the first eight characters of their UUID string.
        // For example, 123e4567-e89b-12d3-a456-426614174000 becomes 123e4567.
        return playerId.toString().substring(0, 8); // Fallback to partial UUID
    }
}
