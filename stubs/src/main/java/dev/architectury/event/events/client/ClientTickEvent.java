// Stand-in for Architectury's ClientTickEvent (not served by any reachable registry).
package dev.architectury.event.events.client;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;

public interface ClientTickEvent {
    /** After each client tick (Minecraft.tick). */
    Event<ClientTickEvent.Client> CLIENT_POST = EventFactory.createLoop();
    public static interface Client {
        void tick(net.minecraft.client.Minecraft instance);
    }
}
