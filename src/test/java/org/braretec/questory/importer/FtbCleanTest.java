/*
 * Imports the three FTB fixture quests from FtbImportTest.ftb, then runs ftb-clean and checks that
 * only those quests leave the list.
 */
package org.braretec.questory.importer;

import org.braretec.questory.HostTest;
import org.braretec.questory.manager.QuestManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Booted with the same FTB folder under config/ftbquests, so the import here runs without a path.
 */
class FtbCleanTest extends HostTest {
    @BeforeAll
    static void start() throws Exception {
        boot(g -> FtbImportTest.ftb(g.resolve("config/ftbquests")));
    }

    @Test
    void ftbCleanRemovesOnlyImportedQuests() {
        assertTrue(run("/questify import ftb").contains("Successfully imported 3 quests!"));
        // After the clean, no listed quest id may start with ftb_, while example_quest remains.
        String out = run("/questify import ftb-clean", "/questify list");
        assertTrue(out.contains("Removed 3 imported FTB quests"), out);
        assertFalse(out.contains("ftb_"), out);
        assertTrue(out.contains("(example_quest)"), out);
        // Either outcome counts as removed: the quest is gone from QuestManager, or it is still
        // there but hidden.
        assertTrue(QuestManager.getInstance().getQuest("ftb_11111111aaaaaaaa") == null
            || QuestManager.getInstance().getQuest("ftb_11111111aaaaaaaa").isHidden());
    }
}
