// Stand-in for Architectury's NetworkManager (Architectury is not served by any reachable registry).
package dev.architectury.networking;

import dev.architectury.utils.Env;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

public final class NetworkManager {
    private NetworkManager() { }
    public static interface PacketContext {
        Player getPlayer();
        Env getEnvironment();
        /** Runs the task on the receiving side's thread (here: at once). */
        default CompletableFuture<Void> queue(Runnable a0) { return CompletableFuture.runAsync(a0, Runnable::run); }
    }
    static PacketContext context(Env env, Player player) {
        return new PacketContext() {
            public Player getPlayer() { return player; }
            public Env getEnvironment() { return env; }
        };
    }
}
