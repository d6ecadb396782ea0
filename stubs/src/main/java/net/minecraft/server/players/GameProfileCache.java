// Stand-in for Minecraft's GameProfileCache (Minecraft is the host; not served by any reachable registry).
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.*;

/** The profiles of every player that joined. */
public class GameProfileCache {
    /**
     * Kept in memory only; unlike the game, unknown names are never fetched.
     */
    private final Map<UUID, GameProfile> byId = new LinkedHashMap<>();
    /** add(profile) */
    public synchronized void m_11010_(GameProfile a0) { byId.put(a0.getId(), a0); }
    /** get(uuid) */
    public synchronized Optional<GameProfile> m_11002_(UUID a0) { return Optional.ofNullable(byId.get(a0)); }
    /** get(name) */
    public synchronized Optional<GameProfile> m_10996_(String a0) { return byId.values().stream().filter(p -> p.getName().equalsIgnoreCase(a0)).findFirst(); }
}
