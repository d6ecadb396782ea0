/*
 * Points the daily feed at a local port where nothing is listening and seeds
 * config/questory/daily/current.json before boot. The server must then apply the cached daily
 * instead, including its completionMode of ANY. With ANY, finishing one of the two quests
 * completes the daily, and only once.
 */
package org.braretec.questory.integration;

import org.braretec.questory.HostTest;
import org.braretec.questory.manager.QuestManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class DailyOfflineTest extends HostTest {
    @BeforeAll
    static void start() throws Exception {
        int closed;
        // Binds a free port on the loopback address and closes it at once, so the URL names a port
        // with no listener and the fetch fails.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) { closed = s.getLocalPort(); }
        String url = "http://127.0.0.1:" + closed + "/daily";
        boot(g -> {
            DailyTest.config(g, "{\"dailyEnable\":true,\"dailyRetryCount\":0,\"dailyHttpTimeoutMs\":1000,\"dailyRemoteUrl\":\"" + url + "\"}");
            try {
                Path daily = g.resolve("config/questory/daily");
                Files.createDirectories(daily);
                // The cached payload gets "completionMode":"ANY" inserted just before "daily_id",
                // at the start of the JSON object.
                Files.writeString(daily.resolve("current.json"), DailyTest.payload("cached", "dirt", "sand").replace("{\"daily_id\"", "{\"completionMode\":\"ANY\",\"daily_id\""));
            } catch (Exception e) { throw new RuntimeException(e); }
        });
    }

    @Test
    void unreachableFeedFallsBackToTheCachedDaily() {
        assertTrue(run("/questify daily status").contains("id=cached,"));
        assertNotNull(QuestManager.getInstance().getQuest("daily_cached_dirt"));
        // Completing one of two quests reports the daily as done, as 1/2.
        assertTrue(run("pickup dirt 2", "/questify complete daily_cached_dirt").contains("Daily completed: cached (1/2)"), "the payload asks for any one");
        // The second quest completes, but the daily is not reported a second time.
        assertFalse(run("pickup sand 2", "/questify complete daily_cached_sand").contains("Daily completed"), "once a daily");
    }
}
