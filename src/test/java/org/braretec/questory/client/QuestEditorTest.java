/*
 * Runs the quest editor against nine quests in five chapters, driving it with clicks and typing
 * and reading the results from the server's QuestManager through server(). Before each test the
 * editor is reopened, so every test starts on the quest list. GUI scale 1 is set once, because the
 * 854-wide layout and the fixed click columns depend on it. An edit to a quest is kept in a cache
 * when another quest or tab is chosen, and the Save All (n) label counts those edits. The tests
 * follow renames, deletes and validation failures through Save and Save All.
 */
package org.braretec.questory.client;

import org.braretec.questory.manager.QuestManager;
import org.braretec.questory.quest.CheckmarkRequirement;
import org.braretec.questory.quest.CustomRequirement;
import org.braretec.questory.quest.Quest;
import org.braretec.questory.quest.ScriptReward;
import org.braretec.questory.quest.WeatherRequirement;
import org.braretec.questory.quest.XpReward;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The quest editor (quest map, Advanced, Quest Editor) at GUI scale 1, so that its 854-wide layout fits. */
class QuestEditorTest extends ClientHost {
    @BeforeAll
    static void up() throws Exception {
        // mine_b depends on mine_a, which the rename and dependency-loop tests rely on, and its
        // 200 is the X that the position test moves to 300; the sky quest's extra JSON adds a
        // script reward next to its two requirements.
        bootWithQuests(
            quest("mine_a", "Tick Me", "Mining", 0, ",\"tags\":[\"easy\"]", item("stone", 1)),
            quest("mine_b", "Dig Deeper", "Mining", 200, ",\"dependencies\":[\"mine_a\"]", item("cobblestone", 4)),
            quest("farm_a", "Plant Seeds", "Farming", 0, "", item("wheat", 1)),
            quest("farm_b", "Pick Apples", "Farming", 40, ",\"require_sequential_tasks\":\"false\"", item("apple", 1)),
            quest("nether_a", "Find Quartz", "Nether", 0, "", item("quartz", 1)),
            quest("nether_b", "Brew Potions", "Nether", 40, ",\"dependencies\":[\"nether_a\"]", item("glass_bottle", 1)),
            quest("end_a", "Find Portal", "End", 0, "", item("ender_pearl", 1)),
            quest("end_b", "Slay Dragon", "End", 40, ",\"dependencies\":[\"end_a\"]", item("nether_star", 1)),
            quest("sky", "Watch Rain", "Sky", 0, ",\"rewards\":[{\"type\":\"script\",\"script\":\"say hi\"}]", "{\"type\":\"weather\",\"mode\":\"RAIN\"},{\"type\":\"custom\",\"task_id\":\"look\",\"description\":\"Look up\"}"));
        host.client.setGuiScale(1);
    }

    /**
     * Closing and reopening before each test keeps one test's open sub-screen out of the next.
     */
    @BeforeEach
    void openEditor() {
        close();
        run("key J", "click Advanced", "click Quest Editor");
    }

    private static Quest server(String id) {
        return QuestManager.getInstance().getQuest(id);
    }

    /** Types into the field of a label of the General tab. */
    private static void edit(String label, String value) {
        var t = text(label);
        // The field sits at x 386 on the label's row; selectAll makes the new value replace the
        // old text instead of adding to it.
        host.client.click(386, t.y() + 5);
        selectAll();
        run("type " + value);
    }

    @Test
    void createQuestWithRequirementAndReward() {
        // A Checkmark requirement and an Experience reward left at their default values are enough
        // for Save to create the quest.
        run("click New");
        edit("ID:", "my_quest");
        edit("Title:", "My Quest");
        run("click Requirements");
        clickText("+ Add");
        clickText("Checkmark");
        run("click Rewards");
        clickText("+ Add");
        clickText("Experience");
        String out = run("click Save");
        assertTrue(out.contains("Created quest: my_quest"), out);
        Quest q = server("my_quest");
        assertEquals("My Quest", q.getTitle());
        assertInstanceOf(CheckmarkRequirement.class, q.getRequirements().get(0));
        assertInstanceOf(XpReward.class, q.getRewards().get(0));
    }

