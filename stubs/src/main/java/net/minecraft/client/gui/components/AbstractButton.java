// Stand-in for Minecraft's AbstractButton (Minecraft is the host; not served by any reachable registry).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) { super(x, y, width, height, message); }
    /** onPress. */
    public abstract void m_5691_();
    /**
     * Unlike Minecraft, no click sound is played here.
     */
    public void m_5716_(double mx, double my) { m_5691_(); }
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) { renderLabel(g); }
    /** keyPressed: Enter, Space and keypad Enter press an active, visible button. */
    public boolean m_7933_(int a0, int a1, int a2) {
        if (f_93623_ && f_93624_ && (a0 == 257 || a0 == 32 || a0 == 335)) { m_5691_(); return true; }
        return false;
    }
}
