// Stand-in for Minecraft's BufferBuilder (Minecraft is the host; not served by any reachable registry).
package com.mojang.blaze3d.vertex;

/** Counts vertices only; nothing is drawn. */
public class BufferBuilder implements VertexConsumer {
    private boolean building;
    private int vertices;
    /** begin. */
    public void m_166779_(VertexFormat.Mode a0, VertexFormat a1) {
        if (building) throw new IllegalStateException("Already building!");
        building = true; vertices = 0;
    }
    /** end. */
    public BufferBuilder.RenderedBuffer m_231175_() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false; return new RenderedBuffer(vertices);
    }
    /** vertex(matrix, x, y, z). */
    public VertexConsumer m_252986_(org.joml.Matrix4f a0, float a1, float a2, float a3) { return this; }
    public void m_5752_() { vertices++; }
    /**
     * The colour here and the uv below are dropped, while Minecraft writes both into the vertex
     * buffer.
     */
    public VertexConsumer m_6122_(int a0, int a1, int a2, int a3) { return this; }
    public VertexConsumer m_7421_(float a0, float a1) { return this; }
    protected BufferBuilder() { }
    public static class RenderedBuffer {
        public final int vertexCount;
        protected RenderedBuffer(int vertexCount) { this.vertexCount = vertexCount; }
    }
}
