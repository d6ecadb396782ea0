// Stand-in for Minecraft's Mth maths helpers (Minecraft is not served by any reachable registry).
package net.minecraft.util;

public class Mth {
    private Mth() { }
    /** clamp(value, min, max) */
    public static double m_14008_(double value, double min, double max) { return value < min ? min : Math.min(value, max); }
}
