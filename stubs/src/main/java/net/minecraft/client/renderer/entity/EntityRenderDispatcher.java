// Stand-in for Minecraft's EntityRenderDispatcher (Minecraft is the host; not served by any reachable registry).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

/**
 * Both methods do nothing; Minecraft's draw entities and store the shadow flag.
 */
public class EntityRenderDispatcher {
    /** render(entity, x, y, z, yaw, partialTick, pose, buffers, light): no models in the stand-in. */
    public void m_114384_(Entity a0, double a1, double a2, double a3, float a4, float a5, PoseStack a6, MultiBufferSource.BufferSource a7, int a8) {}
    /** setRenderShadow. */
    public void m_114468_(boolean a0) {}
    public EntityRenderDispatcher() { }
}
