// Stand-in for Minecraft's EntityType (Minecraft is the host; not served by any reachable registry).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    private final float width, height;
    /**
     * Every type made this way gets a 0.6 by 1.8 box, whatever size the game gives it.
     */
    public EntityType() { this(0.6f, 1.8f); }
    public EntityType(float width, float height) { this.width = width; this.height = height; }
    public float width() { return width; }
    public float height() { return height; }
    /** create(level): a plain living entity of this type. */
    public Entity m_20615_(Level a0) { return new LivingEntity(this, a0) { }; }
}
