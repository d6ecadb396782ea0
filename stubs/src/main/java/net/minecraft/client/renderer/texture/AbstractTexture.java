// Stand-in for Minecraft's AbstractTexture (Minecraft is the host; not served by any reachable registry).
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
    protected AbstractTexture() { }
}
