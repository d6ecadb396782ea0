// Stand-in for Architectury's ClientGuiEvent (not served by any reachable registry).
package dev.architectury.event.events.client;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import net.minecraft.client.gui.GuiGraphics;

public interface ClientGuiEvent {
    /** After the in-game HUD is drawn (Gui.render). */
    Event<ClientGuiEvent.RenderHud> RENDER_HUD = EventFactory.createLoop();
    public static interface RenderHud {
        void renderHud(GuiGraphics graphics, float tickDelta);
    }
}
