// Stand-in for Minecraft's DynamicTexture (Minecraft is the host; not served by any reachable registry).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;
    public DynamicTexture(NativeImage a0) { pixels = a0; }
    /** upload: no GPU in the stand-in. */
    public void m_117985_() {}
    /** Host: the image behind this texture. */
    public NativeImage getPixels() { return pixels; }
}
