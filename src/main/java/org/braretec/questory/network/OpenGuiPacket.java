/*
 * Server-to-client signal that makes the client open the quest screen. It has no payload, so
 * encode does nothing and decode just creates a new instance.
 */
package org.braretec.questory.network;

import net.minecraft.network.FriendlyByteBuf;

import org.braretec.questory.client.ClientScreenOpener;

/**
 * Server -> Client: Open the quest screen on the client
 */
public class OpenGuiPacket {
    // We currently send no payload; the action is determined by the packet type itself.
    public OpenGuiPacket() {}

    public static void encode(OpenGuiPacket packet, FriendlyByteBuf buf) {
        // no-op
    }

    public static OpenGuiPacket decode(FriendlyByteBuf buf) {
        return new OpenGuiPacket();
    }

    public void handle() {
        // Called from the client-thread queue set up by the network handler.
        ClientScreenOpener.openQuestScreen();
    }
}
