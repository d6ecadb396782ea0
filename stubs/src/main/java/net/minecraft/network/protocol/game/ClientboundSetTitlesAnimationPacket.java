// Stand-in for Minecraft's ClientboundSetTitlesAnimationPacket (Minecraft is the host; not served by any reachable registry).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * Typed as Packet<Object> here, where Minecraft's game packets use ClientGamePacketListener, and
 * it cannot be written to a buffer.
 */
public record ClientboundSetTitlesAnimationPacket(int fadeIn, int stay, int fadeOut) implements Packet<Object> {
}
