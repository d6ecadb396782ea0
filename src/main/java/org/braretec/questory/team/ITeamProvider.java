/*
 * Read-only contract of a team source that TeamManager queries for look-ups. The two defaults
 * return an empty set, so a provider that lists no teams or invites need not override them.
 */
package org.braretec.questory.team;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

/**
 * A source of teams: the built-in teams, FTB Teams parties or Open Parties and Claims parties.
 * TeamManager answers team look-ups through the active provider.
 */
public interface ITeamProvider {
    /**
     * Must differ between providers: getActiveProvider returns the first whose id matches the
     * configured preference, ignoring case.
     */
    String getProviderId();

    /** The player's team id, or null when the player has no team. */
    UUID getTeamId(UUID playerId);

    /** The team's members; empty when the team is unknown. */
    Set<UUID> getTeamMembers(UUID teamId);

    /** null when the team is unknown. */
    String getTeamName(UUID teamId);

    /** null when the team is unknown. */
    UUID getTeamOwner(UUID teamId);

    /** Ids of all the provider's teams (an external provider's; TeamManager keeps the built-in ones). */
    default Set<UUID> getAllTeamIds() {
        return Collections.emptySet();
    }

    /** Ids of the teams that have invited the player. */
    default Set<UUID> getPendingInvites(UUID playerId) {
        return Collections.emptySet();
    }
}
