// Stand-in for Minecraft's DefaultVertexFormat (Minecraft is the host; not served by any reachable registry).
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    /**
     * Both are the same empty format, while Minecraft's formats list vertex elements.
     */
    public static VertexFormat f_85815_ = new VertexFormat();
    public static VertexFormat f_85818_ = new VertexFormat();
    protected DefaultVertexFormat() { }
}
