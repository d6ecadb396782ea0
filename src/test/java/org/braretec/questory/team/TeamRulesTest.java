/*
 * Calls the team manager directly to check the rules that the commands and screens rely on. These
 * cover who may kick, how ownership passes on when the owner leaves, invite and size limits,
 * integer reward splitting, persistence across a manager restart, and which team provider is
 * active. Most tests use random player ids that are never online; tests that need inventories or
 * packets use the three joined players. clean resets the size limit and deletes every team after
 * each test. The restart test replaces the shared tm instance, which the tests after it then use.
 */
package org.braretec.questory.team;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import org.braretec.questory.HostTest;
import org.braretec.questory.Questory;
import org.braretec.questory.config.QuestoryConfig;
import org.braretec.questory.network.TeamSettingsPacket;
import org.braretec.questory.quest.ItemReward;
import org.braretec.questory.quest.Quest;
import org.braretec.questory.quest.XpLevelsReward;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** The rules under the team jobs: ownership, member limits, reward splitting, storage and the provider choice. */
class TeamRulesTest extends HostTest {
    static TeamManager tm;
    /**
     * A fresh instance per test method gives every test new ids, so no test meets another's
     * members.
     */
    final UUID a = UUID.randomUUID(), b = UUID.randomUUID(), c = UUID.randomUUID();

    @BeforeAll
    static void up() throws Exception {
        boot();
        run("join Alex", "join Bob");
        tm = TeamManager.getInstance();
    }

    @AfterEach
    void clean() {
        QuestoryConfig.getInstance().teamMaxSize = 10;
        for (QuestTeam t : tm.getAllTeams()) tm.deleteTeam(t.getTeamId());
    }

    static ServerPlayer p(String name) {
        return host.server.m_6846_().m_11255_(name);
    }

    /**
     * Creates a team named T and adds each member by invite then accept, asserting both succeed.
     * Members join in argument order.
     */
    QuestTeam team(UUID owner, UUID... members) {
        QuestTeam t = tm.createTeam("T", owner);
        for (UUID m : members) assertTrue(tm.invitePlayer(t.getTeamId(), m) && tm.acceptInvite(m, t.getTeamId()));
        return t;
    }

    @Test
    void ownership() {
        QuestTeam t = team(a, b, c);
        UUID id = t.getTeamId();
        // The arguments are the team, the player to kick, then the player kicking. Here member b
        // tries to kick c.
        assertFalse(tm.kickPlayer(id, c, b), "a member cannot kick");
        assertFalse(tm.kickPlayer(id, a, a), "the owner cannot kick themselves");
        assertFalse(tm.kickPlayer(id, UUID.randomUUID(), a), "only members can be kicked");
        assertNull(tm.createTeam("U", b), "one team a player");
        assertTrue(tm.leaveTeam(a));
        // When a leaves, ownership passes to b, the first member to join after a, and the member
        // list keeps join order.
        assertTrue(tm.isTeamOwner(b, id), "the longest-standing member takes over");
        assertEquals(List.of(b, c), t.getMembers());
        assertTrue(tm.kickPlayer(id, c, b));
        assertNull(tm.getPlayerTeamId(c));
        assertTrue(tm.leaveTeam(b));
        assertNull(tm.getTeam(id), "the last one out removes the team");
        // b is no longer in any team, so a second leave reports failure.
        assertFalse(tm.leaveTeam(b));
    }

