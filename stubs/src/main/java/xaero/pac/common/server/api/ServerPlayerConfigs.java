// Stand-in for Open Parties and Claims' player config manager (OPAC is not served by any reachable registry).
package xaero.pac.common.server.api;

import java.util.*;

public class ServerPlayerConfigs {
    private final Map<UUID, PlayerConfig> configs = new HashMap<>();
    public synchronized PlayerConfig getLoadedConfig(UUID id) { return configs.computeIfAbsent(id, k -> new PlayerConfig()); }

    /** A player's settings; the bonus claim/forceload counts start at 0. */
    public static class PlayerConfig {
        private final Map<String, Object> values = new HashMap<>(Map.of("bonus_chunk_claims", 0, "bonus_chunk_forceloads", 0));
        public synchronized Object getFromEffectiveConfig(String key) { return values.get(key); }
        /** Host: sets a value. */
        public synchronized void set(String key, Object value) { values.put(key, value); }
    }
}
