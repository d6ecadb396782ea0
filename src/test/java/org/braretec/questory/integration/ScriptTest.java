/*
 * Turns on the script settings and checks both hook outputs. A local HTTP server on a free port
 * collects every POST to `/hook` into a queue, and its URL is written into the server config along
 * with two command hooks. A captured "say" command records what the hooks run. `post` drains the
 * queue until a matching event arrives. The static `quest` and `registerSay` helpers are also used
 * by the other integration tests.
 */
package org.braretec.questory.integration;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.sun.net.httpserver.HttpServer;
import net.minecraft.commands.Commands;
import org.braretec.questory.HostTest;
import org.braretec.questory.api.events.QuestEventBus;
import org.braretec.questory.api.events.QuestPreStartEvent;
import org.braretec.questory.client.ClientQuestManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** Script settings on: quest events POST to a webhook on this machine and run the command hooks. */
class ScriptTest extends HostTest {
    static HttpServer http;
    /**
     * Filled on the HTTP server's threads and drained by the tests, so a blocking queue with a
     * timed poll joins the two sides.
     */
    static final BlockingQueue<JsonObject> POSTS = new LinkedBlockingQueue<>();
    /** What the host's "say" command was given (the hooks run it as the console). */
    static final List<String> SAID = new CopyOnWriteArrayList<>();

    /**
     * Writes a quest titled "T " plus the id, with the given JSON placed raw inside the
     * requirements array and no rewards key.
     */
    static void quest(Path g, String id, String requirement) {
        try {
            Path dir = g.resolve("config/questory/quests");
            Files.createDirectories(dir);
            Files.writeString(dir.resolve(id + ".json"), "{\"id\":\"" + id + "\",\"title\":\"T " + id + "\",\"requirements\":[" + requirement + "]}");
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    static void registerSay() {
        // The greedy argument takes the whole rest of the line, spaces included, and the executor
        // stores it and returns 1 as success.
        host.server.m_129892_().m_82094_().register(Commands.m_82127_("say")
            .then(Commands.m_82129_("text", StringArgumentType.greedyString())
                .executes(c -> { SAID.add(StringArgumentType.getString(c, "text")); return 1; })));
    }

    @BeforeAll
    static void start() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/hook", ex -> {
            POSTS.add(JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
            // Status 204 with length -1 answers with no body.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        http.start();
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/hook";
        boot(g -> {
            // The started hook has no leading slash and the complete hook has one; the test
            // expects both forms to run.
            DailyTest.config(g, "{\"scriptIntegrationEnabled\":true,\"scriptAllowExternalHttp\":true,\"scriptWebhookUrl\":\"" + url + "\","
                + "\"scriptCommandOnStarted\":\"say started {quest_title}\",\"scriptCommandOnComplete\":\"/say {player} finished {quest_id} in {group}\"}");
            quest(g, "gather", "{\"type\":\"item_obtain\",\"item\":\"minecraft:dirt\",\"count\":4}");
            quest(g, "scripted", "{\"type\":\"custom\",\"task_id\":\"ritual\",\"max_progress\":2}");
            quest(g, "chanted", "{\"type\":\"custom\",\"task_id\":\"chant\",\"max_progress\":3}");
        });
        registerSay();
    }

    @AfterAll
    static void stop() {
        http.stop(0);
    }

    static JsonObject post(String type, String questId) throws InterruptedException {
        // Posts of another type or quest are dropped from the queue, and the loop ends only after
        // five seconds with nothing new arriving.
        for (JsonObject o; (o = POSTS.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (o.get("type").getAsString().equals(type) && o.get("quest_id").getAsString().equals(questId)) return o;
        }
        // `fail` has a generic return type, so it can stand as the return value once the queue
        // runs dry.
        return fail("no " + type + " post for " + questId);
    }

    @Test
    void questEventsPostToTheWebhookAndRunTheHooks() throws Exception {
        run("pickup dirt 1");
        JsonObject started = post("quest_started", "gather");
        assertEquals("Steve", started.get("player").getAsString());
        assertEquals("T gather", started.get("quest_title").getAsString());
        assertTrue(SAID.contains("started T gather"), SAID.toString());
        run("pickup dirt 3", "/questify complete gather");
        JsonObject done = post("quest_completed", "gather");
        assertTrue(done.has("completion_time") && done.has("timestamp"), done.toString());
        // The quest sits in the group "default", so that is how the hook renders `{group}`.
        assertTrue(SAID.contains("Steve finished gather in default"), SAID.toString());
    }

    @Test
    void scriptEntryPointsStartProgressAndCompleteThroughTheApi() throws Exception {
        var player = host.player();
        assertTrue(ScriptIntegration.start(player, "scripted"));
        // An unknown id gives false, not an exception.
        assertFalse(ScriptIntegration.start(player, "no_such_quest"));
        assertFalse(ScriptIntegration.complete(player, "scripted"), "requirement not met yet");
        // Two steps of 1 reach the custom task's max_progress of 2, so the complete call on the
        // next line succeeds.
        ScriptIntegration.progress(player, "scripted", "ritual", 1);
        ScriptIntegration.progress(player, "scripted", "ritual", 1);
        assertTrue(ScriptIntegration.complete(player, "scripted"));
        post("quest_completed", "scripted");
        // Cancelling the pre-start event makes start report false even though the quest exists.
        QuestEventBus.register(QuestPreStartEvent.class, e -> { if (e.getQuest().getId().equals("scripted")) e.cancel(); });
        assertFalse(ScriptIntegration.start(player, "scripted"), "a listener cancelled the start");
    }

    @Test
    void scriptProgressReachesTheClient() {
        ScriptIntegration.progress(host.player(), "chanted", "chant", 2);
        // A single tick is enough for the progress sync to reach the client-side manager.
        run("tick 1");
        ClientQuestManager client = ClientQuestManager.getInstance();
        assertEquals(2, client.getProgress().getRequirementProgress("chanted", client.getQuest("chanted").getRequirements().get(0)), "the client was synced");
    }
}
