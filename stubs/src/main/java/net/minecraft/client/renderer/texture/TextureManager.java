// Stand-in for Minecraft's TextureManager (Minecraft is the host; not served by any reachable registry).
package net.minecraft.client.renderer.texture;

import java.util.*;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    /** register(location, texture). */
    public void m_118495_(ResourceLocation a0, DynamicTexture a1) { byPath.put(a0, a1); }
    /** Host: the texture registered at a location, or null. */
    public AbstractTexture getTexture(ResourceLocation a0) { return byPath.get(a0); }
    public TextureManager() { }
}
