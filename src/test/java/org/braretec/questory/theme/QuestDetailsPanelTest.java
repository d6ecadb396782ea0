/*
 * Boots a game whose preferred theme is the dark preset, copied in as t8_panel, with one quest
 * holding a checkmark requirement and an item requirement for one dirt. Opening /questify gui and
 * selecting the quest draws the quest_details panel. The test presses the panel's buttons by
 * finding their drawn labels. Each press is followed by two ticks so the screen reflects the
 * action before the next label lookup.
 */
package org.braretec.questory.theme;

import net.minecraft.client.gui.GuiGraphics;
import org.braretec.questory.client.gui.QuestScreen;
import org.braretec.questory.quest.CheckmarkRequirement;
import org.braretec.questory.quest.ItemRequirement;
import org.braretec.questory.quest.Quest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

/** The preferred theme (the dark preset) draws the quest details of /questify gui through its quest_details panel. */
class QuestDetailsPanelTest extends ThemeHostTest {

    @BeforeAll
    static void start() throws Exception {
        Quest q = new Quest("chk", "Check Quest", "Tick the box.");
        q.addRequirement(new CheckmarkRequirement("box", "Read the book"));
        q.addRequirement(new ItemRequirement("minecraft:dirt", 1));
        String dark;
        // The preset text is read from the test classpath and written unchanged as the startup
        // theme, so the panel comes from the preset's own definitions.
        try (InputStream in = QuestDetailsPanelTest.class.getResourceAsStream("/assets/questory/presets/dark.txt")) {
            dark = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String theme = dark;
        boot(game -> {
            prepare(game, "{\"customThemeName\": \"t8_panel\"}", q);
            startupTheme("t8_panel", theme);
        });
        // Set after boot; the fixed click points in the test assume this scale.
        host.client.setGuiScale(1);
    }

    private static void press(String label) {
        GuiGraphics.DrawnText t = drawn(label);
        assertNotNull(t, label + " drawn: " + host.client.renderScreen());
        // The 4 by 3 offset lands inside the label's text instead of on its top-left corner.
        clickAt(t.x() + 4, t.y() + 3);
        run("tick 2");
    }

    @Test
    void panelIsDrawnAndItsButtonsWork() {
        run("/questify gui");
        assertInstanceOf(QuestScreen.class, host.client.f_91080_);
        // A click at 50, 40 selects the quest, which the following assertions confirm by finding
        // the panel text.
        clickAt(50, 40);
        assertNotNull(drawn("Requirements (0/2)"), "panel text with bindings");
        assertNotNull(drawn("Tick the box."));

        press("Track");
        assertNotNull(drawn("Untrack"));
        assertTrue(run("hud").contains("Check Quest"), "tracked quest on the HUD");
        press("Untrack");
        assertNotNull(drawn("Track"));

        press("Done");
        // One of the two requirements is now done, and the Done button disappears once the
        // checkmark is ticked.
        assertNotNull(drawn("Requirements (1/2)"), "completeRequirement_0 ticked the checkmark");
        assertNull(drawn("Done"));

        run("pickup dirt 1", "tick 2");
        // Complete is clicked here instead of through press, because press runs its own ticks and
        // drops their output. The chat line announcing completion comes with the next tick.
        clickAt(drawn("Complete").x() + 4, drawn("Complete").y() + 3);
        String out = run("tick 2");
        assertTrue(out.contains("[Steve] Quest Completed: Check Quest"), out);
        assertNotNull(drawn("Completed"));

        press("Close");
        assertNull(host.client.f_91080_);
    }
}
