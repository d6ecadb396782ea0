/*
 * Runs the server twice as separate host processes on the same temporary game folder. The first
 * run fetches a daily from the local HTTP feed and completes one of its quests. The HTTP server is
 * then stopped, so the second run can only use what the first one cached on disk. The test checks
 * that the quest id and its completion survive into that offline run.
 */
package org.braretec.questory.integration;

import org.braretec.questory.HostTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.braretec.questory.integration.DailyTest.*;
import static org.junit.jupiter.api.Assertions.*;

/** The daily fetched by one server run is applied from its cache by the next, with the feed down (each run its own host process). */
class DailyCacheTest {
    @TempDir
    Path game;

    /**
     * Each call starts a new host process on the same folder, so nothing in memory carries over;
     * only the files do.
     */
    private String server(String script) throws Exception {
        return HostTest.runProcess(game, script);
    }

    @Test
    void theCachedDailyKeepsItsQuestIdsAndProgress() throws Exception {
        startHttp();
        PAYLOADS.put("/d", payload("d1", "bone"));
        // With no retries and a one-second timeout, the second run gives up on the stopped feed
        // quickly.
        config(game, "{\"dailyEnable\":true,\"dailyRetryCount\":0,\"dailyHttpTimeoutMs\":1000,\"dailyRemoteUrl\":\"" + url("/d") + "\"}");
        String first = server("pickup bone 2\n/questify complete daily_d1_bone\nquit\n");
        // Stopping the server before the second run is what forces the offline fallback.
        http.stop(0);
        assertTrue(first.contains("Quest completed: Get bone"), first);
        String second = server("/questify list\nquit\n");
        // The quest keeps the id daily_d1_bone and is still shown as completed, so both the cached
        // daily and the player's progress were kept.
        assertTrue(second.contains("applying offline fallback") && second.contains("[✓] Get bone (daily_d1_bone)"), second);
    }
}
