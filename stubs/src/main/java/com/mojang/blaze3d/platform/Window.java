// Stand-in for Minecraft's Window (Minecraft is the host; not served by any reachable registry).
package com.mojang.blaze3d.platform;

public final class Window implements AutoCloseable {
    private int width, height, guiScaledWidth, guiScaledHeight;
    private double guiScale = 1;
    public Window(int width, int height) { this.width = width; this.height = height; m_85378_(1); }
    /**
     * The body is empty, whereas Minecraft destroys the GLFW window here.
     */
    public void close() { }
    /**
     * Returns a fixed 1, where Minecraft returns the GLFW window handle.
     */
    public long m_85439_() { return 1L; }
    public int m_85441_() { return width; }
    public int m_85445_() { return guiScaledWidth; }
    public int m_85446_() { return guiScaledHeight; }
    public double m_85449_() { return guiScale; }
    /** calculateScale(guiScale option, forceUnicode): 0 = auto, the largest scale leaving at least 320x240. */
    public int m_85385_(int option, boolean unicode) {
        int i = 1;
        while (i != option && i < width && i < height && width / (i + 1) >= 320 && height / (i + 1) >= 240) ++i;
        if (unicode && i % 2 != 0) ++i;
        return i;
    }
    /** setGuiScale: scaled size = size / scale, rounded up. */
    public void m_85378_(double scale) {
        guiScale = scale;
        int w = (int) (width / scale), h = (int) (height / scale);
        guiScaledWidth = width / scale > w ? w + 1 : w;
        guiScaledHeight = height / scale > h ? h + 1 : h;
    }
    /** Host: resize the window (then Minecraft re-applies the gui scale). */
    public void setSize(int width, int height) { this.width = width; this.height = height; m_85378_(guiScale); }
}
