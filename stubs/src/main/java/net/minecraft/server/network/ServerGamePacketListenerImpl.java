// Stand-in for Minecraft's ServerGamePacketListenerImpl (Minecraft is the host; not served by any reachable registry).
package net.minecraft.server.network;

import java.util.*;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

/** A player's connection; it keeps every packet sent so the host can read them. */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer f_9743_; // player
    /**
     * Packets are only stored here; nothing is written to a network connection or reaches a
     * client.
     */
    private final List<Packet<?>> sent = Collections.synchronizedList(new ArrayList<>());
    public ServerGamePacketListenerImpl(ServerPlayer player) { f_9743_ = player; }
    /** send(packet) */
    public void m_9829_(Packet<?> a0) { sent.add(a0); }
    /** Host: the packets sent so far. */
    public List<Packet<?>> sentPackets() { synchronized (sent) { return new ArrayList<>(sent); } }
}
