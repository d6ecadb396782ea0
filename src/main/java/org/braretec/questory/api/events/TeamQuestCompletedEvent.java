/*
 * Unlike the other quest events, this one does not extend QuestEvent: it is keyed by team id and
 * names the completing player and the member ids.
 */
package org.braretec.questory.api.events;

import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.quest.Quest;

public class TeamQuestCompletedEvent {
    private final UUID teamId; private final Quest quest; private final ServerPlayer completer; private final Set<UUID> teamMembers;
    public TeamQuestCompletedEvent(UUID teamId, Quest quest, ServerPlayer completer, Set<UUID> teamMembers) {
        // The member set is stored as passed, not copied here, so changes the caller makes to it
        // afterwards show through getTeamMembers.
        this.teamId = teamId; this.quest = quest; this.completer = completer; this.teamMembers = teamMembers;
    }
    public UUID getTeamId() { return teamId; }
    public Quest getQuest() { return quest; }
    public ServerPlayer getCompleter() { return completer; }
    public Set<UUID> getTeamMembers() { return teamMembers; }
}
