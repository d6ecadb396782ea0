// Stand-in for Open Parties and Claims' server claims manager (OPAC is not served by any reachable registry).
package xaero.pac.common.server.api;

import java.util.*;
import net.minecraft.resources.ResourceLocation;

/** Chunk claims by dimension and chunk coordinates; the host claims chunks for players. */
public class ServerClaimsManager {
    public static final int BASE_CLAIMS = 500, BASE_FORCELOADS = 10;
    private final ServerPlayerConfigs configs;
    private final Map<String, Claim> claims = new HashMap<>();
    ServerClaimsManager(ServerPlayerConfigs configs) { this.configs = configs; }
    private static String key(ResourceLocation dim, int x, int z) { return dim + "@" + x + "," + z; }

    public synchronized Claim get(ResourceLocation dimension, int chunkX, int chunkZ) { return claims.get(key(dimension, chunkX, chunkZ)); }
    public synchronized PlayerInfo getPlayerInfo(UUID player) { return new PlayerInfo(player); }
    /** Host: claims a chunk for a player (replacing any claim there). */
    public synchronized Claim claim(UUID player, ResourceLocation dimension, int chunkX, int chunkZ, boolean forceload) {
        Claim c = new Claim(player, forceload);
        claims.put(key(dimension, chunkX, chunkZ), c);
        return c;
    }
    /** Host: removes the claim on a chunk. */
    public synchronized void unclaim(ResourceLocation dimension, int chunkX, int chunkZ) { claims.remove(key(dimension, chunkX, chunkZ)); }

    public static class Claim {
        private final UUID playerId;
        private final boolean forceload;
        Claim(UUID playerId, boolean forceload) { this.playerId = playerId; this.forceload = forceload; }
        public UUID getPlayerId() { return playerId; }
        public boolean isForceloadable() { return forceload; }
    }

    /** Counts and limits of one player (limits: base plus the bonus from the player's config). */
    public class PlayerInfo {
        private final UUID player;
        PlayerInfo(UUID player) { this.player = player; }
        public int getClaimCount() { synchronized (ServerClaimsManager.this) { return (int) claims.values().stream().filter(c -> c.playerId.equals(player)).count(); } }
        public int getForceloadCount() { synchronized (ServerClaimsManager.this) { return (int) claims.values().stream().filter(c -> c.playerId.equals(player) && c.forceload).count(); } }
        public int getClaimsLimit() { return BASE_CLAIMS + bonus("bonus_chunk_claims"); }
        public int getForceloadLimit() { return BASE_FORCELOADS + bonus("bonus_chunk_forceloads"); }
        private int bonus(String key) { return configs.getLoadedConfig(player).getFromEffectiveConfig(key) instanceof Number n ? n.intValue() : 0; }
    }
}
