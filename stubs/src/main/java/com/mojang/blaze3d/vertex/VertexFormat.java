// Stand-in for Minecraft's VertexFormat (Minecraft is the host; not served by any reachable registry).
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    protected VertexFormat() { }
    /**
     * Minecraft's Mode also has LINES, TRIANGLE_STRIP, TRIANGLE_FAN and other kinds.
     */
    public static enum Mode {
        QUADS, TRIANGLES;
    }
}
