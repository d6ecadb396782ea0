// Stand-in for Minecraft's AbstractWidget (Minecraft is the host; not served by any reachable registry).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener {
    protected int width, height;
    private int x, y;
    private Component message;
    protected boolean isHovered;
    /** active. */
    public boolean f_93623_ = true;
    /** visible. */
    public boolean f_93624_ = true;
    private boolean focused;
    public AbstractWidget(int x, int y, int width, int height, Component message) { this.x = x; this.y = y; this.width = width; this.height = height; this.message = message; }
    /** render: only when visible. */
    public void m_88315_(GuiGraphics a0, int a1, int a2, float a3) {
        if (!f_93624_) return;
        isHovered = a1 >= x && a2 >= y && a1 < x + width && a2 < y + height;
        m_87963_(a0, a1, a2, a3);
    }
    /** renderWidget. */
    protected abstract void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick);
    public int m_252754_() { return x; }
    public void m_252865_(int a0) { x = a0; }
    public int m_252907_() { return y; }
    public void m_253211_(int a0) { y = a0; }
    /** setPosition. */
    public void m_264152_(int a0, int a1) { x = a0; y = a1; }
    public int m_5711_() { return width; }
    public int m_93694_() { return height; }
    public void m_93674_(int a0) { width = a0; }
    /** getMessage. */
    public Component m_6035_() { return message; }
    /** setMessage. */
    public void m_93666_(Component a0) { message = a0; }
    public void m_93692_(boolean a0) { focused = a0; }
    public boolean m_93696_() { return focused; }
    /** isActive. */
    public boolean m_142518_() { return f_93624_ && f_93623_; }
    /** clicked(x, y): active, visible and inside. */
    protected boolean m_93680_(double mx, double my) { return f_93623_ && f_93624_ && mx >= x && my >= y && mx < x + width && my < y + height; }
    public boolean m_5953_(double mx, double my) { return m_93680_(mx, my); }
    /** isValidClickButton: the left button. */
    protected boolean m_7972_(int button) { return button == 0; }
    /** onClick. */
    public void m_5716_(double mx, double my) {}
    /** onRelease. */
    public void m_7691_(double mx, double my) {}
    /** onDrag. */
    protected void m_7212_(double mx, double my, double dx, double dy) {}
    public boolean m_6375_(double a0, double a1, int a2) {
        // Minecraft also plays the click sound here; this stub makes no sound.
        if (f_93623_ && f_93624_ && m_7972_(a2) && m_93680_(a0, a1)) { m_5716_(a0, a1); return true; }
        return false;
    }
    public boolean m_6348_(double a0, double a1, int a2) { if (m_7972_(a2)) { m_7691_(a0, a1); return true; } return false; }
    public boolean m_7979_(double a0, double a1, int a2, double a3, double a4) { if (m_7972_(a2)) { m_7212_(a0, a1, a3, a4); return true; } return false; }
    /** The message drawn centred in the widget. */
    protected void renderLabel(GuiGraphics g) {
        // Only the message is drawn, with no button sprite and none of the scrolling that
        // Minecraft gives long text.
        if (message != null) g.m_280653_(net.minecraft.client.Minecraft.m_91087_().f_91062_, message, x + width / 2, y + (height - 8) / 2, f_93623_ ? 0xFFFFFF : 0xA0A0A0);
    }
}