    @Test
    void renameRewritesDependentsAndDeleteNeedsASecondClick() {
        clickText("Tick Me");
        // Saving under a new ID stores the quest as mine_first, hides mine_a instead of removing
        // it, and rewrites mine_b's dependency to the new id.
        edit("ID:", "mine_first");
        String out = run("click Save");
        assertTrue(out.contains("Saved quest: mine_first"), out);
        assertTrue(server("mine_a").isHidden(), "the old id is soft-deleted");
        assertTrue(server("mine_b").getDependencies().contains("mine_first"));

        clickText("Plant Seeds");
        // The first Delete only arms the button, giving no output and leaving farm_a in place; the
        // §cConfirm? label it then shows carries out the deletion.
        assertTrue(run("click Delete").isEmpty());
        assertNotNull(server("farm_a"));
        out = run("click §cConfirm?");
        assertTrue(out.contains("Deleted quest: farm_a"), out);
        assertFalse(screen().contains("Plant Seeds"));
    }

    @Test
    void requirementAndScriptRewardEditorsKeepTheirValues() {
        clickText("Watch Rain");
        run("click Requirements");
        // The Weather and Custom editors are opened and saved without changes, so the stored mode
        // and description must come back exactly as loaded.
        clickText("1. [WEATHER]");
        clickText("Edit");
        run("click Save");
        clickText("2. [CUSTOM]");
        clickText("Edit");
        run("click Save", "click Rewards");
        clickText("1. [SCRIPT]");
        clickText("Edit");
        // Ctrl+Z with nothing to undo must leave the script unchanged, and the typed loud_ lands
        // in front of "say hi"; the two Saves close the reward editor and then save the quest.
        run("click Edit Script...", "hold CTRL", "key Z", "release CTRL", "type loud_", "click Done", "click Save", "click Save");
        Quest q = server("sky");
        assertEquals(WeatherRequirement.Mode.RAIN, ((WeatherRequirement) q.getRequirements().get(0)).getMode(), "the mode not clicked stays");
        assertEquals("Look up", ((CustomRequirement) q.getRequirements().get(1)).getDescription());
        assertEquals("loud_say hi", ((ScriptReward) q.getRewards().get(0)).getScript(), "an undo with nothing to undo keeps the text");
    }

    @Test
    void generalFieldsAreSavedWithTheQuest() {
        clickText("Pick Apples");
        edit("Title:", "Pick Red Apples");
        // Tags are split at commas and trimmed, keeping their order, so "fruit, food" is saved as
        // fruit and food.
        edit("Tags:", "fruit, food");
        // Visiting other tabs before Save must not reset the fields, and farm_b's explicit "false"
        // for sequential tasks must survive.
        run("click Requirements", "click Dependencies", "click Save");
        Quest q = server("farm_b");
        assertEquals("Pick Red Apples", q.getTitle());
        assertEquals(java.util.List.of("fruit", "food"), new java.util.ArrayList<>(q.getTags()));
        assertEquals("false", q.getRequireSequentialTasks(), "an explicit false stays false");
    }

    @Test
    void positionPickerAndAltMoves() {
        clickText("Dig");
        // The picker highlights Dig Deeper (mine_b); dragging it 100 pixels right moves X from 200
        // to 300.
        clickText("Position...");
        assertTrue(screen().contains("Drag the highlighted quest"));
        host.client.f_91067_.press(430, 245, 0, true);
        host.client.f_91067_.move(530, 245);
        host.client.f_91067_.press(530, 245, 0, false);
        // Holding key 342 puts the picker in ALT MODE, where the drag from (270, 245) down 100
        // pixels moves farm_b, whose Y is then checked as 100.
        host.client.holdKey(342, true);
        assertTrue(screen().contains("ALT MODE"));
        host.client.f_91067_.press(270, 245, 0, true);
        host.client.f_91067_.move(270, 345);
        host.client.f_91067_.press(270, 345, 0, false);
        host.client.holdKey(342, false);
        String s = screen();
        assertTrue(s.contains("Position: X=300, Y=0 | Modified: 1"), s);
        // Apply with a tick sends the Alt-moved quest to the server right away, while mine_b's new
        // X reaches the server only with the quest's own Save.
        run("click Apply", "tick");
        assertEquals(100, server("farm_b").getY(), "the Alt-moved quest is sent to the server");
        run("click Save");
        assertEquals(300, server("mine_b").getX());
    }

    /**
     * Texts drawn at x 10 with y between 30 and 400 are the entries of the quest list, in the
     * order they are drawn.
     */
    private static java.util.List<String> listed() {
        return host.client.renderScreen().stream().filter(t -> t.x() == 10 && t.y() > 30 && t.y() < 400).map(t -> t.text()).toList();
    }

    @Test
    void listSearchSyntax() {
        clickText("Search: ");
        // A # term filters the list by tag.
        run("type #easy");
        assertEquals(java.util.List.of("Tick Me"), listed());
        selectAll();
        // chapter: filters by chapter name and ! excludes a title word, both matched here
        // regardless of case, which leaves only Plant Seeds in Farming.
        run("type chapter:farming !apples");
        assertEquals(java.util.List.of("Plant Seeds"), listed());
        selectAll();
        run("key BACKSPACE");
    }

