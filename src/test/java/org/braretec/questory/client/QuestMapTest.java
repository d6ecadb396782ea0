/*
 * Exercises the quest map opened with key J on a client booted with two Mining quests and one
 * Farming quest. Before each test the map is reopened and the mouse is placed at (2, 60), and
 * chooseChapter clicks a chapter name from there before moving the mouse away. Quest nodes are
 * located through node, which asks the screen where a quest is drawn. Checks read the rendered
 * text, ClientConfig or QuestManager.
 */
package org.braretec.questory.client;

import org.braretec.questory.manager.QuestManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The quest map (key J): chapters, nodes, view keys, overlays, tracking and completing from the details panel. */
class QuestMapTest extends ClientHost {
    @BeforeAll
    static void up() throws Exception {
        bootWithQuests(
            quest("mine_a", "Tick Me", "Mining", 0, ",\"tags\":[\"easy\"]", "{\"type\":\"checkmark\",\"requirement_id\":\"ck\",\"description\":\"Read the book\"}"),
            quest("mine_c", "Dig Deeper", "Mining", 30, "", item("cobblestone", 64)),
            quest("farm_a", "Plant Seeds", "Farming", 0, ",\"description\":\"Start with <link href=\\\"https://example.org/guide\\\">the guide</link> today.\"", item("wheat", 1)));
    }

    @BeforeEach
    void openMap() {
        close();
        run("key J");
        host.client.f_91067_.move(2, 60);
    }

    private static void chooseChapter(String name) {
        host.client.f_91067_.move(2, 60);
        // Renders three times before looking up the chapter name.
        run("screen", "screen", "screen");
        clickText(name);
        // Moves the mouse off the sidebar after the click.
        host.client.f_91067_.move(300, 150);
    }

    @Test
    void chapterChoiceShowsItsQuestsAsNodes() throws Exception {
        String s = screen();
        assertTrue(s.contains("Farming") && s.contains("Mining"), s);
        chooseChapter("Mining");
        // The Mining chapter shows its two quests, and Farming shows one.
        assertTrue(screen().contains("2 quests"));
        clickNode("mine_c");
        s = screen();
        assertTrue(s.contains("Dig Deeper") && s.contains("0/64 minecraft:cobblestone") && s.contains("Pin to HUD"), s);
        chooseChapter("Farming");
        assertTrue(screen().contains("1 quests"));
    }

    @Test
    void sidebarPinsChaptersAndThePanel() {
        screen();
        int[] farming = {text("Farming").x() + 2, text("Farming").y() + 3};
        // Pressing and releasing button 1 on a chapter name pins that group in ClientConfig.
        host.client.f_91067_.press(farming[0], farming[1], 1, true);
        host.client.f_91067_.press(farming[0], farming[1], 1, false);
        assertTrue(ClientConfig.getPinnedGroups().contains("Farming"));
        // The same button at (3, 60) toggles the panel pin, and the second press below turns it
        // off again.
        host.client.f_91067_.press(3, 60, 1, true);
        host.client.f_91067_.press(3, 60, 1, false);
        assertTrue(ClientConfig.isChapterPanelPinned());
        host.client.f_91067_.move(300, 150);
        screen();
        // After the mouse leaves, the pinned panel still draws chapter names at a positive x.
        assertTrue(text("Mining").x() > 0, "a pinned panel stays open");
        host.client.f_91067_.press(3, 60, 1, true);
        host.client.f_91067_.press(3, 60, 1, false);
        assertFalse(ClientConfig.isChapterPanelPinned());
    }

