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
        host.client.click(386, title.y() + 8);
        selectAll();
        run("type Deep Mines");
        for (String tab : new String[] {"Defaults", "Images", "Quest Links", "General"}) {
            String s = run("click " + tab, "screen");
            assertFalse(s.contains("!"), s);
        }
        String out = run("click Save", "tick");
        assertTrue(out.contains("Saved chapter: Deep Mines"), out);
        assertTrue(QuestManager.getInstance().getAllChapters().stream().anyMatch(c -> "Deep Mines".equals(c.getTitle())));
    }

    @Test
    void uiScaleWarningAtGuiScaleThreeWithDontShowAgain() {
        host.client.setWindowSize(1920, 1080);
        host.client.setGuiScale(3);
        close();
        run("key J", "click Advanced", "click Quest Editor");
        assertTrue(screen().contains("UiScalePopupScreen"));
        run("click Don't show again");
        assertTrue(ClientConfig.isSuppressUiScaleEditorWarning());
        assertTrue(screen().contains("QuestEditorScreen"));
        host.client.setWindowSize(854, 480);
    }
}
