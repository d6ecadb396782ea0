// Stand-in for Open Parties and Claims' OpenPACServerAPI (OPAC is not served by any reachable registry).
package xaero.pac.common.server.api;

import dev.architectury.platform.Platform;
import java.util.*;
import net.minecraft.server.MinecraftServer;

/** One API per server, there while the host says openpartiesandclaims is loaded (get gives null otherwise). */
public final class OpenPACServerAPI {
    public static final String MOD_ID = "openpartiesandclaims";
    private static final Map<MinecraftServer, OpenPACServerAPI> APIS = new WeakHashMap<>();
    private final ServerPlayerConfigs configs = new ServerPlayerConfigs();
    private final ServerPartiesManager parties = new ServerPartiesManager();
    private final ServerClaimsManager claims = new ServerClaimsManager(configs);
    private final ChunkProtection protection = new ChunkProtection(claims, parties);
    private OpenPACServerAPI() { }

    public static synchronized OpenPACServerAPI get(MinecraftServer server) {
        if (!Platform.isModLoaded(MOD_ID) || server == null) return null;
        return APIS.computeIfAbsent(server, s -> new OpenPACServerAPI());
    }
    public ServerClaimsManager getServerClaimsManager() { return claims; }
    public ServerPartiesManager getServerPartiesManager() { return parties; }
    public ChunkProtection getChunkProtection() { return protection; }
    public ServerPlayerConfigs getServerPlayerConfigs() { return configs; }
}
