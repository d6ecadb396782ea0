// Stand-in for FTB Library's Color4I (FTB Library is not served by any reachable registry).
package dev.ftb.mods.ftblibrary.icon;

public class Color4I {
    private final int r, g, b, a;
    private Color4I(int r, int g, int b, int a) { this.r = r & 255; this.g = g & 255; this.b = b & 255; this.a = a & 255; }
    public static Color4I rgba(int r, int g, int b, int a) { return new Color4I(r, g, b, a); }
    public static Color4I rgb(int r, int g, int b) { return new Color4I(r, g, b, 255); }
    public static Color4I rgb(int rgb) { return rgb(rgb >> 16, rgb >> 8, rgb); }
    public int redi() { return r; }
    public int greeni() { return g; }
    public int bluei() { return b; }
    public int alphai() { return a; }
    public int rgb() { return (r << 16) | (g << 8) | b; }
    @Override public boolean equals(Object o) { return o instanceof Color4I c && c.r == r && c.g == g && c.b == b && c.a == a; }
    @Override public int hashCode() { return (a << 24) | rgb(); }
    @Override public String toString() { return String.format("#%06X", rgb()); }
}
