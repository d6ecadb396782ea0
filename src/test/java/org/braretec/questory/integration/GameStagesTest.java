package org.braretec.questory.integration;

import net.minecraft.server.level.ServerPlayer;
import org.braretec.questory.HostTest;
import org.braretec.questory.quest.StageRequirement;
import org.braretec.questory.quest.StageReward;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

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
                Files.writeString(dir.resolve("gated.json"), "{\"id\":\"gated\",\"title\":\"Gated\",\"requirements\":[{\"type\":\"stage\",\"stage\":\"iron_age\"}]}");
            } catch (Exception e) { throw new RuntimeException(e); }
        });
    }

    @Test
    void withoutGameStagesTheStageRewardTellsThePlayerAndTheStageRequirementStaysOpen() {
        assertInstanceOf(NoOpGameStagesHelper.class, GameStagesHelper.getInstance());
        String out = run("pickup dirt 1", "/questify complete forge");
        assertTrue(out.contains("[Questory] GameStages mod required for stage reward: steel_age"), out);
        out = run("/questify info gated", "/questify complete gated");
        assertTrue(out.contains("✗ Unlock stage: iron_age"), out);
        assertTrue(out.contains("Cannot complete quest: gated"), out);
    }

    @Test
    void withAStagesModTheRewardAddsOrRemovesAndTheRequirementAsksIt() {
        List<String> calls = new ArrayList<>();
        GameStagesHelper before = GameStagesHelper.getInstance();
        GameStagesHelper.setInstance(new GameStagesHelper() {
            public boolean isGameStagesLoaded() { return true; }
            public boolean hasStage(ServerPlayer p, String s) { return s.equals("iron_age"); }
            public void addStage(ServerPlayer p, String s) { calls.add("+" + s); }
            public void removeStage(ServerPlayer p, String s) { calls.add("-" + s); }
            public Collection<String> getStages(ServerPlayer p) { return List.of("iron_age"); }
        });
        try {
            ServerPlayer player = host.player();
            new StageReward("steel_age", false).grant(player);
            new StageReward("bronze_age", true).grant(player);
            assertEquals(List.of("+steel_age", "-bronze_age"), calls);
            assertTrue(new StageRequirement("iron_age").checkStage(player));
            assertFalse(new StageRequirement("steel_age").checkStage(player));
        } finally {
            GameStagesHelper.setInstance(before);
        }
        assertFalse(new StageRequirement("iron_age").checkStage(host.player()), "the no-op helper has no stages");
    }
}
