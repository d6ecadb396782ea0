/*
 * Gson fills the quests map from the service's JSON, one QuestStats per quest id, and the methods
 * here only read it. Each accessor guards against a null map, which Gson leaves when the JSON
 * holds null for it.
 */
package org.braretec.questory.telemetry;

import java.util.LinkedHashMap;
import java.util.Map;

/** Telemetry heat-map data of one modpack version: per-quest event counts, as the service returns them. */
public class HeatmapData {
    /** Counts of one quest. */
    public static class QuestStats {
        public int completions;
        public int views;
        public int opens;

        public int getTotal() { return completions + views + opens; }
    }

    private Map<String, QuestStats> quests = new LinkedHashMap<>();

    public HeatmapData() { }

    public int getQuestCount() { return quests == null ? 0 : quests.size(); }

    public QuestStats getStats(String questId) { return quests == null ? null : quests.get(questId); }

    /** The quest's activity relative to the busiest quest: 0 (cold) to 1 (hot); -1 when there is no data for it. */
    public double getIntensity(String questId) {
        QuestStats stats = getStats(questId);
        if (stats == null) return -1;
        // Scans all quests on every call. For example, totals 10 and 40 give the first quest an
        // intensity of 0.25, and all-zero totals give 0.
        int max = 0;
        for (QuestStats s : quests.values()) max = Math.max(max, s.getTotal());
        return max == 0 ? 0 : (double) stats.getTotal() / max;
    }
}
