/*
 * Maps an intensity in [0,1] onto a gradient by interpolating linearly between neighbouring
 * entries of STOPS, and builds a multi-line tooltip from HeatmapData stats.
 */
package org.braretec.questory.client.rendering.heatmap;

import org.braretec.questory.telemetry.HeatmapData;

/** Colours quests by telemetry heat (blue cold, through green and yellow, to red hot) and formats the heat-map tooltip. */
public class HeatmapRenderer {
    /** Colour of quests without data; the quest map draws no glow for it. */
    public static final int NO_DATA_COLOR = 0xFF808080;
    private static final int[] STOPS = {0x3B6FD9, 0x3BD96F, 0xE6D93B, 0xE63B3B};

    public static int getColorFromIntensity(double intensity) {
        // NaN counts as 0, and values are clamped, then scaled to a position among the three
        // gradient segments.
        double t = Math.max(0, Math.min(1, Double.isNaN(intensity) ? 0 : intensity)) * (STOPS.length - 1);
        // The cap keeps intensity 1 (t = 3) on the last segment with f = 1 instead of reading past
        // the array.
        int i = Math.min((int) t, STOPS.length - 2);
        double f = t - i;
        int a = STOPS[i], b = STOPS[i + 1];
        // Example: intensity 0.5 gives t 1.5, i 1 and f 0.5, mixing the second and third stops
        // into 0xFF91D955.
        int r = (int) Math.round(((a >> 16) & 0xFF) * (1 - f) + ((b >> 16) & 0xFF) * f);
        int g = (int) Math.round(((a >> 8) & 0xFF) * (1 - f) + ((b >> 8) & 0xFF) * f);
        int bl = (int) Math.round((a & 0xFF) * (1 - f) + (b & 0xFF) * f);
        return 0xFF000000 | r << 16 | g << 8 | bl;
    }

    public static int getColorForQuest(String questId, HeatmapData data) {
        double intensity = data == null ? -1 : data.getIntensity(questId);
        // A negative intensity, or no data object at all, means no data.
        return intensity < 0 ? NO_DATA_COLOR : getColorFromIntensity(intensity);
    }

    /** Tooltip lines (separated by \n) for a quest, or null when the data has nothing for it. */
    public static String formatTooltip(String questId, HeatmapData data) {
        HeatmapData.QuestStats stats = data == null ? null : data.getStats(questId);
        if (stats == null) return null;
        // The § sequences are text formatting codes for each line.
        StringBuilder sb = new StringBuilder("§6Analytics");
        sb.append("\n§7Heat: §f").append(Math.round(data.getIntensity(questId) * 100)).append('%');
        sb.append("\n§7Completions: §f").append(stats.completions);
        sb.append("\n§7Views: §f").append(stats.views);
        sb.append("\n§7Opens: §f").append(stats.opens);
        return sb.toString();
    }

    private HeatmapRenderer() { }
}
