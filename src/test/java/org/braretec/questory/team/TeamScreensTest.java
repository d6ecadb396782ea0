/*
 * Drives the client team screens on the shared host with scripted key presses and clicks. It
 * checks both the chat lines the server sends back and the team state on the server and the
 * client. openTeam switches which player the single client belongs to, so one test can act as
 * Steve, then Alex, then Bob in turn. Teams are deleted after each test, while the three players
 * stay joined for the whole class.
 */
package org.braretec.questory.team;

import org.braretec.questory.HostTest;
import org.braretec.questory.client.ClientTeamManager;
import org.braretec.questory.client.gui.TeamCreationScreen;
import org.braretec.questory.client.gui.TeamJoinScreen;
import org.braretec.questory.client.gui.TeamManagementScreen;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** The team screens opened from the quest map's Team button, each sending its packet to the server. */
class TeamScreensTest extends HostTest {
    @BeforeAll
    static void up() throws Exception {
        boot(dir -> {
            try {
                Files.createDirectories(dir.resolve("config"));
                Files.writeString(dir.resolve("config/questory-telemetry.json"), "{\"consented\":false,\"consentVersion\":1}");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        run("join Alex", "join Bob");
    }

    @AfterEach
    void noTeams() {
        for (QuestTeam t : TeamManager.getInstance().getAllTeams()) TeamManager.getInstance().deleteTeam(t.getTeamId());
    }

    /** The player logs in again (the one client receives this player's team state) and clicks Team on the quest map. */
    static String openTeam(String name) {
        host.client.m_91152_(null);
        return run("leave " + name, "join " + name, "key J", "tick 2", "click Team");
    }

    static UUID team(String name) {
        // Reads the team id on the server, so the result is null for a player who is in no team.
        return TeamManager.getInstance().getPlayerTeamId(host.server.m_6846_().m_11255_(name).m_20148_());
    }

    @Test
    void createFromTheTeamButton() {
        openTeam("Steve");
        // For a player with no team, the Team button opens the creation screen.
        assertInstanceOf(TeamCreationScreen.class, host.client.f_91080_);
        String out = run("type Alpha", "click Create");
        assertTrue(out.contains("[Steve] §a[Questory] Team 'Alpha' created successfully!"), out);
        assertNotNull(team("Steve"));
        assertTrue(ClientTeamManager.getInstance().isTeamOwner());
        // Clicked again once Steve is in a team, the same button opens the management screen.
        run("click Team");
        assertInstanceOf(TeamManagementScreen.class, host.client.f_91080_);
        assertTrue(run("screen").contains("Owner: Steve"));
    }

    @Test
    void inviteThenAcceptOrDecline() {
        run("as Steve", "/questify team create Alpha");
        openTeam("Steve");
        // Invite Player opens a name field each time, so two rounds invite Alex and then Bob.
        String out = run("click Invite Player", "type Alex", "click Invite", "click Invite Player", "type Bob", "click Invite");
        assertTrue(out.contains("[Steve] §a[Questory] Invited Alex to your team") && out.contains("[Bob] §e[Questory] You have been invited"), out);
        openTeam("Alex");
        // The join button's label carries the pending invite count.
        out = run("click Join Team (1 invite)", "screen");
        assertInstanceOf(TeamJoinScreen.class, host.client.f_91080_);
        assertTrue(out.contains("Alpha") && out.contains("Owner: Steve"), out);
        out = run("click Accept");
        assertTrue(out.contains("[Alex] §a[Questory] You joined the team: Alpha") && out.contains("[Steve] §e[Questory] Alex joined the team!"), out);
        assertEquals("Alpha", ClientTeamManager.getInstance().getTeamName());
        openTeam("Bob");
        assertTrue(run("click Join Team (1 invite)", "click Decline").contains("[Bob] §a[Questory] Declined team invite"));
        // After declining, the join screen shows no pending invites, and Bob stays out of every
        // team.
        assertTrue(run("screen").contains("No pending team invites"));
        assertNull(team("Bob"));
        assertEquals(team("Steve"), team("Alex"));
    }

    @Test
    void ownerSettingsTransferLeaveAndDisband() {
        run("as Steve", "/questify team create Alpha", "/questify team invite Alex", "/questify team invite Bob",
            "as Alex", "/questify team accept", "as Bob", "/questify team accept");
        UUID id = team("Steve");
        openTeam("Steve");
        // Goes from Info to Settings and presses TAB eight times to focus the max members field,
        // then clears the two digits of the default of 10. A change in the screen's field order
        // would move this focus elsewhere.
        String focusMax = "click Info\nclick Settings\n" + "key TAB\n".repeat(8) + "key BACKSPACE\nkey BACKSPACE";
        String out = run((focusMax + "\ntype 2\nclick Save").split("\n"));
        // 2 is below the 3 current members, so the server refuses it.
        assertTrue(out.contains("[Steve] §c[Questory] Cannot set max members below current member count (3)"), out);
        out = run((focusMax + "\ntype 5\nclick Save").split("\n"));
        assertTrue(out.contains("[Steve] §a[Questory] Team max members set to 5"), out);
        assertEquals(5, TeamManager.getInstance().getTeam(id).getSettings().getMaxMembers());
        out = run("click Transfer Ownership...", "screen");
        // The transfer list names the other members, and the '● Steve' check shows Steve himself
        // is not offered.
        assertTrue(out.contains("Alex") && out.contains("Bob") && !out.contains("● Steve"), out);
        // Two Transfer clicks are needed before ownership passes to Alex.
        out = run("click Transfer", "click Transfer");
        assertTrue(out.contains("[Alex] §e[Questory] You are now the owner of team: Alpha"), out);
        assertTrue(TeamManager.getInstance().getTeam(id).isOwner(host.server.m_6846_().m_11255_("Alex").m_20148_()));
        // Steve is no longer the owner, so he can leave while the team goes on under Alex.
        assertTrue(run("click Leave").contains("[Steve] §a[Questory] You left the team: Alpha"));
        openTeam("Alex");
        // Disband is reached from Settings and asks for confirmation. Every member is told, and
        // all are left without a team on both server and client.
        out = run("click Settings", "click Disband Team", "click Disband");
        assertTrue(out.contains("[Bob] §c[Questory] Team 'Alpha' has been disbanded") && out.contains("[Alex] §a[Questory] Team disbanded successfully"), out);
        assertNull(TeamManager.getInstance().getTeam(id));
        assertNull(team("Bob"));
        assertFalse(ClientTeamManager.getInstance().isInTeam());
    }
}
