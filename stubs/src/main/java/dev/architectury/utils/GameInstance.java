// Stand-in for Architectury's GameInstance, server side only (Architectury is not served by any reachable registry).
package dev.architectury.utils;

import net.minecraft.server.MinecraftServer;

public final class GameInstance {
    /**
     * Set by the host here, where Architectury asks the mod loader.
     */
    private static MinecraftServer server;

    private GameInstance() { }

    /** The running server, or null. */
    public static MinecraftServer getServer() { return server; }

    /** Host: the server sets itself from its start until it stopped. */
    public static void setServer(MinecraftServer s) { server = s; }
}
