// Stand-in for Minecraft's Renderable (Minecraft is the host; not served by any reachable registry).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

public interface Renderable {
    /** render(graphics, mouseX, mouseY, partialTick). */
    void m_88315_(GuiGraphics a0, int a1, int a2, float a3);
}
