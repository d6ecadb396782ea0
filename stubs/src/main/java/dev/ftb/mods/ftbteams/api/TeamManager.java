// Stand-in for FTB Teams' TeamManager (FTB Teams is not served by any reachable registry).
package dev.ftb.mods.ftbteams.api;

import dev.ftb.mods.ftblibrary.icon.Color4I;
import dev.ftb.mods.ftbteams.api.event.PlayerChangedTeamEvent;
import dev.ftb.mods.ftbteams.api.event.TeamEvent;
import java.util.*;
import net.minecraft.server.level.ServerPlayer;

/** Party teams; a player is in at most one. Joining or leaving fires TeamEvent.PLAYER_CHANGED. */
public class TeamManager {
    /**
     * Held only in memory, where FTB Teams saves its teams with the world.
     */
    private final Map<UUID, PartyTeam> teams = new LinkedHashMap<>();

    public Team createPartyTeam(ServerPlayer player, String name, String description, Color4I color) {
        if (getTeamForPlayerID(player.m_20148_()).isPresent()) throw new IllegalStateException("You are already in a party");
        PartyTeam t = new PartyTeam(UUID.randomUUID(), name, description, color, player.m_20148_());
        teams.put(t.getId(), t);
        join(player, t);
        return t;
    }
    public Optional<Team> getTeamByID(UUID id) { return Optional.ofNullable(teams.get(id)); }
    /**
     * A player in no party has no team here, where FTB Teams gives every player a personal team
     * and returns that instead.
     */
    public Optional<Team> getTeamForPlayerID(UUID player) { return teams.values().stream().filter(t -> t.members.contains(player)).map(t -> (Team) t).findFirst(); }
    public Optional<Team> getTeamForPlayer(ServerPlayer player) { return getTeamForPlayerID(player.m_20148_()); }
    public Collection<Team> getTeams() { return Collections.unmodifiableCollection(teams.values()); }
    /** Host: the player joins a party (leaving the one it was in). */
    public void join(ServerPlayer player, Team team) {
        Optional<Team> prev = getTeamForPlayerID(player.m_20148_());
        prev.ifPresent(p -> ((PartyTeam) p).members.remove(player.m_20148_()));
        ((PartyTeam) team).members.add(player.m_20148_());
        ((PartyTeam) team).invited.remove(player.m_20148_());
        TeamEvent.PLAYER_CHANGED.invoker().accept(new PlayerChangedTeamEvent(team, prev.orElse(null), player.m_20148_(), player));
    }
    /** Host: the player leaves its party; an empty party is removed. */
    public void leave(ServerPlayer player) {
        getTeamForPlayerID(player.m_20148_()).ifPresent(prev -> {
            PartyTeam p = (PartyTeam) prev;
            p.members.remove(player.m_20148_());
            if (p.members.isEmpty()) teams.remove(p.getId());
            TeamEvent.PLAYER_CHANGED.invoker().accept(new PlayerChangedTeamEvent(null, prev, player.m_20148_(), player));
        });
    }

    /** Host (and the party commands): the team invites a player, who may then join it. */
    public void invite(Team team, UUID player) { ((PartyTeam) team).invited.add(player); }
    /** Host (and the party commands): the player declines the team's invite. */
    public boolean decline(Team team, UUID player) { return ((PartyTeam) team).invited.remove(player); }

    private record PartyTeam(UUID getId, String getShortName, String getDescription, Color4I getColor, UUID getOwner, Set<UUID> members, Set<UUID> invited) implements Team {
        PartyTeam(UUID id, String name, String description, Color4I color, UUID owner) { this(id, name, description, color, owner, new LinkedHashSet<>(), new LinkedHashSet<>()); }
        public Set<UUID> getMembers() { return Collections.unmodifiableSet(members); }
        public boolean isPartyTeam() { return true; }
        public TeamRank getRankForPlayer(UUID player) {
            if (!members.contains(player)) return invited.contains(player) ? TeamRank.INVITED : TeamRank.NONE;
            return player.equals(getOwner) ? TeamRank.OWNER : TeamRank.MEMBER;
        }
    }
}