    @Test
    void invitesAndMemberLimits() {
        QuestoryConfig.getInstance().teamMaxSize = 2;
        QuestTeam t = tm.createTeam("T", a), other = tm.createTeam("O", c);
        UUID id = t.getTeamId();
        // A new team takes its member cap from the config value set just above.
        assertEquals(2, t.getSettings().getMaxMembers());
        assertFalse(tm.acceptInvite(b, id), "no invite");
        assertTrue(tm.invitePlayer(id, b) && tm.invitePlayer(other.getTeamId(), b));
        assertEquals(Set.of(id, other.getTeamId()), tm.getPendingInvites(b));
        assertTrue(tm.acceptInvite(b, id));
        assertTrue(tm.getPendingInvites(b).isEmpty(), "joining drops the other invites");
        // The team is at its cap of 2 with a and b, so a further invite is refused.
        assertFalse(tm.invitePlayer(id, UUID.randomUUID()), "full");
        UUID d = UUID.randomUUID();
        assertTrue(tm.invitePlayer(other.getTeamId(), d));
        tm.deleteTeam(other.getTeamId());
        assertTrue(tm.getPendingInvites(d).isEmpty(), "a removed team's invites go too");

        QuestTeam mine = team(p("Steve").m_20148_());
        TeamSettingsPacket.setMaxMembers(250).handle(p("Steve"));
        // A value sent in Steve's settings packet is clamped to at most 100, so 250 becomes 100.
        assertEquals(100, mine.getSettings().getMaxMembers());
        assertTrue(tm.invitePlayer(mine.getTeamId(), p("Alex").m_20148_()));
        TeamSettingsPacket.setMaxMembers(0).handle(p("Steve"));
        // It is clamped to at least 1, so 0 becomes 1.
        assertEquals(1, mine.getSettings().getMaxMembers());
        // The cap is checked again on accept, so Alex's earlier invite no longer lets him into a
        // team that is full at 1.
        assertFalse(tm.acceptInvite(p("Alex").m_20148_(), mine.getTeamId()), "the team filled up after the invite");
    }

    @Test
    void distributedRewardsAreSplitWithAFloorOfOne() {
        team(p("Steve").m_20148_(), p("Alex").m_20148_(), p("Bob").m_20148_());
        Quest q = new Quest("split", "Split", "");
        q.addReward(new ItemReward("minecraft:diamond", 10));
        q.addReward(new ItemReward("minecraft:emerald", 2));
        q.addReward(new XpLevelsReward(7));
        TeamQuestSettings s = new TeamQuestSettings();
        s.setTeamEnabled(true);
        s.setRewardMode(TeamRewardMode.DISTRIBUTED);
        q.setTeamSettings(s);
        // Alex completes with an empty set as the last argument. Shares are whole numbers with at
        // least one each: 10 diamonds over 3 give 3, 2 emeralds give 1 rather than 0, and 7 levels
        // give 2.
        TeamQuestHelper.distributeTeamRewards(p("Alex"), q, Set.of());
        for (String name : new String[] {"Steve", "Alex", "Bob"}) {
            assertEquals(3, count(name, "diamond"), name);
            assertEquals(1, count(name, "emerald"), name);
            assertEquals(2, p(name).f_36078_, name);
        }
    }

    static int count(String name, String item) {
        return p(name).m_150109_().count(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("minecraft", item)));
    }

    @Test
    void teamsAndTheirProgressSurviveARestart() {
        QuestTeam t = team(a, b);
        t.getSettings().setMaxMembers(4);
        // Progress for the quest id q is marked complete and saved before the manager is shut
        // down.
        tm.getTeamProgress(t.getTeamId(), "q").completeQuest("q");
        tm.saveTeamProgress(t.getTeamId());
        tm.shutdown();
        // Re-initialising from the data path loads what shutdown left on disk. The new instance
        // needs the server set again, and it replaces tm for the tests that follow.
        TeamManager.initialize(Questory.getDataPath());
        tm = TeamManager.getInstance();
        tm.setServer(host.server);
        QuestTeam back = tm.getTeam(t.getTeamId());
        assertEquals(List.of(a, b), back.getMembers());
        assertTrue(back.isOwner(a));
        assertEquals(4, back.getSettings().getMaxMembers());
        assertEquals(t.getTeamId(), tm.getPlayerTeamId(b));
        assertTrue(tm.getTeamProgress(t.getTeamId(), "q").isQuestCompleted("q"));
    }

    @Test
    void activeProvider() {
        QuestoryConfig cfg = QuestoryConfig.getInstance();
        // With no external mod loaded and fallback allowed, the built-in provider is chosen.
        assertEquals(BuiltInTeamProvider.ID, tm.getActiveProvider().getProviderId(), "no external provider installed");
        try {
            cfg.teamFallbackToBuiltIn = false;
            // With fallback off while external providers are still wanted and none is installed,
            // there is no provider at all.
            assertNull(tm.getActiveProvider());
            cfg.teamUseExternalProvider = false;
            // Turning external providers off selects the built-in one even without fallback.
            assertEquals(BuiltInTeamProvider.ID, tm.getActiveProvider().getProviderId());
        } finally {
            // Restored even when an assert fails, because later tests share the config instance.
            cfg.teamFallbackToBuiltIn = true;
            cfg.teamUseExternalProvider = true;
        }
    }
}