    @Test
    void zoomFitAndCenterKeys() throws Exception {
        chooseChapter("Mining");
        assertTrue(screen().contains("Zoom: 1/60"));
        run("key =", "key =");
        // Each = adds 4/60 to the zoom, so two presses go from 1/60 to 9/60, and - goes back to
        // 5/60.
        assertTrue(screen().contains("Zoom: 9/60"));
        run("key -");
        assertTrue(screen().contains("Zoom: 5/60"));
        run("key C");
        int[] centred = node("mine_a");
        // A button-1 drag from (200, 100) to (260, 130) pans the view, and key C then returns
        // mine_a to the same centred screen position.
        host.client.f_91067_.press(200, 100, 1, true);
        host.client.f_91067_.move(260, 130);
        host.client.f_91067_.press(260, 130, 1, false);
        assertNotEquals(centred[0], node("mine_a")[0], "dragging with the pan button moves the view");
        run("key C");
        assertArrayEquals(centred, node("mine_a"));
        // F fits the chapter, which for these two quests gives a zoom of 1/60 again.
        run("key F");
        assertTrue(screen().contains("Zoom: 1/60"));
    }

    @Test
    void miniMapAndHeatMapModes() {
        assertFalse(screen().contains("Mini-map"));
        run("click MiniMap");
        assertTrue(screen().contains("Mini-map"));
        // Each Heat button shows the current mode, and clicking it steps from off to difficulty,
        // then progress, then tags.
        run("click Heat: Off");
        String s = screen();
        assertTrue(s.contains("Heatmap: difficulty") && s.contains("Tutorial"), s);
        run("click Heat: Diff");
        assertTrue(screen().contains("Heatmap: progress"));
        run("click Heat: Prog");
        s = screen();
        assertTrue(s.contains("Heatmap: tags") && s.contains("Exploration"), s);
    }

    @Test
    void keyTTracksTheSelectedQuestForTheHud() throws Exception {
        chooseChapter("Mining");
        clickNode("mine_c");
        run("key T");
        assertTrue(screen().contains("Pinned to HUD"));
        // T toggles tracking, so the same key on the same quest untracks it further down.
        assertTrue(ClientConfig.isQuestTracked("mine_c"));
        run("key ESC");
        // With the map closed, the HUD lists the tracked quest and its progress.
        String hud = run("hud");
        assertTrue(hud.contains("Dig Deeper") && hud.contains("0/64"), hud);
        run("key J");
        host.client.f_91067_.move(2, 60);
        chooseChapter("Mining");
        clickNode("mine_c");
        run("key T");
        assertFalse(ClientConfig.isQuestTracked("mine_c"));
        close();
        assertFalse(run("hud").contains("Dig Deeper"));
    }

    @Test
    void descriptionLinkOpensItsUrl() throws Exception {
        chooseChapter("Farming");
        clickNode("farm_a");
        var line = text("Start with the guide");
        // Clicks inside the link by counting 6 pixels for each character of 'Start with ' (11 × 6
        // = 66), plus 2, from the line's start.
        host.client.click(line.x() + 6 * "Start with ".length() + 2, line.y() + 3);
        assertTrue(host.client.clickEvents.contains("OPEN_URL https://example.org/guide"), host.client.clickEvents.toString());
    }

    @Test
    void detailsPanelTicksACheckmarkAndCompletesAQuest() throws Exception {
        chooseChapter("Mining");
        clickNode("mine_a");
        screen();
        var box = text("  • ☐ Read the book");
        // Clicking the box ticks the only requirement, and two ticks later the quest is reported
        // complete.
        host.client.click(box.x() + 5, box.y() + 5);
        String out = run("tick 2");
        assertTrue(out.contains("Quest Completed: Tick Me"), out);
        assertTrue(screen().contains("✓ Read the book"));

        run("pickup wheat 1", "tick 2");
        chooseChapter("Farming");
        clickNode("farm_a");
        assertTrue(screen().contains("Complete Quest"));
        out = run("click Complete Quest", "tick 2");
        // Progress is read from QuestManager for the id returned by host.player().m_20148_().
        assertTrue(QuestManager.getInstance().getProgress(host.player().m_20148_()).isQuestCompleted("farm_a"), out);
        assertTrue(screen().contains("Completed"));
    }
}
