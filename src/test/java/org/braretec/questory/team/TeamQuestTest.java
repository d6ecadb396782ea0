/*
 * Checks how team-enabled quests count progress and hand out rewards. Eight quest files are
 * written before boot, and one team, Alpha, made of Steve, Alex and Bob, is formed once for all
 * tests. Each reward-mode quest pays a different item, so the counts in one test are not raised by
 * another. Tests that take Bob offline rejoin him before asserting, so his inventory can be read.
 * Item counts and xp are read on the server-side players.
 */
package org.braretec.questory.team;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import org.braretec.questory.HostTest;
import org.braretec.questory.manager.QuestManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** Team-enabled quests: shared progress, each reward mode, requireAllOnline, rewards held for an offline member. */
class TeamQuestTest extends HostTest {
    static UUID teamId;

    /**
     * Builds quest JSON with one item_obtain requirement for count of item, an item reward of n
     * rewardItem, a fixed 10 xp reward and the team settings. The strings are inserted without
     * escaping, so they must be plain identifiers. OpacPartiesTest reuses this builder.
     */
    static String quest(String id, String item, int count, String progress, String reward, boolean allOnline, String rewardItem, int n) {
        return "{\"id\":\"" + id + "\",\"title\":\"" + id + "\",\"requirements\":[{\"type\":\"item_obtain\",\"item\":\"minecraft:" + item
            + "\",\"count\":" + count + "}],\"rewards\":[{\"type\":\"item\",\"item\":\"minecraft:" + rewardItem + "\",\"count\":" + n
            + "},{\"type\":\"xp\",\"amount\":10}],\"team_settings\":{\"teamEnabled\":true,\"progressMode\":\"" + progress
            + "\",\"rewardMode\":\"" + reward + "\",\"requireAllOnline\":" + allOnline + "}}";
    }

