// Stand-in for Minecraft's RenderBuffers (Minecraft is the host; not served by any reachable registry).
package net.minecraft.client.renderer;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();
    /** bufferSource. */
    public MultiBufferSource.BufferSource m_110104_() { return bufferSource; }
    public RenderBuffers() { }
}
