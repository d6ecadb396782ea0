// Stand-in for Minecraft's DamageSource (Minecraft is the host; not served by any reachable registry).
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

/**
 * Holds only the responsible entity and no damage type.
 */
public class DamageSource {
    private final Entity attacker;
    public DamageSource(Entity attacker) { this.attacker = attacker; }
    /** getEntity(): the entity responsible for the damage. */
    public Entity m_7639_() { return attacker; }
}
