/*
 * Drives the client's quest map through Advanced into the chapter art editor and the quest editor,
 * using run commands such as key, click, type and tick, then checks the chat output and the
 * server-side QuestManager for what was saved. The single quest, mine_a, is the target of the
 * quest link made in the image and link test. Each chapter test sets GUI scale 1 itself because
 * the UI-scale test leaves the scale at 3.
 */
package org.braretec.questory.client;

import org.braretec.questory.manager.QuestManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The chapter art editor (quest map, Advanced, Chapter Art) and the UI-scale warning of the editors. */
class ChapterArtEditorTest extends ClientHost {
    @BeforeAll
    static void up() throws Exception {
        bootWithQuests(quest("mine_a", "Tick Me", "Mining", 0, "", item("stone", 1)));
    }

    @Test
    void newChapterWithItsTabsIsSaved() {
        host.client.setGuiScale(1);
        close();
        run("key J", "click Advanced", "click Chapter Art");
        assertTrue(screen().contains("Chapter Information"));
        var title = text("Title:");
        // The click lands in the title field on the Title: label's row, and selectAll makes the
        // typed name replace whatever the field holds.
        host.client.click(386, title.y() + 8);
        selectAll();
        run("type Deep Mines");
        for (String tab : new String[] {"Defaults", "Images", "Quest Links", "General"}) {
            // The screen dump taken after each tab switch must contain no "!".
            String s = run("click " + tab, "screen");
            assertFalse(s.contains("!"), s);
        }
        // The tick gives the save time to reach the server, so its "Saved chapter" reply shows up
        // in the output.
        String out = run("click Save", "tick");
        assertTrue(out.contains("Saved chapter: Deep Mines"), out);
        assertTrue(QuestManager.getInstance().getAllChapters().stream().anyMatch(c -> "Deep Mines".equals(c.getTitle())));
    }

    @Test
    void saveAllOnCloseSavesTheCachedAndTheOpenChapter() throws Exception {
        host.client.setGuiScale(1);
        close();
        run("key J", "click Advanced", "click Chapter Art");
        // The first chapter is held in the editor's cache once New opens the second, and the
        // second is still open at Close, so Save All has to send both.
        for (String name : new String[] {"Upper Caves", "Lower Caves"}) {
            run("click New");
            host.client.click(386, text("Title:").y() + 8);
            selectAll();
            run("type " + name, "click Defaults", "click General");
            Thread.sleep(2);
        }
        String out = run("click Close", "click Save All", "tick");
        assertTrue(out.contains("Saved chapter: Upper Caves") && out.contains("Saved chapter: Lower Caves"), out);
    }

    @Test
    void addedAndEditedImageAndLinkAreSaved() {
        host.client.setGuiScale(1);
        close();
        run("key J", "click Advanced", "click Chapter Art", "click New", "click Images");
        clickText("+ Add Image");
        run("click Save");
        clickText("1. [IMAGE]");
        clickText("Edit");
        host.client.click(255, text("X:").y() + 3);
        selectAll();
        run("type 40");
        clickText("Hover text (optional)");
        run("type Hello", "click Pick...");
        clickText("#FFFFFFFF");
        selectAll();
        run("type #FF00FF00", "click Done", "click Browse...");
        clickText("textures/chapter/image.png");
        selectAll();
        run("type textures/chapter/map.png", "click Select", "click Save", "click Quest Links");
        clickText("+ Add Link");
        run("click Save");
        clickText("1. [LINK]");
        clickText("Edit");
        clickText("quest_id");
        selectAll();
        // The first Save closes the link editor and the second saves the chapter, which keeps the
        // default name New Chapter.
        String out = run("type mine_a", "click Save", "click Save", "tick");
        assertTrue(out.contains("Saved chapter: New Chapter"), out);
        var chapter = QuestManager.getInstance().getAllChapters().stream().filter(c -> !c.getImages().isEmpty()).findFirst().orElseThrow();
        var image = chapter.getImages().get(0);
        // The X value typed first must survive the colour picker and the file browser opened after
        // it.
        assertEquals(40, image.getX(), "typed before Pick and Browse");
        assertEquals(java.util.List.of("Hello"), image.getHoverText());
        // The picked #FF00FF00 is stored as #00FF00, without its leading FF.
        assertEquals("#00FF00", image.getColor());
        assertEquals("textures/chapter/map.png", image.getImageUrl());
        assertEquals("mine_a", chapter.getQuestLinks().get(0).getLinkedQuestId());
    }

    @Test
    void imageEditorLabelsFollowTheirFieldsAndAPickerKeepsUnsavedLines() {
        host.client.setGuiScale(1);
        close();
        run("key J", "click Advanced", "click Chapter Art", "click New", "click Images");
        clickText("+ Add Image");
        // The two passes check that each label shares its field's row, first unscrolled and then
        // after one scroll step down; the scroll back up returns to the hover text field.
        for (int scroll = 0; scroll < 2; scroll++) {
            assertEquals(text("Image URL:").y(), text("textures/chapter/image.png").y());
            assertEquals(text("Dependency:").y(), text("quest_id (optional)").y());
            run("scroll 300 200 -1");
        }
        run("scroll 300 200 1");
        clickText("Hover text (optional)");
        run("type one");
        for (String line : new String[] {"two", "three", "four"}) {
            // Each + adds an empty "Hover text line" field while the image editor stays open, so
            // the four lines are entered one after another.
            run("click +");
            assertTrue(screen().contains("ChapterImageEditorScreen"), "+ adds a line in place");
            clickText("Hover text line");
            run("type " + line);
        }
        assertEquals(text("Click URL:").y(), text("http://example.com").y());
        host.client.click(255, text("Order:").y() + 3);
        // Backspace and x leave the Order field unparseable, yet the colour chosen in the picker
        // must still come back to the editor.
        run("key BACKSPACE", "type x", "click Pick...");
        clickText("#FFFFFFFF");
        selectAll();
        run("type #FF00FF00", "click Done");
        assertNotNull(text("#00FF00"), "picked while the order doesn't parse");
        host.client.click(255, text("Order:").y() + 3);
        selectAll();
        String out = run("type 2", "click Pick...", "click Done", "click Save", "click Save", "tick");
        assertTrue(out.contains("Saved chapter: New Chapter"), out);
        var image = QuestManager.getInstance().getAllChapters().stream().flatMap(c -> c.getImages().stream())
                .filter(i -> i.getOrder() == 2).findFirst().orElseThrow();
        assertEquals(java.util.List.of("one", "two", "three", "four"), image.getHoverText());
        assertEquals("#00FF00", image.getColor());
    }

    @Test
    void uiScaleWarningAtGuiScaleThreeWithDontShowAgain() {
        // A 1920x1080 window at GUI scale 3 makes the quest editor open the UI-scale popup first;
        // Don't show again sets the ClientConfig flag and continues to the editor.
        host.client.setWindowSize(1920, 1080);
        host.client.setGuiScale(3);
        close();
        run("key J", "click Advanced", "click Quest Editor");
        assertTrue(screen().contains("UiScalePopupScreen"));
        run("click Don't show again");
        assertTrue(ClientConfig.isSuppressUiScaleEditorWarning());
        assertTrue(screen().contains("QuestEditorScreen"));
        // The window returns to 854x480, the size the quest editor tests lay out for, while the
        // GUI scale stays at 3.
        host.client.setWindowSize(854, 480);
    }
}
