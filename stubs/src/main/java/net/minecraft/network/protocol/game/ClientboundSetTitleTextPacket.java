// Stand-in for Minecraft's ClientboundSetTitleTextPacket (Minecraft is the host; not served by any reachable registry).
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/**
 * Typed as Packet<Object> here, where Minecraft's game packets use ClientGamePacketListener, and
 * it cannot be written to a buffer.
 */
public record ClientboundSetTitleTextPacket(Component text) implements Packet<Object> {
}
