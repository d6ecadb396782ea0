// Stand-in for FTB Teams' PlayerLoggedInAfterTeamEvent (FTB Teams is not served by any reachable registry).
package dev.ftb.mods.ftbteams.api.event;

import dev.ftb.mods.ftbteams.api.Team;
import net.minecraft.server.level.ServerPlayer;

public class PlayerLoggedInAfterTeamEvent {
    private final Team team;
    private final ServerPlayer player;
    public PlayerLoggedInAfterTeamEvent(Team team, ServerPlayer player) { this.team = team; this.player = player; }
    public Team getTeam() { return team; }
    public ServerPlayer getPlayer() { return player; }
}
