// Stand-in for Minecraft's TextColor (Minecraft is not served by any reachable registry).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) { this.value = value & 0xFFFFFF; this.name = name; }

    /** fromRgb */
    public static TextColor m_131266_(int rgb) { return new TextColor(rgb, null); }
    /** fromLegacyFormat: null for formats */
    public static TextColor m_131270_(ChatFormatting format) {
        // A new instance each call, where the game returns one cached colour per format.
        Integer c = format.m_126665_();
        return c == null ? null : new TextColor(c, format.m_126666_());
    }
    /** getValue */
    public int m_131265_() { return value; }
    @Override public boolean equals(Object o) { return o instanceof TextColor t && t.value == value; }
    @Override public int hashCode() { return Integer.hashCode(value); }
    @Override public String toString() { return name != null ? name : String.format("#%06X", value); }
}
