// Stand-in for Minecraft's Entity (Minecraft is the host; not served by any reachable registry).
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    public int f_19797_; // tickCount
    protected EntityType<?> type;
    protected Level level;
    protected UUID uuid = UUID.randomUUID();
    protected double x, y, z;
    protected float yRot, xRot;

    protected Entity() { }
    protected Entity(EntityType<?> type, Level level) { this.type = type; this.level = level; }

    public UUID m_20148_() { return uuid; }
    public String m_20149_() { return m_20148_().toString(); }
    public EntityType<?> m_6095_() { return type; }
    public Level m_9236_() { return level; }
    public MinecraftServer m_20194_() { return level == null ? null : level.m_7654_(); }
    /** Host: sets the position (and level, when not null). */
    public void setPos(Level level, double x, double y, double z) { if (level != null) this.level = level; this.x = x; this.y = y; this.z = z; }
    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    public int m_146903_() { return (int) Math.floor(x); }
    public int m_146907_() { return (int) Math.floor(z); }
    public Vec3 m_20182_() { return new Vec3(x, y, z); }
    public BlockPos m_20183_() { return BlockPos.m_274561_(x, y, z); }
    public float m_20205_() { return type == null ? 0.6f : type.width(); }
    public float m_20206_() { return type == null ? 1.8f : type.height(); }
    public AABB m_20191_() { double w = m_20205_() / 2; return new AABB(x - w, y, z - w, x + w, y + m_20206_(), z + w); }
    public boolean m_5833_() { return false; }
    public boolean m_6087_() { return false; }
    public float m_146908_() { return yRot; }
    public float m_146909_() { return xRot; }
    public void m_146922_(float a0) { yRot = a0; }
    public void m_146926_(float a0) { xRot = a0; }
    /** getRotationVector(): (xRot, yRot) */
    public Vec2 m_20155_() { return new Vec2(xRot, yRot); }
    /** getViewVector(partialTick) */
    public Vec3 m_20252_(float a0) {
        // Ignores partialTick and keeps no previous rotation, whereas the game blends old and new
        // rotation for partial ticks other than 1.
        double f = xRot * Math.PI / 180, g = -yRot * Math.PI / 180;
        return new Vec3(Math.sin(g) * Math.cos(f), -Math.sin(f), Math.cos(g) * Math.cos(f));
    }
    /** getEyePosition(partialTick) */
    public Vec3 m_20299_(float a0) { return new Vec3(x, y + m_20206_() * 0.85, z); }
    /**
     * A literal of the type's registry id, not the game's translatable type name; a custom name is
     * never used.
     */
    public Component m_7755_() { return Component.m_237113_(String.valueOf(BuiltInRegistries.ENTITY_TYPES.m_7981_(type))); }
    /**
     * The same as the name here, without the game's team formatting or hover text.
     */
    public Component m_5446_() { return m_7755_(); }
    /** sendSystemMessage(Component): entities other than players ignore it. */
    public void m_213846_(Component a0) { }
    /** hasPermissions(level) */
    public boolean m_20310_(int a0) { return false; }
}
