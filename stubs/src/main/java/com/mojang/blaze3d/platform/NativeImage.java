// Stand-in for Minecraft's NativeImage (Minecraft is the host; not served by any reachable registry).
package com.mojang.blaze3d.platform;

public final class NativeImage implements AutoCloseable {
    private final int width, height;
    private int[] pixels;
    /**
     * The flag is ignored and pixels always start zeroed, while Minecraft zeroes its native memory
     * only when the flag is true.
     */
    public NativeImage(int a0, int a1, boolean a2) { width = a0; height = a1; pixels = new int[a0 * a1]; }
    public void close() { pixels = null; }
    private int idx(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        return y * width + x;
    }
    /** getPixelRGBA: the packed value as stored. */
    public int m_84985_(int a0, int a1) { return pixels[idx(a0, a1)]; }
    /** setPixelRGBA. */
    public void m_84988_(int a0, int a1, int a2) { pixels[idx(a0, a1)] = a2; }
}
