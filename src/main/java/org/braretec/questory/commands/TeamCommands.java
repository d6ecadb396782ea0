/*
 * Registers a tree of team subcommands under the questify root with Brigadier and implements each
 * one as a static handler. Every handler gets the calling ServerPlayer from the command source. It
 * then reads or changes team state through the TeamManager singleton, or PendingRewardManager for
 * rewards, and reports the outcome as colored Component messages. Handlers mostly return 1 when
 * the request went through and 0 when it was refused. Most team rules are left to TeamManager, and
 * handlers only check a few preconditions before delegating.
 */
package org.braretec.questory.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.config.QuestoryConfig;
import org.braretec.questory.team.PendingRewardManager;
import org.braretec.questory.team.QuestTeam;
import org.braretec.questory.team.TeamManager;

/**
 * Commands for team management.
 */
public class TeamCommands {
    
    /**
     * Adds nine subcommands under questify team to the given dispatcher. The invite and kick
     * arguments are resolved through EntityArgument before the handler runs, so those handlers
     * receive a ServerPlayer object rather than a raw name.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("questify")
            .then(Commands.m_82127_("team")
                .then(Commands.m_82127_("create")
                    .then(Commands.m_82129_("name", StringArgumentType.string())
                        .executes(ctx -> createTeam(ctx, StringArgumentType.getString(ctx, "name")))))
                .then(Commands.m_82127_("invite")
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> invitePlayer(ctx, EntityArgument.m_91474_(ctx, "player")))))
                .then(Commands.m_82127_("accept")
                    .executes(TeamCommands::acceptInvite))
                .then(Commands.m_82127_("decline")
                    .executes(TeamCommands::declineInvite))
                .then(Commands.m_82127_("leave")
                    .executes(TeamCommands::leaveTeam))
                .then(Commands.m_82127_("kick")
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> kickPlayer(ctx, EntityArgument.m_91474_(ctx, "player")))))
                .then(Commands.m_82127_("info")
                    .executes(TeamCommands::showTeamInfo))
                .then(Commands.m_82127_("list")
                    .executes(TeamCommands::listTeams))
                .then(Commands.m_82127_("rewards")
                    .executes(TeamCommands::checkPendingRewards)))
        );
    }
    
    /**
     * Creates a team owned by the caller. It refuses when the team system is off or the caller
     * already belongs to a team. A null from TeamManager.createTeam is also treated as failure, so
     * any refusal inside TeamManager still yields 0 and an error message.
     */
    private static int createTeam(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        QuestoryConfig cfg = QuestoryConfig.getInstance();
        
        // This check comes first, so when the system is disabled the caller gets this message even
        // if they are already in a team.
        if (!cfg.teamSystemEnabled) {
            player.m_213846_(Component.m_237113_("§c[Questify] Team system is disabled"));
            return 0;
        }
        
        // Check if player is already in a team
        UUID existingTeam = TeamManager.getInstance().getPlayerTeamId(player.m_20148_());
        // A non-null team id counts as membership, and createTeam is never called in that case.
        if (existingTeam != null) {
            player.m_213846_(Component.m_237113_("§c[Questify] You are already in a team! Use /questory team leave first."));
            return 0;
        }
        
        QuestTeam team = TeamManager.getInstance().createTeam(name, player.m_20148_());
        if (team == null) {
            player.m_213846_(Component.m_237113_("§c[Questify] Team creation is disabled or failed"));
            return 0;
        }
        
        player.m_213846_(Component.m_237113_("§a[Questify] Team '" + name + "' created successfully!"));
        return 1;
    }
    
    /**
     * Only the owner of the caller's team may invite. The target gets a message only when
     * TeamManager.invitePlayer returns true. On false only the inviter is told, and the reason is
     * not distinguished.
     */
    private static int invitePlayer(CommandContext<CommandSourceStack> ctx, ServerPlayer target) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        UUID teamId = TeamManager.getInstance().getPlayerTeamId(player.m_20148_());
        
        if (teamId == null) {
            player.m_213846_(Component.m_237113_("§c[Questify] You are not in a team"));
            return 0;
        }
        
        // Membership is checked before ownership, so a caller without a team gets the more
        // specific message.
        if (!TeamManager.getInstance().isTeamOwner(player.m_20148_(), teamId)) {
            player.m_213846_(Component.m_237113_("§c[Questify] Only the team owner can invite players"));
            return 0;
        }
        
