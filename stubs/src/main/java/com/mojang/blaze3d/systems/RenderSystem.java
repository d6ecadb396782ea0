// Stand-in for Minecraft's RenderSystem (Minecraft is the host; not served by any reachable registry).
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

/** No GPU: state calls are accepted and do nothing. */
public class RenderSystem {
    public static void defaultBlendFunc() {}
    public static void disableBlend() {}
    public static void disableCull() {}
    public static void enableBlend() {}
    public static void setShader(Supplier<ShaderInstance> a0) {}
    public static void setShaderColor(float a0, float a1, float a2, float a3) {}
    public static void setShaderTexture(int a0, ResourceLocation a1) {}
    protected RenderSystem() { }
}
