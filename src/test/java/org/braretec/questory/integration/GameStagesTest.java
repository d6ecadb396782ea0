/*
 * Checks stage quests when GameStages is not loaded, so the start installs the no-op helper. The
 * first test goes through player commands: the stage reward only prints a notice, and gated's
 * requirement stays unmet. The second test swaps in the mod helper by hand and calls
 * `StageReward.grant` and `StageRequirement.checkStage` directly. It restores the previous helper
 * afterwards so the no-op state holds for the rest of the class.
 */
package org.braretec.questory.integration;

import net.minecraft.server.level.ServerPlayer;
import org.braretec.questory.HostTest;
import org.braretec.questory.quest.StageRequirement;
import org.braretec.questory.quest.StageReward;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** GameStages is not installed: the start installs the no-op helper. */
class GameStagesTest extends HostTest {
    @BeforeAll
    static void start() throws Exception {
        boot(g -> {
            try {
                Path dir = g.resolve("config/questory/quests");
                Files.createDirectories(dir);
                Files.writeString(dir.resolve("forge.json"), "{\"id\":\"forge\",\"title\":\"Forge\",\"requirements\":[{\"type\":\"item_obtain\",\"item\":\"minecraft:dirt\",\"count\":1}],"
                    + "\"rewards\":[{\"type\":\"stage\",\"stage\":\"steel_age\"}]}");
                // Gated asks for iron_age while forge rewards steel_age, so completing forge can
                // never meet gated in either test.
                Files.writeString(dir.resolve("gated.json"), "{\"id\":\"gated\",\"title\":\"Gated\",\"requirements\":[{\"type\":\"stage\",\"stage\":\"iron_age\"}]}");
            } catch (Exception e) { throw new RuntimeException(e); }
        });
    }

    @Test
    void withoutGameStagesTheStageRewardTellsThePlayerAndTheStageRequirementStaysOpen() {
        assertInstanceOf(NoOpGameStagesHelper.class, GameStagesHelper.getInstance());
        String out = run("pickup dirt 1", "/questify complete forge");
        assertTrue(out.contains("[Questory] GameStages mod required for stage reward: steel_age"), out);
        // Both commands run in one script, so the output must hold the unmet mark and the refusal
        // together.
        out = run("/questify info gated", "/questify complete gated");
        assertTrue(out.contains("✗ Unlock stage: iron_age"), out);
        assertTrue(out.contains("Cannot complete quest: gated"), out);
    }

    @Test
    void withTheGameStagesHelperTheRewardAddsOrRemovesAndTheRequirementAsksIt() {
        GameStagesHelper before = GameStagesHelper.getInstance();
        GameStagesHelper.setInstance(new GameStagesModHelper());
        try {
            ServerPlayer player = host.player();
            // Going by the asserts that follow, the second constructor argument false adds the
            // stage and true removes it.
            new StageReward("steel_age", false).grant(player);
            assertTrue(new StageRequirement("steel_age").checkStage(player));
            new StageReward("steel_age", true).grant(player);
            assertFalse(new StageRequirement("steel_age").checkStage(player));
        } finally {
            // Restoring in finally keeps the mod helper from leaking into the other test, even
            // when an assertion fails.
            GameStagesHelper.setInstance(before);
        }
        // With the no-op helper back, the check is false for any stage.
        assertFalse(new StageRequirement("iron_age").checkStage(host.player()), "the no-op helper has no stages");
    }
}
