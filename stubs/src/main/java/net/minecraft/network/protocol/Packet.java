// Stand-in for Minecraft's Packet (Minecraft is the host; not served by any reachable registry).
package net.minecraft.network.protocol;

/**
 * Empty here; Minecraft's Packet declares write and handle methods.
 */
public interface Packet<T> {
}
