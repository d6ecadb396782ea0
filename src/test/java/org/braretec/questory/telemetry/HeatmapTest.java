/*
 * Unit checks with no game host. HeatmapData is parsed with Gson, and the static colour and
 * tooltip helpers of HeatmapRenderer are called directly. Intensity is measured relative to the
 * busiest quest, and the colours and tooltips are derived from it.
 */
package org.braretec.questory.telemetry;

import com.google.gson.Gson;
import org.braretec.questory.client.rendering.heatmap.HeatmapRenderer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class HeatmapTest {
    static HeatmapData parse(String json) {
        return new Gson().fromJson(json, HeatmapData.class);
    }

    @Test
    void intensityIsRelativeToTheBusiestQuestAndUnknownQuestsHaveNone() {
        HeatmapData data = parse("{\"quests\": {\"a\": {\"completions\": 2, \"views\": 4, \"opens\": 2},"
                + " \"b\": {\"completions\": 1, \"views\": 1, \"opens\": 0}, \"c\": {\"completions\": 0, \"views\": 0, \"opens\": 0}}}");
        assertEquals(3, data.getQuestCount());
        // The counts are a = 2+4+2 = 8 and b = 1+1+0 = 2, so b's expected 0.25 equals 2/8.
        assertEquals(1.0, data.getIntensity("a"));
        assertEquals(0.25, data.getIntensity("b"));
        assertEquals(0.0, data.getIntensity("c"));
        // The value -1 marks a quest absent from the data, distinct from 0.0 for a tracked but
        // idle quest. When every quest is idle the result must be 0.0 instead of 0 divided by 0,
        // and a body with no quests object counts zero quests.
        assertEquals(-1, data.getIntensity("missing"));
        assertEquals(0.0, parse("{\"quests\": {\"z\": {}}}").getIntensity("z"), "all quests idle: cold, not NaN");
        assertEquals(0, parse("{}").getQuestCount());
    }

    @Test
    void questColoursRunFromColdToHotAndQuestsWithoutDataGetTheNoGlowGrey() {
        HeatmapData data = parse("{\"quests\": {\"hot\": {\"completions\": 4}, \"cold\": {\"completions\": 0}}}");
        // Intensity 1 maps to the hot end of the scale and 0 to the cold end. A quest missing from
        // the data, or null data, gets the grey used for no glow.
        assertEquals(0xFFE63B3B, HeatmapRenderer.getColorForQuest("hot", data));
        assertEquals(0xFF3B6FD9, HeatmapRenderer.getColorForQuest("cold", data));
        assertEquals(0xFF808080, HeatmapRenderer.getColorForQuest("missing", data));
        assertEquals(0xFF808080, HeatmapRenderer.getColorForQuest("hot", null));
        // Intensities outside 0..1 are clamped to the end colours, and 1/3 pins one interior point
        // of the scale.
        assertEquals(0xFFE63B3B, HeatmapRenderer.getColorFromIntensity(7));
        assertEquals(0xFF3B6FD9, HeatmapRenderer.getColorFromIntensity(-3));
        assertEquals(0xFF3BD96F, HeatmapRenderer.getColorFromIntensity(1 / 3.0));
        assertNull(HeatmapRenderer.formatTooltip("missing", data));
        // A tracked quest gets a tooltip even at 0% heat; only unknown quests get null. Counts
        // absent from the JSON show as 0.
        assertEquals("§6Analytics\n§7Heat: §f0%\n§7Completions: §f0\n§7Views: §f0\n§7Opens: §f0", HeatmapRenderer.formatTooltip("cold", data));
    }
}
