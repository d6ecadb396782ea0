// Stand-in for Minecraft's Biome (Minecraft is the host; not served by any reachable registry).
package net.minecraft.world.level.biome;

/**
 * Holds no data, unlike Minecraft's Biome.
 */
public final class Biome {
    public Biome() { }
}