        if (TeamManager.getInstance().invitePlayer(teamId, target.m_20148_())) {
            player.m_213846_(Component.m_237113_("§a[Questify] Invited " + target.m_7755_().getString() + " to your team"));
            target.m_213846_(Component.m_237113_("§e[Questify] You have been invited to join a team! Use /questory team accept"));
            return 1;
        } else {
            player.m_213846_(Component.m_237113_("§c[Questify] Failed to invite player (already in a team?)"));
            return 0;
        }
    }
    
    /**
     * Joins the team of one pending invite and then tells the other members who are online.
     */
    private static int acceptInvite(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        Set<UUID> invites = TeamManager.getInstance().getPendingInvites(player.m_20148_());
        
        if (invites.isEmpty()) {
            player.m_213846_(Component.m_237113_("§c[Questify] You have no pending team invites"));
            return 0;
        }
        
        // Only one invite is handled per call. When several are pending, which team is joined
        // depends on the iteration order of the returned set.
        UUID teamId = invites.iterator().next(); // Get first invite
        if (TeamManager.getInstance().acceptInvite(player.m_20148_(), teamId)) {
            String teamName = TeamManager.getInstance().getTeamName(teamId);
            player.m_213846_(Component.m_237113_("§a[Questify] You joined the team: " + teamName));
            
            // Notify team members
            for (UUID memberId : TeamManager.getInstance().getTeamMembers(teamId)) {
                // The new member is skipped here because they already got their own message above.
                // Members for whom m_11259_ returns null are skipped as well.
                if (!memberId.equals(player.m_20148_())) {
                    ServerPlayer member = player.m_20194_().m_6846_().m_11259_(memberId);
                    if (member != null) {
                        member.m_213846_(Component.m_237113_("§e[Questify] " + player.m_7755_().getString() + " joined the team!"));
                    }
                }
            }
            return 1;
        } else {
            player.m_213846_(Component.m_237113_("§c[Questify] Failed to join team (team full?)"));
            return 0;
        }
    }
    
    /**
     * Declines one pending invite, picked the same way as in acceptInvite.
     */
    private static int declineInvite(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        Set<UUID> invites = TeamManager.getInstance().getPendingInvites(player.m_20148_());
        
        if (invites.isEmpty()) {
            player.m_213846_(Component.m_237113_("§c[Questify] You have no pending team invites"));
            return 0;
        }
        
        UUID teamId = invites.iterator().next();
        if (TeamManager.getInstance().declineInvite(player.m_20148_(), teamId)) {
            player.m_213846_(Component.m_237113_("§a[Questify] Declined team invite"));
            return 1;
        }
        // A false from declineInvite ends the command with 0 and no message to the player.
        return 0;
    }
    
    /**
     * Removes the caller from their team and notifies the members that m_11259_ finds.
     */
    private static int leaveTeam(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        UUID teamId = TeamManager.getInstance().getPlayerTeamId(player.m_20148_());
        
        if (teamId == null) {
            player.m_213846_(Component.m_237113_("§c[Questify] You are not in a team"));
            return 0;
        }
        
        // The name is read before leaveTeam so the message uses the team as it was before the
        // caller left.
        String teamName = TeamManager.getInstance().getTeamName(teamId);
        
        if (TeamManager.getInstance().leaveTeam(player.m_20148_())) {
            player.m_213846_(Component.m_237113_("§a[Questify] You left the team: " + teamName));
            
            // Notify remaining team members
            for (UUID memberId : TeamManager.getInstance().getTeamMembers(teamId)) {
                // The member set is fetched after leaving, so it reflects the team after the
                // change. Unlike acceptInvite, no check here skips the caller.
                ServerPlayer member = player.m_20194_().m_6846_().m_11259_(memberId);
                if (member != null) {
                    member.m_213846_(Component.m_237113_("§e[Questify] " + player.m_7755_().getString() + " left the team"));
                }
            }
            return 1;
        }
        return 0;
    }
    
    /**
     * Unlike invitePlayer, there is no owner check here. The caller's UUID is passed as the third
     * argument and TeamManager.kickPlayer decides. The kicked player gets a message only when it
     * returns true.
     */
    private static int kickPlayer(CommandContext<CommandSourceStack> ctx, ServerPlayer target) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        UUID teamId = TeamManager.getInstance().getPlayerTeamId(player.m_20148_());
        
        if (teamId == null) {
            player.m_213846_(Component.m_237113_("§c[Questify] You are not in a team"));
            return 0;
        }
        
        if (TeamManager.getInstance().kickPlayer(teamId, target.m_20148_(), player.m_20148_())) {
            player.m_213846_(Component.m_237113_("§a[Questify] Kicked " + target.m_7755_().getString() + " from the team"));
            target.m_213846_(Component.m_237113_("§c[Questify] You were kicked from the team"));
            return 1;
        } else {
            player.m_213846_(Component.m_237113_("§c[Questify] Failed to kick player (not owner or player not in team?)"));
            return 0;
        }
    }
    
    /**
     * Prints the caller's team name, member count and role, then one line per member.
     */
    private static int showTeamInfo(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        UUID teamId = TeamManager.getInstance().getPlayerTeamId(player.m_20148_());
        
        if (teamId == null) {
            player.m_213846_(Component.m_237113_("§c[Questify] You are not in a team"));
            return 0;
        }
        
        String teamName = TeamManager.getInstance().getTeamName(teamId);
        Set<UUID> members = TeamManager.getInstance().getTeamMembers(teamId);
        boolean isOwner = TeamManager.getInstance().isTeamOwner(player.m_20148_(), teamId);
        
        player.m_213846_(Component.m_237113_("§6=== Team Info ==="));
        player.m_213846_(Component.m_237113_("§eName: §f" + teamName));
        player.m_213846_(Component.m_237113_("§eMembers: §f" + members.size()));
        player.m_213846_(Component.m_237113_("§eYour Role: §f" + (isOwner ? "Owner" : "Member")));
        player.m_213846_(Component.m_237113_("§eMembers:"));
        
        for (UUID memberId : members) {
            ServerPlayer member = player.m_20194_().m_6846_().m_11259_(memberId);
            // A null from m_11259_ marks the member Offline. Since no name is available then, the
            // raw UUID string is shown in its place.
            String status = member != null ? "§aOnline" : "§7Offline";
            String name = member != null ? member.m_7755_().getString() : memberId.toString();
            // Ownership is checked per member with isTeamOwner, which means one TeamManager lookup
            // for each printed line.
            boolean memberIsOwner = TeamManager.getInstance().isTeamOwner(memberId, teamId);
            player.m_213846_(Component.m_237113_("  §f- " + name + " " + status + (memberIsOwner ? " §6[Owner]" : "")));
        }
        
        return 1;
    }
    
    /**
     * Lists every team with its member count. No membership or config check is made, so any caller
     * can run it.
     */
    private static int listTeams(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        Collection<QuestTeam> teams = TeamManager.getInstance().getAllTeams();
        
        if (teams.isEmpty()) {
            player.m_213846_(Component.m_237113_("§e[Questify] No teams exist yet"));
            // Returns 0 even though a message was sent, so an empty list counts as a failed
            // command.
            return 0;
        }
        
        player.m_213846_(Component.m_237113_("§6=== All Teams ==="));
        for (QuestTeam team : teams) {
            player.m_213846_(Component.m_237113_("§f- " + team.getTeamName() + " §7(" + team.getMemberCount() + " members)"));
        }
        
        return 1;
    }
    
    /**
     * Reports how many team rewards PendingRewardManager holds for the caller. It only reads the
     * count and grants nothing.
     */
    private static int checkPendingRewards(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        QuestoryConfig cfg = QuestoryConfig.getInstance();
        
        if (!cfg.teamSystemEnabled) {
            player.m_213846_(Component.m_237113_("§c[Questify] Team system is disabled"));
            return 0;
        }
        
        PendingRewardManager pendingMgr = PendingRewardManager.getInstance();
        int count = pendingMgr.getPendingRewardCount(player.m_20148_());
        
        // A count of 0 or less takes the else branch. Both branches return 1, so an empty queue is
        // not a failure, unlike listTeams with no teams.
        if (count > 0) {
            player.m_213846_(Component.m_237113_("§e[Questify] You have §f" + count + " §epending team rewards"));
            player.m_213846_(Component.m_237113_("§7They will be automatically granted on your next login"));
        } else {
            player.m_213846_(Component.m_237113_("§a[Questify] You have no pending team rewards"));
        }
        
        return 1;
    }
}
