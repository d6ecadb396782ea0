/*
 * Answers team questions from the FTB Teams manager, which is fetched anew on every call through
 * FTBTeamsAPI.api() and Reflect.call. Each public method catches reflective and runtime failures,
 * including ClassNotFoundException when the mod is missing, and returns null or an empty set
 * instead of throwing. Only party teams are reported: party() filters lookups by team id, and
 * getTeamId applies the same check to the player's own team.
 */
package org.braretec.questory.integration;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.braretec.questory.team.ITeamProvider;

/**
 * Teams from FTB Teams (party teams only; a player's own solo team does not count as a team).
 * Reached through reflection, like TeamCreatePacket, so the class loads without the mod.
 */
public class FTBTeamsProvider implements ITeamProvider {
    public static final String ID = "ftbteams";

    @Override
    public String getProviderId() {
        return ID;
    }

    /** The FTB team manager, or null while it is not loaded. */
    private static Object manager() throws ReflectiveOperationException {
        // A static call, hence the null target. The manager counts only once isManagerLoaded
        // reports true, so lookups before that return null or empty results.
        Object api = Class.forName("dev.ftb.mods.ftbteams.api.FTBTeamsAPI").getMethod("api").invoke(null);
        if (api == null || !(Boolean) Reflect.call(api, "isManagerLoaded")) return null;
        return Reflect.call(api, "getManager");
    }

    private static Object team(String lookup, UUID id) throws ReflectiveOperationException {
        // Used with manager methods that return Optional, such as getTeamByID and
        // getTeamForPlayerID. A null id short-circuits to null before the manager is looked up.
        Object manager = id != null ? manager() : null;
        if (manager == null) return null;
        return ((Optional<?>) Reflect.call(manager, lookup, id)).orElse(null);
    }

    private static Object party(UUID teamId) throws ReflectiveOperationException {
        Object team = team("getTeamByID", teamId);
        return team != null && (Boolean) Reflect.call(team, "isPartyTeam") ? team : null;
    }

    @Override
    public UUID getTeamId(UUID playerId) {
        try {
            Object team = team("getTeamForPlayerID", playerId);
            // A player whose team is not a party gets null, just like a player with no team.
            if (team == null || !(Boolean) Reflect.call(team, "isPartyTeam")) return null;
            return (UUID) Reflect.call(team, "getId");
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Set<UUID> getTeamMembers(UUID teamId) {
        try {
            Object team = party(teamId);
            // The members are copied into a new set, so changes made by the caller do not reach
            // the team. The empty fallback is immutable.
            if (team != null) return new LinkedHashSet<>((Collection<UUID>) Reflect.call(team, "getMembers"));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        return Collections.emptySet();
    }

    @Override
    public String getTeamName(UUID teamId) {
        try {
            Object team = party(teamId);
            return team != null ? (String) Reflect.call(team, "getShortName") : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    @Override
    public UUID getTeamOwner(UUID teamId) {
        try {
            Object team = party(teamId);
            return team != null ? (UUID) Reflect.call(team, "getOwner") : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    @Override
    public Set<UUID> getAllTeamIds() {
        Set<UUID> ids = new LinkedHashSet<>();
        try {
            Object manager = manager();
            if (manager == null) return ids;
            // Ids are added one by one, so a failure midway returns the ids gathered before it
            // rather than an empty set.
            for (Object team : (Collection<?>) Reflect.call(manager, "getTeams")) {
                if ((Boolean) Reflect.call(team, "isPartyTeam")) ids.add((UUID) Reflect.call(team, "getId"));
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        return ids;
    }

    /** Party teams in which the player holds the INVITED rank. */
    @Override
    public Set<UUID> getPendingInvites(UUID playerId) {
        Set<UUID> invites = new LinkedHashSet<>();
        try {
            Object manager = manager();
            if (manager == null) return invites;
            for (Object team : (Collection<?>) Reflect.call(manager, "getTeams")) {
                if (!(Boolean) Reflect.call(team, "isPartyTeam")) continue;
                Object rank = Reflect.call(team, "getRankForPlayer", playerId);
                // The rank is matched by its enum constant's name, so no FTB class is needed at
                // compile time. A rank that is not an enum never counts.
                if (rank instanceof Enum<?> e && e.name().equals("INVITED")) {
                    invites.add((UUID) Reflect.call(team, "getId"));
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        return invites;
    }
}
