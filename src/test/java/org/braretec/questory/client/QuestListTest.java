/*
 * Checks the quest list opened by /questify gui on a client booted with two Farming quests and one
 * Mining quest. One test narrows the list with a group button and with search text. The other
 * gives the player items and completes quests from the list. Each test ends with close, so the
 * next one starts with no screen open.
 */
package org.braretec.questory.client;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The quest list (/questify gui): group filter, search, completing with the button and with Enter. */
class QuestListTest extends ClientHost {
    @BeforeAll
    static void up() throws Exception {
        bootWithQuests(
            quest("farm_a", "Plant Seeds", "Farming", 0, ",\"description\":\"Sow wheat\"", item("wheat", 1)),
            quest("farm_b", "Pick Apples", "Farming", 2, "", item("apple", 1)),
            quest("mine_a", "Dig Deeper", "Mining", 0, "", item("cobblestone", 64)));
    }

    @Test
    void groupFilterAndSearch() {
        run("/questify gui");
        String s = screen();
        assertTrue(s.contains("Dig Deeper") && s.contains("Pick Apples") && s.contains("Plant Seeds"), s);
        run("click Mining");
        s = screen();
        assertTrue(s.contains("Dig Deeper") && !s.contains("Pick Apples"), s);
        run("click All");
        // Clicks 100 pixels left of the open screen's f_96543_ value, at y 12, to focus the search
        // box.
        host.client.click(host.client.f_91080_.f_96543_ - 100, 12);
        run("type WHEAT");
        s = screen();
        // WHEAT matches only farm_a, through its description 'Sow wheat', ignoring case.
        assertTrue(s.contains("Plant Seeds") && !s.contains("Pick Apples") && !s.contains("Dig Deeper"), "searches titles and descriptions: " + s);
        run("key ENTER");
        // Two ticks pass with no chat output, so no quest was completed.
        assertTrue(run("tick 2").isEmpty(), "Enter in the search box completes nothing");
        close();
    }

    @Test
    void completeWithTheButtonAndWithEnter() {
        // The pickups meet the item requirements of farm_a and farm_b before the list opens.
        run("pickup wheat 1", "pickup apple 1", "/questify gui");
        clickText("Plant Seeds");
        assertTrue(screen().contains("Ready to complete"));
        String out = run("click Complete", "tick 2");
        assertTrue(out.contains("Quest Completed: Plant Seeds"), out);
        clickText("Pick Apples");
        // Enter completes the selected quest once the quest, not the search box, was last clicked.
        out = run("key ENTER", "tick 2");
        assertTrue(out.contains("Quest Completed: Pick Apples"), out);
        close();
    }
}
