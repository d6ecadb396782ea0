// Stand-in for Minecraft's HitResult (Minecraft is the host; not served by any reachable registry).
package net.minecraft.world.phys;

public abstract class HitResult {
    protected final Vec3 location;
    protected HitResult(Vec3 location) { this.location = location; }
    /** getLocation() */
    public Vec3 m_82450_() { return location; }
    /** getType() */
    public abstract Type m_6662_();
    public static enum Type { MISS, BLOCK, ENTITY }
}
