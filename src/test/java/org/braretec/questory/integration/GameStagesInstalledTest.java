/*
 * Boots the host with the GameStages mod marked as loaded and two quest files: "forge", whose dirt
 * pickup pays a stage reward, and "gated", which requires that stage. The test then runs a script
 * through `run` and reads `/questify info gated`, first after the reward has added the stage and
 * then after the stage is taken away.
 */
package org.braretec.questory.integration;

import dev.architectury.platform.Platform;
import org.braretec.questory.HostTest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** GameStages is installed: stages gained or lost in play meet or unmeet the stage requirements. */
class GameStagesInstalledTest extends HostTest {
    @BeforeAll
    static void start() throws Exception {
        boot(g -> {
            // Marking the mod loaded inside the boot callback puts the installed-mod case in
            // effect for the start.
            Platform.setModLoaded("gamestages", true);
            try {
                Path dir = g.resolve("config/questory/quests");
                Files.createDirectories(dir);
                Files.writeString(dir.resolve("forge.json"), "{\"id\":\"forge\",\"title\":\"Forge\",\"requirements\":[{\"type\":\"item_obtain\",\"item\":\"minecraft:dirt\",\"count\":1}],"
                    + "\"rewards\":[{\"type\":\"stage\",\"stage\":\"steel_age\"}]}");
                Files.writeString(dir.resolve("gated.json"), "{\"id\":\"gated\",\"title\":\"Gated\",\"requirements\":[{\"type\":\"stage\",\"stage\":\"steel_age\"}]}");
            } catch (Exception e) { throw new RuntimeException(e); }
        });
    }

    @Test
    void aStageRewardMakesTheGatedQuestReadyAndRemovingTheStageUnmeetsIt() {
        // One dirt pickup meets forge's count of 1, so completing forge pays the steel_age stage
        // that gated asks for.
        String out = run("pickup dirt 1", "/questify complete forge", "/questify info gated");
        assertTrue(out.contains("✓ Unlock stage: steel_age") && out.contains("Status: Ready to complete!"), out);
        // Removing the stage must flip gated back from ready to in progress.
        out = run("stage remove steel_age", "/questify info gated");
        assertTrue(out.contains("✗ Unlock stage: steel_age") && out.contains("Status: In progress"), out);
    }
}
