// Stand-in for Minecraft's MultiBufferSource (Minecraft is the host; not served by any reachable registry).
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    public static class BufferSource implements MultiBufferSource {
        /** endBatch: nothing to draw in the stand-in. */
        public void m_109911_() {}
        protected BufferSource() { }
    }
}
