/*
 * Answers the provider questions from TeamManager's own maps, so its results always reflect the
 * built-in teams whichever provider is active. The package-private constructor lets only classes
 * of this package, such as TeamManager, build it.
 */
package org.braretec.questory.team;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The teams Questory keeps itself (created with /questify team create or the team screen).
 */
public class BuiltInTeamProvider implements ITeamProvider {
    public static final String ID = "builtin";

    private final TeamManager manager;

    BuiltInTeamProvider(TeamManager manager) {
        this.manager = manager;
    }

    @Override
    public String getProviderId() {
        return ID;
    }

    @Override
    public UUID getTeamId(UUID playerId) {
        return manager.getBuiltInTeamId(playerId);
    }

    @Override
    public Set<UUID> getTeamMembers(UUID teamId) {
        QuestTeam team = manager.getTeam(teamId);
        // Returns a copy in join order, so later membership changes do not alter the returned set.
        return team != null ? new LinkedHashSet<>(team.getMembers()) : Collections.emptySet();
    }

    @Override
    public String getTeamName(UUID teamId) {
        QuestTeam team = manager.getTeam(teamId);
        return team != null ? team.getTeamName() : null;
    }

    @Override
    public UUID getTeamOwner(UUID teamId) {
        QuestTeam team = manager.getTeam(teamId);
        return team != null ? team.getOwner() : null;
    }

    @Override
    public Set<UUID> getPendingInvites(UUID playerId) {
        return manager.getBuiltInInvites(playerId);
    }
}
