// Stand-in for Architectury's TickEvent (Architectury is not served by any reachable registry).
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import net.minecraft.server.MinecraftServer;

public interface TickEvent<T> {
    Event<Server> SERVER_PRE = EventFactory.createLoop();
    Event<Server> SERVER_POST = EventFactory.createLoop();
    Event<Player> PLAYER_PRE = EventFactory.createLoop();
    Event<Player> PLAYER_POST = EventFactory.createLoop();
    void tick(T instance);
    interface Server extends TickEvent<MinecraftServer> { }
    interface Player extends TickEvent<net.minecraft.world.entity.player.Player> { }
}
