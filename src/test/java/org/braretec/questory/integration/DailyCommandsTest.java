/*
 * Drives the /questify daily subcommands (status, seturl, reload, disable, enable) against a local
 * HTTP feed that serves three payloads at two paths. The checks cover the command replies, the URL
 * saved in questory-common.json, and which daily quests QuestManager holds after each switch.
 */
package org.braretec.questory.integration;

import org.braretec.questory.HostTest;
import org.braretec.questory.config.QuestoryConfig;
import org.braretec.questory.manager.QuestManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static org.braretec.questory.integration.DailyTest.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Fetch on world load is not turned off in this config, so daily a is already loaded when the
 * first status runs.
 */
class DailyCommandsTest extends HostTest {
    @BeforeAll
    static void start() throws Exception {
        startHttp();
        PAYLOADS.put("/a", payload("a", "dirt"));
        PAYLOADS.put("/b", payload("b", "sand", "gravel"));
        // The feed at /b is registered before boot but only used once seturl points at it.
        boot(g -> config(g, "{\"dailyEnable\":true,\"dailyRetryCount\":0,\"dailyRemoteUrl\":\"" + url("/a") + "\"}"));
    }

    @AfterAll
    static void stop() {
        http.stop(0);
    }

    @Test
    void dailyCommandsSwitchAndReloadTheFeed() throws Exception {
        String out = run("/questify daily status");
        assertTrue(out.contains("Daily {enabled=true, id=a, url=" + url("/a")), out);
        out = run("/questify daily seturl " + url("/b"), "/questify daily reload", "/questify daily status");
        // Reloading after seturl replaces daily a with b, which has two quests.
        assertTrue(out.contains("Daily URL set") && out.contains("Daily reloaded") && out.contains("id=b,"), out);
        assertTrue(Files.readString(game.resolve("config/questory-common.json")).contains(url("/b")), "url saved");
        QuestManager qm = QuestManager.getInstance();
        // A hidden quest counts as removed for the previous daily.
        assertTrue(qm.getQuest("daily_a_dirt").isHidden(), "previous daily removed");
        assertNotNull(qm.getQuest("daily_b_gravel"));
        out = run("/questify daily disable", "/questify daily reload", "/questify daily status");
        // While disabled, reload reports failure and status shows enabled=false.
        assertTrue(out.contains("Daily disabled") && out.contains("Daily reload failed") && out.contains("enabled=false"), out);
        assertFalse(QuestoryConfig.getInstance().dailyEnable);
        // The body served at /b is swapped to daily c, so enabling fetches new content from the
        // same URL.
        PAYLOADS.put("/b", payload("c", "clay"));
        out = run("/questify daily enable", "/questify daily status");
        assertTrue(out.contains("Daily enabled") && out.contains("enabled=true, id=c,"), out);
        // Quests from the daily are placed in the group "Daily".
        assertEquals("Daily", qm.getQuest("daily_c_clay").getGroup());
    }
}