    @Test
    void saveAllAndClosingWithUnsavedChanges() {
        clickText("Dig Deeper");
        // Switching tab after the title edit puts the quest in the cache, which the Save All (1)
        // label counts.
        edit("Title:", "Dig Much Deeper");
        run("click Dependencies");
        assertTrue(screen().contains("Save All (1)"));
        // Close with an unsaved quest opens CloseConfirmationDialog naming that quest; Cancel
        // returns to the editor, and after Save All a second Close leaves the editor without
        // asking.
        run("click Close");
        String s = screen();
        assertTrue(s.contains("CloseConfirmationDialog") && s.contains("Quest: Dig Much Deeper"), s);
        run("click Cancel");
        String out = run("click Save All (1)");
        assertEquals("Dig Much Deeper", server("mine_b").getTitle(), out);
        run("click Close");
        assertFalse(screen().contains("QuestEditorScreen"));
    }

    @Test
    void saveAllKeepsAQuestThatFailsValidationUnsaved() {
        clickText("Tick Me");
        // Dig is picked from the right-hand list (x above 250); because mine_b already depends on
        // mine_a, adding it here creates a loop.
        run("click Dependencies");
        var dig = host.client.renderScreen().stream().filter(t -> t.x() > 250 && t.text().startsWith("Dig")).findFirst().orElseThrow();
        host.client.click(dig.x() + 2, dig.y() + 3);
        clickText("Add Selected");
        run("click General");
        clickText("Find Portal");
        assertTrue(screen().contains("Save All (1)"));
        // Save All refuses the looping quest, and the count stays at 1 because the edit is kept
        // rather than dropped.
        run("click Save All (1)", "screen");
        assertTrue(screen().contains("Save All (1)"), "the dependency loop is refused and the edit kept");
    }

    @Test
    void saveAllSavesEachQuestUnderItsOwnId() {
        // Three quests end up cached: the new nether_c when Brew Potions is chosen, nether_b when
        // Find Quartz is chosen, and nether_a when the tab changes.
        run("click New");
        edit("ID:", "nether_c");
        clickText("Brew Potions");
        edit("Title:", "Brew Strong Potions");
        run("click Dependencies");
        clickText("Find Quartz");
        run("click General");
        edit("Title:", "Find Nether Quartz");
        run("click Dependencies");
        assertTrue(screen().contains("Save All (3)"));
        String out = run("click Save All (3)");
        assertTrue(out.contains("Created quest: nether_c"), out);
        // Splitting at "Saved quest: " yields one more piece than there are matches, so two saves
        // give three pieces; each quest keeps its own id, so neither is hidden the way a renamed
        // quest would be.
        assertEquals(2, out.split("Saved quest: ").length - 1, "each sent once, under its own id: " + out);
        assertEquals("Brew Strong Potions", server("nether_b").getTitle());
        assertEquals("Find Nether Quartz", server("nether_a").getTitle());
        assertFalse(server("nether_a").isHidden() || server("nether_b").isHidden(), "neither is soft-deleted");
    }

    @Test
    void saveAllRenamesAQuestRenamedInTheCache() {
        clickText("Find Portal");
        // The ID change of end_a stays in the cache while end_b is edited, and Save All sends it
        // as a save of end_first rather than as a new quest.
        edit("ID:", "end_first");
        run("click Dependencies");
        clickText("Slay Dragon");
        run("click General");
        edit("Title:", "Slay The Dragon");
        run("click Dependencies", "screen");
        String out = run("click Save All (2)");
        assertTrue(out.contains("Saved quest: end_first") && !out.contains("Created quest"), out);
        assertTrue(server("end_a").isHidden(), "the old id is replaced");
        // The old end_a is hidden, and end_b's only dependency becomes end_first.
        assertEquals(java.util.List.of("end_first"), new java.util.ArrayList<>(server("end_b").getDependencies()));
    }

    @Test
    void editorSettingsScreens() {
        // The ⚙ panel shows the auto-save interval and limit, and opens the configuration screen
        // and, after ESC, the history screen.
        run("click ⚙");
        assertTrue(screen().contains("Interval: 30s | Max Auto-Saves: 5"));
        run("click ⚙ Auto-Save Configuration");
        assertTrue(screen().contains("AutoSaveConfigScreen"));
        run("key ESC");
        run("click 📜 View Auto-Save History");
        assertTrue(screen().contains("AutoSaveHistoryScreen"));
    }
}
