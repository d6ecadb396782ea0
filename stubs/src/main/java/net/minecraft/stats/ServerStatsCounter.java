// Stand-in for Minecraft's ServerStatsCounter (Minecraft is the host; not served by any reachable registry).
package net.minecraft.stats;

import java.util.*;

/** A player's statistics: stat name to value. */
public class ServerStatsCounter {
    /**
     * Kept in memory only, keyed by stat name; nothing is saved or sent to the client.
     */
    private final Map<String, Integer> values = new LinkedHashMap<>();
    /** getValue(stat) */
    public int m_13015_(Stat<?> a0) { return get(a0.name()); }
    /** setValue(player, stat, value) */
    public void m_6085_(Object player, Stat<?> a1, int a2) { set(a1.name(), a2); }
    /** Host: by name ("minecraft:jump"). */
    public synchronized int get(String name) { return values.getOrDefault(name, 0); }
    public synchronized void set(String name, int value) { values.put(name, value); }
    public synchronized Map<String, Integer> all() { return new LinkedHashMap<>(values); }
}
