// Stand-in for FTB Teams' Team (FTB Teams is not served by any reachable registry).
package dev.ftb.mods.ftbteams.api;

import dev.ftb.mods.ftblibrary.icon.Color4I;
import java.util.*;

public interface Team {
    UUID getId();
    String getShortName();
    String getDescription();
    Color4I getColor();
    UUID getOwner();
    Set<UUID> getMembers();
    boolean isPartyTeam();
    TeamRank getRankForPlayer(UUID player);
}
