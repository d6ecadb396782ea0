/*
 * Applies a quest's team settings to progress lookup, progress tracking, completion checks and
 * reward handout. The progress mode picks the record: SHARED and COMBINED use one team record per
 * quest from TeamManager, while INDIVIDUAL and PARALLEL use each player's own record from
 * QuestManager. completeTeamQuest ties the steps together in order: it rejects a quest already
 * marked complete, checks canTeamCompleteQuest and the all-online rule, marks completion, calls
 * distributeTeamRewards, notifies online members, and posts a TeamQuestCompletedEvent. In
 * DISTRIBUTED and ALL_MEMBERS reward modes, rewards for members who are offline are stored through
 * PendingRewardManager.
 */
package org.braretec.questory.team;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.events.QuestNotifications;
import org.braretec.questory.manager.QuestManager;
import org.braretec.questory.quest.ItemReward;
import org.braretec.questory.quest.Quest;
import org.braretec.questory.quest.QuestProgress;
import org.braretec.questory.quest.Requirement;
import org.braretec.questory.quest.XpLevelsReward;
import org.braretec.questory.quest.XpReward;

/**
 * Helper class for team quest logic
 */
public class TeamQuestHelper {
    
    /**
     * Get the appropriate quest progress for team mechanics
     */
    public static QuestProgress getQuestProgress(UUID playerId, Quest quest) {
        // A quest with no team settings or with teams turned off uses the player's own record.
        if (quest.getTeamSettings() == null || !quest.getTeamSettings().isTeamEnabled()) {
            // Not a team quest
            return QuestManager.getInstance().getProgress(playerId);
        }

        UUID teamId = TeamManager.getInstance().getPlayerTeamId(playerId);
        if (teamId == null) {
            // Player not in team
            if (quest.getTeamSettings().isAllowSoloCompletion()) {
                return QuestManager.getInstance().getProgress(playerId);
            }
            // Null means this player may not progress on the quest, so callers must handle a null
            // result.
            return null;
        }

        // Get progress based on mode
        TeamProgressMode mode = quest.getTeamSettings().getProgressMode();
        // SHARED and COMBINED read the shared team record; INDIVIDUAL and PARALLEL read the player's own.
        if (mode == TeamProgressMode.INDIVIDUAL || mode == TeamProgressMode.PARALLEL) {
            return QuestManager.getInstance().getProgress(playerId);
        } else {
            // This can be null when the team has no record for the quest.
            return TeamManager.getInstance().getTeamProgress(teamId, quest.getId());
        }
    }

    /**
     * Track progress for a team quest requirement
     */
    public static void trackTeamProgress(UUID playerId, Quest quest, Requirement requirement, int amount) {
        // Non-team quests and players without a team record nothing here.
        if (quest.getTeamSettings() == null || !quest.getTeamSettings().isTeamEnabled()) {
            return; // Not a team quest
        }

        UUID teamId = TeamManager.getInstance().getPlayerTeamId(playerId);
        if (teamId == null) {
            return; // Player not in team
        }

        TeamProgressMode mode = quest.getTeamSettings().getProgressMode();

        switch (mode) {
            case INDIVIDUAL:
            case PARALLEL:
                // Track individually
                QuestProgress progress = QuestManager.getInstance().getProgress(playerId);
                // Individual progress is not saved here, unlike the team path below.
                progress.addRequirementProgress(quest.getId(), requirement, amount);
                break;

            case SHARED:
            case COMBINED:
                // Track for team
                QuestProgress teamProgress = TeamManager.getInstance().getTeamProgress(teamId, quest.getId());
                // With no team record the amount is simply dropped.
                if (teamProgress != null) {
                    teamProgress.addRequirementProgress(quest.getId(), requirement, amount);
                    // The team's progress is saved after every single increment.
                    TeamManager.getInstance().saveTeamProgress(teamId);
                }
                break;
        }
    }

    /**
     * Check if team can complete the quest
     */
    public static boolean canTeamCompleteQuest(UUID teamId, Quest quest) {
        TeamQuestSettings settings = quest.getTeamSettings();
        if (settings == null || !settings.isTeamEnabled()) {
            return false;
        }

        Set<UUID> members = TeamManager.getInstance().getTeamMembers(teamId);
        // Both limits are inclusive: with a minimum of 2 and a maximum of 4, teams of 2, 3 or 4
        // pass.
        if (members.size() < settings.getMinTeamSize() || members.size() > settings.getMaxTeamSize()) {
            return false;
        }

        TeamProgressMode mode = settings.getProgressMode();

        switch (mode) {
            case SHARED:
            case COMBINED:
                // Team progress must meet all requirements
                QuestProgress teamProgress = TeamManager.getInstance().getTeamProgress(teamId, quest.getId());
                return teamProgress != null && quest.canComplete(teamProgress);

            case INDIVIDUAL:
                // At least one member must complete individually
                for (UUID memberId : members) {
                    QuestProgress memberProgress = QuestManager.getInstance().getProgress(memberId);
                    // The first member who meets every requirement is enough.
                    if (quest.canComplete(memberProgress)) {
                        return true;
                    }
                }
                return false;

            case PARALLEL:
                // All members must complete individually
                for (UUID memberId : members) {
                    QuestProgress memberProgress = QuestManager.getInstance().getProgress(memberId);
                    // Members come from TeamManager, so offline members must also meet the
                    // requirements.
                    if (!quest.canComplete(memberProgress)) {
                        return false;
                    }
                }
                return true;
        }

        return false;
    }

