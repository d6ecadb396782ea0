// Stand-in for Minecraft's Tesselator (Minecraft is the host; not served by any reachable registry).
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();
    private final BufferBuilder builder = new BufferBuilder();
    /** getInstance. */
    public static Tesselator m_85913_() { return INSTANCE; }
    /** getBuilder. */
    public BufferBuilder m_85915_() { return builder; }
    protected Tesselator() { }
}