    @BeforeAll
    static void up() throws Exception {
        boot(dir -> {
            try {
                Path q = Files.createDirectories(dir.resolve("config/questory/quests"));
                Files.writeString(q.resolve("shared.json"), quest("shared", "stone", 4, "SHARED", "COMPLETER_ONLY", false, "coal", 1));
                Files.writeString(q.resolve("combined.json"), quest("combined", "cobblestone", 4, "COMBINED", "COMPLETER_ONLY", false, "coal", 1));
                Files.writeString(q.resolve("parallel.json"), quest("parallel", "gravel", 1, "PARALLEL", "COMPLETER_ONLY", false, "coal", 1));
                Files.writeString(q.resolve("completer.json"), quest("completer", "dirt", 1, "SHARED", "COMPLETER_ONLY", false, "emerald", 6));
                Files.writeString(q.resolve("sharedrw.json"), quest("sharedrw", "dirt", 1, "SHARED", "SHARED", false, "gold_ingot", 6));
                Files.writeString(q.resolve("distributed.json"), quest("distributed", "dirt", 1, "SHARED", "DISTRIBUTED", false, "diamond", 9));
                Files.writeString(q.resolve("allmembers.json"), quest("allmembers", "dirt", 1, "SHARED", "ALL_MEMBERS", false, "iron_ingot", 6));
                Files.writeString(q.resolve("allonline.json"), quest("allonline", "dirt", 1, "SHARED", "SHARED", true, "apple", 1));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Steve creates Alpha before the others join and invites both. The sequence ends acting as
        // Steve.
        run("/questify team create Alpha", "join Alex", "join Bob", "as Steve", "/questify team invite Alex", "/questify team invite Bob",
            "as Alex", "/questify team accept", "as Bob", "/questify team accept", "as Steve");
        teamId = TeamManager.getInstance().getPlayerTeamId(host.player().m_20148_());
        assertEquals(3, TeamManager.getInstance().getTeamMembers(teamId).size());
    }

    static ServerPlayer p(String name) {
        return host.server.m_6846_().m_11255_(name);
    }

    static int count(String name, String item) {
        return p(name).m_150109_().count(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("minecraft", item)));
    }

    /**
     * The dirt pickup covers the count-1 dirt requirement of the dirt quests; then the command
     * tries to complete the quest as that player.
     */
    static String complete(String as, String questId) {
        return run("as " + as, "pickup dirt 1", "/questify complete " + questId);
    }

    @Test
    void sharedProgressAddsUpTheMembersWork() {
        // The same steps run for SHARED progress and for COMBINED progress.
        for (String[] q : new String[][] {{"shared", "stone"}, {"combined", "cobblestone"}}) {
            run("as Steve", "pickup " + q[1] + " 2");
            // Steve's 2 of the 4 required are not enough on their own.
            assertFalse(run("/questify complete " + q[0]).contains("Quest completed"), q[0]);
            String out = run("as Alex", "pickup " + q[1] + " 2");
            // Alex's 2 bring the team to 4, so the pickup itself reports the quest complete.
            assertTrue(out.contains("[Alex] ✓ Quest Complete: " + q[0]), out);
            // The stored team progress for the requirement holds the sum, 4, rather than either
            // member's 2.
            assertEquals(4, TeamManager.getInstance().getTeamProgress(teamId, q[0])
                .getRequirementProgress(q[0], QuestManager.getInstance().getQuest(q[0]).getRequirements().get(0)));
            assertTrue(run("/questify complete " + q[0]).contains("[Alex] Quest completed: " + q[0]));
            assertTrue(TeamManager.getInstance().getTeamProgress(teamId, q[0]).isQuestCompleted(q[0]));
        }
    }

    @Test
    void parallelProgressNeedsEachMembersOwnWork() {
        run("as Steve", "pickup gravel 1", "as Alex", "pickup gravel 1");
        // PARALLEL needs every member's own pickup, so with Bob at 0 gravel the completion fails
        // until he picks one up.
        assertTrue(run("/questify complete parallel").contains("Cannot complete quest: parallel"), "Bob has none yet");
        String out = run("as Bob", "pickup gravel 1", "/questify complete parallel");
        assertTrue(out.contains("[Bob] Quest completed: parallel"), out);
    }

    @Test
    void completerOnlyRewardsTheCompleter() {
        complete("Alex", "completer");
        assertEquals(6, count("Alex", "emerald"));
        assertEquals(0, count("Steve", "emerald") + count("Bob", "emerald"));
    }

    @Test
    void sharedRewardsGoToOnlineMembersOnly() {
        // With Bob offline, the SHARED reward reaches only Steve and Alex. He stays at 0 after
        // rejoining, so this mode holds nothing back for him.
        run("leave Bob");
        complete("Steve", "sharedrw");
        run("join Bob");
        assertEquals(6, count("Steve", "gold_ingot"));
        assertEquals(6, count("Alex", "gold_ingot"));
        assertEquals(0, count("Bob", "gold_ingot"));
    }

    @Test
    void distributedRewardsAreSplitAndAnOfflineShareWaitsForTheNextJoin() throws Exception {
        run("leave Bob");
        // Alex's value before completion, compared afterwards to measure his xp share.
        int xp = p("Alex").f_36079_;
        complete("Steve", "distributed");
        // 9 diamonds split over all 3 members, counting offline Bob, give 3 each.
        assertEquals(3, count("Steve", "diamond"));
        assertEquals(3, count("Alex", "diamond"));
        // The 10 xp split three ways rounds down to 3 per member.
        assertEquals(xp + 3, p("Alex").f_36079_);
        Path file = game.resolve("config/questory/teams/pending_rewards.json");
        // The file is read before Bob rejoins, because joining delivers his held share and removes
        // his entry.
        String pending = Files.readString(file), out = run("join Bob");
        UUID bob = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes());
        assertTrue(pending.contains(bob.toString()) && pending.contains("\"count\": 3") && pending.contains("\"amount\": 3"), pending);
        // The two pending rewards are the 3 diamonds and the 3 xp.
        assertTrue(out.contains("[Bob] §6[Questory] §eYou received §f2 §epending team rewards!"), out);
        assertEquals(3, count("Bob", "diamond"));
        assertFalse(Files.readString(file).contains(bob.toString()));
        assertTrue(run("/questify team rewards").contains("[Bob] §a[Questify] You have no pending team rewards"));
    }

    @Test
    void allMembersEachGetTheFullReward() {
        complete("Alex", "allmembers");
        for (String name : new String[] {"Steve", "Alex", "Bob"}) assertEquals(6, count(name, "iron_ingot"), name);
        // The team quest is already complete, so Steve's second completion is refused and no one
        // is paid again.
        assertTrue(complete("Steve", "allmembers").contains("[Steve] Cannot complete quest: allmembers"), "a completed team quest pays once");
        for (String name : new String[] {"Steve", "Alex", "Bob"}) assertEquals(6, count(name, "iron_ingot"), name);
    }

    @Test
    void requireAllOnlineBlocksCompletionWhileAMemberIsAway() {
        run("leave Bob");
        String out = complete("Steve", "allonline");
        run("join Bob");
        // Completion was refused while Bob was offline. Once he is back, the same call succeeds
        // and Bob gets the SHARED apple.
        assertTrue(out.contains("Cannot complete quest: allonline"), out);
        assertTrue(complete("Steve", "allonline").contains("[Steve] Quest completed: allonline"));
        assertEquals(1, count("Bob", "apple"));
    }
}
