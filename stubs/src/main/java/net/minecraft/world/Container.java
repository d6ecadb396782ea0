// Stand-in for Minecraft's Container (Minecraft is the host; not served by any reachable registry).
package net.minecraft.world;

/**
 * Declares none of the game's Container methods.
 */
public interface Container {
}