    /**
     * Distribute rewards to team members
     */
    public static void distributeTeamRewards(ServerPlayer completer, Quest quest, Set<ServerPlayer> onlineMembers) {
        TeamQuestSettings settings = quest.getTeamSettings();
        if (settings == null || !settings.isTeamEnabled()) {
            // Non-team rewards - just give to completer
            for (org.braretec.questory.quest.Reward reward : quest.getRewards()) {
                // The completer receives each reward unchanged and nobody else gets anything.
                reward.grant(completer);
            }
            return;
        }

        TeamRewardMode rewardMode = settings.getRewardMode();

        switch (rewardMode) {
            case COMPLETER_ONLY:
                // Only completer gets rewards
                for (org.braretec.questory.quest.Reward reward : quest.getRewards()) {
                    reward.grant(completer);
                }
                break;

            case SHARED:
                // All online members get full rewards
                for (ServerPlayer member : onlineMembers) {
                    for (org.braretec.questory.quest.Reward reward : quest.getRewards()) {
                        reward.grant(member);
                    }
                }
                break;

            case DISTRIBUTED:
                // Split rewards among ALL team members (online + offline)
                UUID teamId = TeamManager.getInstance().getPlayerTeamId(completer.m_20148_());
                if (teamId != null) {
                    Set<UUID> allMembers = TeamManager.getInstance().getTeamMembers(teamId);
                    // Offline members count toward the split too, so an online member's share
                    // stays the same however many are offline.
                    int memberCount = allMembers.size();
                    
                    for (UUID memberId : allMembers) {
                        ServerPlayer member = completer.m_20194_().m_6846_().m_11259_(memberId);
                        
                        for (org.braretec.questory.quest.Reward reward : quest.getRewards()) {
                            // The share is worked out again for each member; when the team has at
                            // most one member, or for a reward type that is not split, the
                            // original reward object itself is granted or stored.
                            org.braretec.questory.quest.Reward distributedReward = createDistributedReward(reward, memberCount);
                            
                            if (member != null) {
                                // Online player - grant immediately
                                distributedReward.grant(member);
                            } else {
                                // Offline player - add to pending rewards
                                try {
                                    // getInstance throws when the manager was never initialized;
                                    // the catch logs it and moves on to the next reward.
                                    org.braretec.questory.team.PendingRewardManager.getInstance()
                                        .addPendingReward(memberId, quest.getId(), quest.getTitle(), distributedReward);
                                } catch (Throwable t) {
                                    System.err.println("[Questory] Error adding pending reward: " + t.getMessage());
                                }
                            }
                        }
                    }
                }
                break;

            case ALL_MEMBERS:
                // Each team member gets full rewards (including offline)
                UUID allMembersTeamId = TeamManager.getInstance().getPlayerTeamId(completer.m_20148_());
                if (allMembersTeamId != null) {
                    Set<UUID> allMembers = TeamManager.getInstance().getTeamMembers(allMembersTeamId);
                    
                    for (UUID memberId : allMembers) {
                        ServerPlayer member = completer.m_20194_().m_6846_().m_11259_(memberId);
                        
                        for (org.braretec.questory.quest.Reward reward : quest.getRewards()) {
                            // Every member gets each reward in full, either at once or kept until
                            // later.
                            if (member != null) {
                                // Online player - grant immediately
                                reward.grant(member);
                            } else {
                                // Offline player - add to pending rewards
                                try {
                                    org.braretec.questory.team.PendingRewardManager.getInstance()
                                        .addPendingReward(memberId, quest.getId(), quest.getTitle(), reward);
                                } catch (Throwable t) {
                                    System.err.println("[Questory] Error adding pending reward: " + t.getMessage());
                                }
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Create a distributed reward (split rewards among team)
     */
    private static org.braretec.questory.quest.Reward createDistributedReward(org.braretec.questory.quest.Reward original, int memberCount) {
        // A team of one, zero, or a negative count keeps the reward unchanged.
        if (memberCount <= 1) {
            return original;
        }

        if (original instanceof ItemReward) {
            ItemReward itemReward = (ItemReward) original;
            // Integer division rounds down and the result is at least 1: 10 items over 3 members
            // gives 3 each (9 total), while 2 items over 3 members gives 1 each (3 total). The NBT
            // is copied onto the split stack.
            ItemReward distributed = new ItemReward(itemReward.getItem(), Math.max(1, itemReward.getCount() / memberCount));
            distributed.setNbt(itemReward.getNbt());
            return distributed;
        } else if (original instanceof XpReward) {
            XpReward xpReward = (XpReward) original;
            return new XpReward(Math.max(1, xpReward.getAmount() / memberCount));
        } else if (original instanceof XpLevelsReward) {
            XpLevelsReward xpLevelsReward = (XpLevelsReward) original;
            return new XpLevelsReward(Math.max(1, xpLevelsReward.getLevels() / memberCount));
        }

        // Any other reward type is handed out in full to every member.
        return original;
    }

    /**
     * Get all online team members
     */
    public static Set<ServerPlayer> getOnlineTeamMembers(ServerPlayer player, UUID teamId) {
        Set<ServerPlayer> onlineMembers = new HashSet<>();
        Set<UUID> memberIds = TeamManager.getInstance().getTeamMembers(teamId);

        for (UUID memberId : memberIds) {
            // A member whose lookup returns null counts as offline and is left out of the set.
            ServerPlayer member = player.m_20194_().m_6846_().m_11259_(memberId);
            if (member != null) {
                onlineMembers.add(member);
            }
        }

        return onlineMembers;
    }

    /**
     * Handle team quest completion
     */
    public static boolean completeTeamQuest(ServerPlayer player, Quest quest) {
        UUID teamId = TeamManager.getInstance().getPlayerTeamId(player.m_20148_());
        if (teamId == null) {
            return false;
        }

        TeamQuestSettings settings = quest.getTeamSettings();
        if (settings == null || !settings.isTeamEnabled()) {
            return false;
        }

        // A quest already completed in the progress its mode marks pays no second time
        TeamProgressMode mode = settings.getProgressMode();
        // The record checked here is the one this mode marks below, so a second call after success
        // returns false and pays nothing.
        QuestProgress marked = mode == TeamProgressMode.SHARED || mode == TeamProgressMode.COMBINED
            ? TeamManager.getInstance().getTeamProgress(teamId, quest.getId())
            : QuestManager.getInstance().getProgress(player.m_20148_());
        if (marked != null && marked.isQuestCompleted(quest.getId())) {
            return false;
        }

        // Check if team can complete
        if (!canTeamCompleteQuest(teamId, quest)) {
            return false;
        }

        // Check if all members must be online
        Set<ServerPlayer> onlineMembers = getOnlineTeamMembers(player, teamId);
        // The all-online rule compares counts: 3 online out of 4 members fails.
        if (settings.isRequireAllOnline()) {
            Set<UUID> allMembers = TeamManager.getInstance().getTeamMembers(teamId);
            if (onlineMembers.size() < allMembers.size()) {
                return false;
            }
        }

        // Mark team quest as completed
        // Team modes mark the single team record once. Other modes mark every member, offline ones
        // included, and member progress is not saved here.
        if (mode == TeamProgressMode.SHARED || mode == TeamProgressMode.COMBINED) {
            QuestProgress teamProgress = TeamManager.getInstance().getTeamProgress(teamId, quest.getId());
            // The team record is marked and saved only once, and only if it exists.
            if (teamProgress != null && !teamProgress.isQuestCompleted(quest.getId())) {
                teamProgress.completeQuest(quest.getId());
                TeamManager.getInstance().saveTeamProgress(teamId);
            }
        } else {
            // Mark completed for all team members
            for (UUID memberId : TeamManager.getInstance().getTeamMembers(teamId)) {
                // Offline members are marked as well, through QuestManager's record for each of
                // them.
                QuestProgress memberProgress = QuestManager.getInstance().getProgress(memberId);
                if (!memberProgress.isQuestCompleted(quest.getId())) {
                    memberProgress.completeQuest(quest.getId());
                }
            }
        }

        // Distribute rewards
        distributeTeamRewards(player, quest, onlineMembers);

        // Notify all members
        for (ServerPlayer member : onlineMembers) {
            // Only online members are notified here; stored rewards send their own message when
            // they are granted later.
            QuestNotifications.notifyQuestClaimed(member, quest);
        }

        // Fire TeamQuestCompletedEvent
        try {
            // Completion and rewards have already happened, so a failure here is only logged and
            // the method still returns true.
            java.util.Set<UUID> allMembers = TeamManager.getInstance().getTeamMembers(teamId);
            org.braretec.questory.api.events.TeamQuestCompletedEvent event = 
                new org.braretec.questory.api.events.TeamQuestCompletedEvent(teamId, quest, player, allMembers);
            org.braretec.questory.api.events.TeamEventBus.post(event);
        } catch (Throwable t) {
            System.err.println("[Questory] Error firing TeamQuestCompletedEvent: " + t.getMessage());
        }

        return true;
    }
}
