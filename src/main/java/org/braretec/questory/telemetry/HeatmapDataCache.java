/*
 * Keeps one process-wide map from "modpackId@version" to the last fetched data and its fetch time.
 * SupabaseClient is called only when an entry is missing or at least five minutes old. Entries are
 * never removed, only replaced.
 */
package org.braretec.questory.telemetry;

import java.util.HashMap;
import java.util.Map;

/** Heat-map data fetched from the telemetry service per (modpack, version), kept for a few minutes. */
public class HeatmapDataCache {
    private static final long MAX_AGE_MS = 5 * 60 * 1000L;
    private static HeatmapDataCache instance;
    private final Map<String, Entry> entries = new HashMap<>();

    private record Entry(HeatmapData data, long fetchedAt) { }

    public static synchronized HeatmapDataCache getInstance() {
        if (instance == null) instance = new HeatmapDataCache();
        return instance;
    }

    private HeatmapDataCache() { }

    /** Cached data when fresh, otherwise fetched from the service (blocking; call off the game thread). */
    public HeatmapData getHeatmapData(String modpackId, String modpackVersion) throws Exception {
        String key = modpackId + "@" + modpackVersion;
        synchronized (entries) {
            Entry e = entries.get(key);
            if (e != null && System.currentTimeMillis() - e.fetchedAt() < MAX_AGE_MS) return e.data();
        }
        // The lock is released during the fetch, so two callers that miss together both fetch and
        // the later result is stored; a failing fetch throws and leaves the old entry in place.
        HeatmapData data = SupabaseClient.getInstance().getHeatmapData(modpackId, modpackVersion);
        synchronized (entries) {
            entries.put(key, new Entry(data, System.currentTimeMillis()));
        }
        return data;
    }
}
