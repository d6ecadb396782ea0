// Stand-in for FTB Teams' TeamEvent (FTB Teams is not served by any reachable registry).
package dev.ftb.mods.ftbteams.api.event;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.events.common.CommandRegistrationEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.ftb.mods.ftbteams.FTBTeamsCommands;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import java.util.function.Consumer;

public class TeamEvent<T> {
    public static final Event<Consumer<PlayerChangedTeamEvent>> PLAYER_CHANGED = EventFactory.createLoop();
    public static final Event<Consumer<PlayerLoggedInAfterTeamEvent>> PLAYER_LOGGED_IN = EventFactory.createLoop();
    static {
        // FTB Teams registers its /ftbteams commands.
        CommandRegistrationEvent.EVENT.register((dispatcher, registry, selection) -> FTBTeamsCommands.register(dispatcher));
        // FTB Teams announces a login once the player's team is known.
        PlayerEvent.PLAYER_JOIN.register(player -> {
            // The team given is null for a player without one, and nothing fires before the
            // manager loads; FTB Teams gives every player a team by login.
            FTBTeamsAPI.API api = FTBTeamsAPI.api();
            if (api.isManagerLoaded())
                PLAYER_LOGGED_IN.invoker().accept(new PlayerLoggedInAfterTeamEvent(api.getManager().getTeamForPlayer(player).orElse(null), player));
        });
    }
    protected TeamEvent() { }
}
