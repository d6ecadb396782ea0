/*
 * Checks the path where the service already holds current consent for this machine. Pressing J
 * first shows a loading screen while the consent check runs, then goes straight to the quest map
 * and copies the service's answer into the local consent file. Completing the example quest sends
 * an event that the service counts. Cycling the map's heat mode round to Tags makes the map show
 * that count in a hover tooltip.
 */
package org.braretec.questory.telemetry;

import net.minecraft.client.gui.GuiGraphics;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** This machine consented before (the service holds it): the map opens without asking, completions are sent and shown. */
class AnalyticsHeatmapTest extends TelemetryHost {
    @BeforeAll
    static void start() throws Exception {
        bootWithService("{\"consented\": true, \"consentVersion\": 1}");
    }

    @Test
    void completionIsRecordedAndShownInTheAnalyticsMode() throws Exception {
        run("key J");
        assertEquals("ConsentLoadingScreen", screenName());
        until("map after the service check", () -> screenName().equals("QuestGraphScreen"));
        assertEquals("{\"consented\":true,\"consentVersion\":1}", consentFile(), "the service's consent is kept locally");

        run("key ESC");
        assertTrue(completeExampleQuest().contains("Quest completed: Getting Started"));
        until("completion recorded", () -> serviceHeatmap().has("example_quest"));
        assertEquals(1, serviceHeatmap().getAsJsonObject("example_quest").get("completions").getAsInt());

        // Each click names the label the button currently shows: Off becomes Diff, then Prog, then
        // Tags, so the four clicks must come in this order.
        run("key J", "click Heat: Off", "click Heat: Diff", "click Heat: Prog", "click Heat: Tags");
        until("heat-map data shown", () -> run("screen").contains("1 quests tracked"));
        String tooltip = null;
        // The quest node's position is not known to the test, so this sweeps a 4 px grid over the
        // map. It renders after each move until a frame has an Analytics line directly followed by
        // a Heat line.
        for (int y = 30; y < 200 && tooltip == null; y += 4) {
            for (int x = 0; x < 400 && tooltip == null; x += 4) {
                host.client.f_91067_.move(x, y);
                String text = host.client.renderScreen().stream().map(GuiGraphics.DrawnText::text).collect(Collectors.joining("\n"));
                if (text.contains("Analytics\nHeat:")) tooltip = text;
            }
        }
        assertNotNull(tooltip, "hovering the quest shows its analytics");
        // Heat is 100% from a single completion because this is the only tracked quest, so it is
        // also the busiest one.
        assertTrue(tooltip.contains("Analytics\nHeat: 100%\nCompletions: 1\nViews: 0\nOpens: 0\n"), tooltip);
    }
}
