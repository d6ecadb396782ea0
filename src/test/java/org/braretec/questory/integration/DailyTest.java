/*
 * Serves daily payloads from an HTTP server on the loopback address, with the body chosen by
 * request path from PAYLOADS. Its static helpers are also used by the other daily test classes.
 * Fetch on world load is off here, so nothing is fetched until the first server tick. The test
 * then checks the cache and history files, what the client receives, completing both quests, and
 * that a switch to a new feed drops the old daily's quests from the count.
 */
package org.braretec.questory.integration;

import com.sun.net.httpserver.HttpServer;
import org.braretec.questory.HostTest;
import org.braretec.questory.client.ClientQuestManager;
import org.braretec.questory.manager.QuestManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.jupiter.api.Assertions.*;

/** Daily quests served over HTTP on this machine; fetched on the server tick (fetch on load off). */
class DailyTest extends HostTest {
    /**
     * Static and shared by the classes that import this one. Each of them starts its own server
     * before boot and stops it afterwards.
     */
    static HttpServer http;
    /**
     * Keyed by request path. A test may replace an entry while the server runs, and the next fetch
     * gets the new body.
     */
    static final Map<String, String> PAYLOADS = new ConcurrentHashMap<>();

    /**
     * payload("a", "dirt") gives {"daily_id":"a","title":"Chores
     * a","quests":[{"id":"dirt","title":"Get
     * dirt","requirements":[{"type":"item_obtain","item":"minecraft:dirt","count":2}]}]}. The
     * quests appear as daily_<id>_<item>, so two of that item must be picked up before completing
     * one.
     */
    static String payload(String id, String... items) {
        StringBuilder q = new StringBuilder();
        for (String item : items) {
            // A comma goes only between quests, never before the first.
            if (q.length() > 0) q.append(',');
            q.append("{\"id\":\"").append(item).append("\",\"title\":\"Get ").append(item)
                .append("\",\"requirements\":[{\"type\":\"item_obtain\",\"item\":\"minecraft:").append(item).append("\",\"count\":2}]}");
        }
        return "{\"daily_id\":\"" + id + "\",\"title\":\"Chores " + id + "\",\"quests\":[" + q + "]}";
    }

    /**
     * Reads the port the server was given, because port 0 at creation lets the system pick any
     * free port.
     */
    static String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    static void startHttp() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            String body = PAYLOADS.get(ex.getRequestURI().getPath());
            byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A path with no payload gets 404 with a length of -1, which sends no body. A known
            // path gets 200 with the exact byte length.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : b.length);
            if (body != null) ex.getResponseBody().write(b);
            ex.close();
        });
        http.start();
    }

    /**
     * Replaces the whole common config file, so any key the JSON leaves out takes its default.
     */
    static void config(Path g, String json) {
        try {
            Files.createDirectories(g.resolve("config"));
            Files.writeString(g.resolve("config/questory-common.json"), json);
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    @BeforeAll
    static void start() throws Exception {
        startHttp();
        PAYLOADS.put("/d1", payload("d1", "dirt", "cobblestone"));
        boot(g -> config(g, "{\"dailyEnable\":true,\"dailyFetchOnWorldLoad\":false,\"dailyRetryCount\":0,\"dailyRemoteUrl\":\"" + url("/d1") + "\"}"));
    }

    @AfterAll
    static void stop() {
        http.stop(0);
    }

    @Test
    void serverTickFetchesTheDailyAndCompletingItsQuestsReportsIt() throws Exception {
        // "id=," with an empty id shows that no daily exists before the first tick.
        assertTrue(run("/questify daily status").contains("id=,"), "nothing fetched before the first tick");
        run("tick");
        assertTrue(run("/questify daily status").contains("id=d1,"));
        assertEquals("d1", ClientQuestManager.getInstance().getDailyId(), "players get the new daily on rollover");
        assertNotNull(QuestManager.getInstance().getQuest("daily_d1_dirt"));
        assertTrue(Files.readString(game.resolve("config/questory/daily/current.json")).contains("\"d1\""), "cached");
        assertTrue(Files.exists(game.resolve("config/questory/daily/history/d1.json")));
        String out = run("pickup dirt 2", "pickup cobblestone 2", "/questify complete daily_d1_dirt");
        // The first quest completes, but a daily of two quests is not complete yet.
        assertTrue(out.contains("Quest Complete: Get dirt"), out);
        assertFalse(out.contains("Daily completed"), out);
        out = run("/questify complete daily_d1_cobblestone");
        assertTrue(out.contains("Daily completed: d1 (2/2)"), out);
        // Further ticks do not fetch or report the daily again.
        assertFalse(run("tick 2").contains("Daily"), "rolled over once a day");

        PAYLOADS.put("/d2", payload("d2", "coal", "apple"));
        // Switching to d2 with seturl and reload replaces d1, so only the two d2 quests count
        // towards its 2/2.
        run("/questify daily seturl " + url("/d2"), "/questify daily reload", "pickup coal 2", "pickup apple 2", "/questify complete daily_d2_coal");
        out = run("/questify complete daily_d2_apple");
        assertTrue(out.contains("Daily completed: d2 (2/2)"), "the removed d1 quests don't count: " + out);
    }
}
