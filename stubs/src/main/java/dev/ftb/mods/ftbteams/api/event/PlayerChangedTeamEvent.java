// Stand-in for FTB Teams' PlayerChangedTeamEvent (FTB Teams is not served by any reachable registry).
package dev.ftb.mods.ftbteams.api.event;

import dev.ftb.mods.ftbteams.api.Team;
import java.util.*;
import net.minecraft.server.level.ServerPlayer;

public class PlayerChangedTeamEvent {
    private final Team team, previousTeam;
    private final UUID playerId;
    private final ServerPlayer player;
    public PlayerChangedTeamEvent(Team team, Team previousTeam, UUID playerId, ServerPlayer player) { this.team = team; this.previousTeam = previousTeam; this.playerId = playerId; this.player = player; }
    public Team getTeam() { return team; }
    public Optional<Team> getPreviousTeam() { return Optional.ofNullable(previousTeam); }
    public UUID getPlayerId() { return playerId; }
    public ServerPlayer getPlayer() { return player; }
}
