// Stand-in for Minecraft's ClipContext (Minecraft is the host; not served by any reachable registry).
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from, to;
    /**
     * Block mode, fluid mode and entity are ignored here, unlike Minecraft.
     */
    public ClipContext(Vec3 a0, Vec3 a1, ClipContext.Block a2, ClipContext.Fluid a3, Entity a4) { from = a0; to = a1; }
    /** getFrom() / getTo() */
    public Vec3 m_45702_() { return from; }
    public Vec3 m_45693_() { return to; }
    public static enum Block { COLLIDER, OUTLINE, VISUAL }
    public static enum Fluid { NONE, SOURCE_ONLY, ANY }
}
