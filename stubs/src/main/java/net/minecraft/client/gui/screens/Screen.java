// Stand-in for Minecraft's Screen (Minecraft is the host; not served by any reachable registry).
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.*;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/** Keeps its widgets and hands mouse and key events to them (focus, dragging, Escape, Tab) as Minecraft's screens do. */
public abstract class Screen implements Renderable {
    /** title. */
    public Component f_96539_;
    /** minecraft. */
    public Minecraft f_96541_;
    /** width, height (GUI-scaled). */
    public int f_96543_;
    public int f_96544_;
    /** font. */
    public Font f_96547_;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging, initialized;
    private Component deferredTooltip;
    public Screen(Component a0) { f_96539_ = a0; }
    /** addRenderableWidget. */
    public <T extends GuiEventListener> T m_142416_(T a0) { if (a0 instanceof Renderable r) renderables.add(r); children.add(a0); return a0; }
    /** addWidget: gets events but is not drawn by the screen. */
    public <T extends GuiEventListener> T m_7787_(T a0) { children.add(a0); return a0; }
    /** removeWidget. */
    public void m_169411_(GuiEventListener a0) { if (a0 instanceof Renderable r) renderables.remove(r); children.remove(a0); }
    /** clearWidgets. */
    public void m_169413_() { renderables.clear(); children.clear(); }
    /** children. */
    public List<GuiEventListener> m_6702_() { return Collections.unmodifiableList(children); }
    /** setTooltipForNextRenderPass. */
    public void m_257404_(Component a0) { deferredTooltip = a0; }
    /** setInitialFocus. */
    public void m_264313_(EditBox a0) { m_7522_((GuiEventListener) a0); }
    /** renderBackground: a plain backdrop, no text. */
    public void m_280273_(GuiGraphics a0) { a0.m_280509_(0, 0, f_96543_, f_96544_, 0xC0101010); }
    public boolean m_5534_(char a0, int a1) { return focused != null && focused.m_5534_(a0, a1); }
    /** handleComponentClicked: runs the style's click event. */
    public boolean m_5561_(Style a0) {
        if (a0 == null) return false;
        ClickEvent ce = a0.m_131182_();
        // With Shift held, Minecraft inserts the style's insertion text; here the click is simply
        // refused. Other click events go to the host's handler instead of being opened by the
        // screen.
        if (ce == null || InputConstants.m_84830_(0L, 340) || InputConstants.m_84830_(0L, 344)) return false;
        f_96541_.handleClickEvent(ce.m_130622_().name(), ce.m_130623_());
        return true;
    }
    public boolean m_6050_(double a0, double a1, double a2) { GuiEventListener l = childAt(a0, a1); return l != null && l.m_6050_(a0, a1, a2); }
    public boolean m_6348_(double a0, double a1, int a2) { dragging = false; GuiEventListener l = childAt(a0, a1); return l != null && l.m_6348_(a0, a1, a2); }
    /** mouseClicked: the first child that takes the click gets the focus. */
    public boolean m_6375_(double a0, double a1, int a2) {
        for (GuiEventListener l : new ArrayList<>(children)) {
            if (l.m_6375_(a0, a1, a2)) { m_7522_(l); if (a2 == 0) dragging = true; return true; }
        }
        return false;
    }
    /** init(minecraft, width, height) (also resize): sets the fields and (re)builds the widgets through init(). */
    public void m_6575_(Minecraft a0, int a1, int a2) {
        f_96541_ = a0; f_96547_ = a0.f_91062_; f_96543_ = a1; f_96544_ = a2;
        if (initialized) { m_169413_(); m_7522_((GuiEventListener) null); }
        initialized = true;
        m_7856_();
    }
    /** isPauseScreen. */
    public boolean m_7043_() { return true; }
    /** onClose: back to the game. */
    public void m_7379_() { f_96541_.m_91152_(null); }
    /** removed: called when another screen replaces this one. */
    public void m_7861_() {}
    /** shouldCloseOnEsc. */
    public boolean m_6913_() { return true; }
    /** setFocused(listener). */
    public void m_7522_(EditBox a0) { m_7522_((GuiEventListener) a0); }
    public void m_7522_(GuiEventListener a0) {
        if (focused != null) focused.m_93692_(false);
        if (a0 != null) a0.m_93692_(true);
        focused = a0;
    }
    /** getFocused. */
    public GuiEventListener m_7222_() { return focused; }
    /** init: the subclass adds its widgets here. */
    protected void m_7856_() {}
    public boolean m_7920_(int a0, int a1, int a2) { return focused != null && focused.m_7920_(a0, a1, a2); }
    /** keyPressed: Escape closes, the focused child gets the key, Tab moves the focus. */
    public boolean m_7933_(int a0, int a1, int a2) {
        // Only Tab moves the focus here, through the flat list of active widgets; Minecraft also
        // moves the focus with the arrow keys.
        if (a0 == 256 && m_6913_()) { m_7379_(); return true; }
        if (focused != null && focused.m_7933_(a0, a1, a2)) return true;
        if (a0 == 258) {
            List<AbstractWidget> f = new ArrayList<>();
            for (GuiEventListener l : children) if (l instanceof AbstractWidget w && w.m_142518_() && !(w instanceof EditBox e && !e.isEditable())) f.add(w);
            if (!f.isEmpty()) {
                int i = focused instanceof AbstractWidget w ? f.indexOf(w) : -1, step = (a2 & 1) != 0 ? -1 : 1;
                m_7522_((GuiEventListener) f.get(Math.floorMod(i < 0 && step < 0 ? 0 : i + step, f.size())));
            }
        }
        return false;
    }
    public boolean m_7979_(double a0, double a1, int a2, double a3, double a4) { return focused != null && dragging && a2 == 0 && focused.m_7979_(a0, a1, a2, a3, a4); }
    /** tick. */
    public void m_86600_() {}
    /** render: the renderable widgets. */
    public void m_88315_(GuiGraphics a0, int a1, int a2, float a3) { for (Renderable r : new ArrayList<>(renderables)) r.m_88315_(a0, a1, a2, a3); }
    /** mouseMoved. */
    public void m_94757_(double a0, double a1) {}
    /** hasAltDown. */
    public static boolean m_96639_() { return InputConstants.m_84830_(0L, 342) || InputConstants.m_84830_(0L, 346); }
    /** renderWithTooltip: render, then the tooltip set for this pass. */
    public void renderWithTooltip(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_88315_(g, mouseX, mouseY, partialTick);
        if (deferredTooltip != null) { g.m_280557_(f_96547_, deferredTooltip, mouseX, mouseY); deferredTooltip = null; }
    }
    private GuiEventListener childAt(double x, double y) { for (GuiEventListener l : children) if (l.m_5953_(x, y)) return l; return null; }
}
