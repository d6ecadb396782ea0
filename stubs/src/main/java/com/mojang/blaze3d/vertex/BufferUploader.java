// Stand-in for Minecraft's BufferUploader (Minecraft is the host; not served by any reachable registry).
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    /** drawWithShader: nothing is drawn in the stand-in. */
    public static void m_231202_(BufferBuilder.RenderedBuffer a0) {}
    protected BufferUploader() { }
}
