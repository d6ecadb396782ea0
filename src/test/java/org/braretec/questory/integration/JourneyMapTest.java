/*
 * Checks that tracked quests become JourneyMap waypoint files when map integration is switched on
 * in the client settings. The boot writes the waypoint folder with an unrelated `home.json`, a
 * client config tracking "visit" and "zone", and three quests. The first test checks the file
 * names (quest id, `loc` or `reg`, then an index), the contents and the dimensions. It also checks
 * that reaching a location deletes its file, that unknown questory-named files are swept away, and
 * that foreign files stay. The second test turns integration off and checks that a planted file
 * survives.
 */
package org.braretec.questory.integration;

import org.braretec.questory.HostTest;
import org.braretec.questory.client.ClientConfig;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.braretec.questory.integration.ScriptTest.quest;
import static org.junit.jupiter.api.Assertions.*;

/** Map integration on (client settings): tracked quests' location and region requirements become JourneyMap waypoint files. */
class JourneyMapTest extends HostTest {
    /**
     * Set inside the boot callback so that both tests can find the folder the host was given.
     */
    static Path waypoints;

    @BeforeAll
    static void start() throws Exception {
        boot(g -> {
            try {
                waypoints = g.resolve("journeymap/data/mp~local/waypoints");
                Files.createDirectories(waypoints);
                // A file not named in the questory pattern, used to prove that the cleanup leaves
                // other files alone.
                Files.writeString(waypoints.resolve("home.json"), "{}");
                DailyTest.config(g, "{}");
                // Only visit and zone are tracked, so elsewhere must get no waypoint.
                Files.writeString(g.resolve("config/questory_client.json"), "{\"mapIntegrationEnabled\":true,\"journeyMapEnabled\":true,\"trackedQuests\":[\"visit\",\"zone\"]}");
            } catch (Exception e) { throw new RuntimeException(e); }
            quest(g, "visit", "{\"type\":\"location\",\"x\":100,\"y\":64,\"z\":-40,\"range\":5}");
            // The asserts expect x 12 and z -12: the midpoints 12.5 and -12.5 with the fraction
            // dropped.
            quest(g, "zone", "{\"type\":\"region\",\"min_x\":10,\"min_y\":60,\"min_z\":-15,\"max_x\":15,\"max_y\":70,\"max_z\":-10,\"dimension\":\"minecraft:the_nether\"}");
            quest(g, "elsewhere", "{\"type\":\"location\",\"x\":0,\"y\":64,\"z\":300}");
        });
    }

    @Test
    void trackedQuestsGetWaypointsAndStaleOnesAreDeleted() throws Exception {
        Path visit = waypoints.resolve("questory__visit__loc__0.json");
        String v = Files.readString(visit);
        // Visit names no dimension, and its waypoint is expected in the overworld.
        assertTrue(v.contains("\"name\": \"T visit\"") && v.contains("\"x\": 100") && v.contains("\"z\": -40") && v.contains("minecraft:overworld"), v);
        String z = Files.readString(waypoints.resolve("questory__zone__reg__0.json"));
        assertTrue(z.contains("\"T zone (Region)\"") && z.contains("\"x\": 12") && z.contains("\"z\": -12") && z.contains("minecraft:the_nether"), z);
        assertFalse(Files.exists(waypoints.resolve("questory__elsewhere__loc__0.json")), "untracked");
        assertTrue(Files.exists(waypoints.resolve("home.json")), "not ours");
        // Named like a waypoint for a quest "old" that does not exist, so the next refresh must
        // treat it as stale.
        Files.writeString(waypoints.resolve("questory__old__reg__1.json"), "{}");
        // Standing on 100 64 -40 meets visit's range of 5, and the ticks let the waypoints
        // refresh.
        run("move 100 64 -40", "tick 20");
        assertFalse(Files.exists(visit), "reached: its waypoint goes");
        assertFalse(Files.exists(waypoints.resolve("questory__old__reg__1.json")), "stale");
        assertTrue(Files.exists(waypoints.resolve("questory__zone__reg__0.json")));
        assertTrue(Files.exists(waypoints.resolve("home.json")));
    }

    @Test
    void mapIntegrationOffTouchesNoFile() throws Exception {
        Path stale = waypoints.resolve("questory__old__loc__2.json");
        // The setting is static client state, so it is switched back in finally along with the
        // planted file.
        ClientConfig.setMapIntegrationEnabled(false);
        try {
            Files.writeString(stale, "{}");
            run("join Alex 0", "as Steve");
            assertTrue(Files.exists(stale));
        } finally {
            ClientConfig.setMapIntegrationEnabled(true);
            Files.deleteIfExists(stale);
        }
    }
}
