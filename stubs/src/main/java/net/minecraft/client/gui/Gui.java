// Stand-in for Minecraft's Gui (Minecraft is the host; not served by any reachable registry).
package net.minecraft.client.gui;

import dev.architectury.event.events.client.ClientGuiEvent;
import java.util.*;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** The in-game HUD: the action-bar message, the chat lines, and the mod HUD drawn through ClientGuiEvent.RENDER_HUD. */
public class Gui {
    /**
     * Unlike Minecraft's Gui, the action-bar message here never fades out, and no hotbar, status
     * bars or chat lines are drawn.
     */
    private Component overlayMessage;
    private final List<Component> chat = new ArrayList<>();
    /** setOverlayMessage(message, animateColor). */
    public void m_93063_(Component a0, boolean a1) { overlayMessage = a0; }
    public Component getOverlayMessage() { return overlayMessage; }
    /** Host: chat lines received (LocalPlayer.sendSystemMessage lands here). */
    public List<Component> getChat() { return chat; }
    /** render: the overlay message, then the HUD listeners. */
    public void render(GuiGraphics g, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        if (overlayMessage != null) g.m_280653_(mc.f_91062_, overlayMessage, mc.m_91268_().m_85445_() / 2, mc.m_91268_().m_85446_() - 68, 0xFFFFFF);
        ClientGuiEvent.RENDER_HUD.invoker().renderHud(g, partialTick);
    }
    public Gui() { }
}
