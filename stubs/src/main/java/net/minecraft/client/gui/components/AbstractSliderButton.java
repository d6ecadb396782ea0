// Stand-in for Minecraft's AbstractSliderButton (Minecraft is the host; not served by any reachable registry).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    /** value, 0..1. */
    public double f_93577_;
    public AbstractSliderButton(int a0, int a1, int a2, int a3, Component a4, double a5) { super(a0, a1, a2, a3, a4); f_93577_ = a5; }
    /** updateMessage. */
    protected abstract void m_5695_();
    /** applyValue. */
    protected abstract void m_5697_();
    /**
     * Only the label is drawn; Minecraft also draws the slider's track and handle.
     */
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) { renderLabel(g); }
    public void m_5716_(double mx, double my) { setValueFromMouse(mx); }
    protected void m_7212_(double mx, double my, double dx, double dy) { setValueFromMouse(mx); }
    /** keyPressed: Left/Right move the value by one pixel step. */
    public boolean m_7933_(int a0, int a1, int a2) {
        if (a0 == 263 || a0 == 262) { setValue(f_93577_ + (a0 == 263 ? -1.0 : 1.0) / (width - 8)); return true; }
        return false;
    }
    private void setValueFromMouse(double mx) { setValue((mx - (m_252754_() + 4)) / (width - 8)); }
    private void setValue(double v) {
        double old = f_93577_;
        f_93577_ = Math.max(0.0, Math.min(1.0, v));
        if (old != f_93577_) m_5697_();
        m_5695_();
    }
}
