// Stand-in for Minecraft's VertexConsumer (Minecraft is the host; not served by any reachable registry).
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    /** endVertex. */
    void m_5752_();
    /** color(r, g, b, a) 0..255. */
    VertexConsumer m_6122_(int a0, int a1, int a2, int a3);
    /** uv. */
    VertexConsumer m_7421_(float a0, float a1);
    /** color(r, g, b, a) 0..1. */
    default VertexConsumer m_85950_(float a0, float a1, float a2, float a3) { return m_6122_((int) (a0 * 255), (int) (a1 * 255), (int) (a2 * 255), (int) (a3 * 255)); }
}
