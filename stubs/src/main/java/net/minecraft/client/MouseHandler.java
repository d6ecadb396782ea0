// Stand-in for Minecraft's MouseHandler (Minecraft is the host; not served by any reachable registry).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.screens.Screen;

/** Host input arrives in GUI-scaled coordinates, as the screen sees them. */
public class MouseHandler {
    private final Minecraft minecraft;
    private boolean mouseGrabbed;
    private double x, y;
    private int activeButton = -1;
    public MouseHandler(Minecraft minecraft) { this.minecraft = minecraft; }
    /** isMouseGrabbed: true while no screen is open. */
    public boolean m_91560_() { return mouseGrabbed; }
    void grabMouse() { mouseGrabbed = true; }
    void releaseMouse() { mouseGrabbed = false; }
    public double guiX() { return x; }
    public double guiY() { return y; }
    /** Host: a mouse button goes down (true) or up (false) at a GUI point. */
    public void press(double gx, double gy, int button, boolean down) {
        move(gx, gy);
        Screen s = minecraft.f_91080_;
        if (s != null) {
            if (down) { activeButton = button; s.m_6375_(gx, gy, button); } else { activeButton = -1; s.m_6348_(gx, gy, button); }
        } else {
            if (down && !mouseGrabbed) grabMouse();
            KeyMapping.set(InputConstants.Type.MOUSE, button, down);
            if (down) KeyMapping.click(InputConstants.Type.MOUSE, button);
        }
    }
    /** Host: the pointer moves; with a button held this drags on the screen (as the game, only when it moved). */
    public void move(double gx, double gy) {
        double dx = gx - x, dy = gy - y; x = gx; y = gy;
        Screen s = minecraft.f_91080_;
        if (s != null) { s.m_94757_(gx, gy); if (activeButton != -1 && (dx != 0 || dy != 0)) s.m_7979_(gx, gy, activeButton, dx, dy); }
    }
    /** Host: wheel scroll (positive = up) at a GUI point. */
    public void scroll(double gx, double gy, double delta) { move(gx, gy); if (minecraft.f_91080_ != null) minecraft.f_91080_.m_6050_(gx, gy, delta); }
}
