/*
 * Types /questify team commands as Steve, Alex and Bob on one shared host and checks the chat
 * lines each player receives. The tests cover the whole team lifecycle, declining an invite, and
 * each refusal message. The "as" step switches the acting player, so later commands in the same
 * run call go out as that player. After each test the team system is switched back on and every
 * team is deleted, so no test sees another's teams or a disabled system.
 */
package org.braretec.questory.team;

import org.braretec.questory.HostTest;
import org.braretec.questory.config.QuestoryConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** /questify team ... typed by three players, and each refusal of the commands. */
class TeamCommandsTest extends HostTest {
    @BeforeAll
    static void up() throws Exception {
        boot();
        run("join Alex", "join Bob");
    }

    @AfterEach
    void noTeams() {
        QuestoryConfig.getInstance().teamSystemEnabled = true;
        for (QuestTeam t : TeamManager.getInstance().getAllTeams()) TeamManager.getInstance().deleteTeam(t.getTeamId());
    }

    @Test
    void createInviteAcceptInfoListKickLeave() {
        // The quotes let a team name contain a space.
        assertTrue(run("as Steve", "/questify team create \"Night Owls\"").contains("[Steve] §a[Questify] Team 'Night Owls' created successfully!"));
        String out = run("/questify team invite Alex");
        assertTrue(out.contains("[Steve] §a[Questify] Invited Alex to your team") && out.contains("[Alex] §e[Questify] You have been invited"), out);
        out = run("as Alex", "/questify team accept");
        assertTrue(out.contains("[Alex] §a[Questify] You joined the team: Night Owls") && out.contains("[Steve] §e[Questify] Alex joined the team!"), out);
        out = run("/questify team info");
        // Alex's own member line is matched up to the newline, so it carries no role tag; only
        // Steve's line shows [Owner].
        assertTrue(out.contains("[Alex] §eMembers: §f2") && out.contains("[Alex] §eYour Role: §fMember")
            && out.contains("[Alex]   §f- Steve §aOnline §6[Owner]") && out.contains("[Alex]   §f- Alex §aOnline\n"), out);
        assertTrue(run("/questify team list").contains("[Alex] §f- Night Owls §7(2 members)"));
        out = run("as Steve", "/questify team kick Alex");
        assertTrue(out.contains("[Steve] §a[Questify] Kicked Alex from the team") && out.contains("[Alex] §c[Questify] You were kicked from the team"), out);
        assertTrue(run("as Alex", "/questify team info").contains("[Alex] §c[Questify] You are not in a team"));
        assertTrue(run("as Steve", "/questify team leave").contains("[Steve] §a[Questify] You left the team: Night Owls"));
        // The list is empty after Steve leaves, so the last member leaving deletes the team
        // instead of leaving it without members.
        assertTrue(run("/questify team list").contains("[Steve] §e[Questify] No teams exist yet"), "the last member leaving removes the team");
    }

    @Test
    void declineDropsTheInvite() {
        run("as Steve", "/questify team create Alpha", "/questify team invite Bob");
        assertTrue(run("as Bob", "/questify team decline").contains("[Bob] §a[Questify] Declined team invite"));
        // Decline removed the only invite, so both the accept and a second decline find none.
        assertTrue(run("/questify team accept").contains("[Bob] §c[Questify] You have no pending team invites"));
        assertTrue(run("/questify team decline").contains("[Bob] §c[Questify] You have no pending team invites"));
    }

    @Test
    void refusals() {
        assertTrue(run("as Alex", "/questify team invite Bob").contains("[Alex] §c[Questify] You are not in a team"));
        // Both refusals must appear back to back, one for each command.
        assertTrue(run("/questify team leave", "/questify team kick Bob").contains("[Alex] §c[Questify] You are not in a team\n[Alex] §c[Questify] You are not in a team"));
        run("as Steve", "/questify team create Alpha", "/questify team invite Alex", "as Alex", "/questify team accept");
        assertTrue(run("/questify team create Beta").contains("[Alex] §c[Questify] You are already in a team!"));
        assertTrue(run("/questify team invite Bob").contains("[Alex] §c[Questify] Only the team owner can invite players"));
        // Alex is a member, not the owner, so kicking the owner fails with the general kick
        // message.
        assertTrue(run("/questify team kick Steve").contains("[Alex] §c[Questify] Failed to kick player (not owner or player not in team?)"));
        // Bob is in no team, so even the owner's kick fails.
        assertTrue(run("as Steve", "/questify team kick Bob").contains("[Steve] §c[Questify] Failed to kick player"), "not a member");
        // Alex is already in Steve's team, so a repeat invite is refused.
        assertTrue(run("/questify team invite Alex").contains("[Steve] §c[Questify] Failed to invite player (already in a team?)"));
        assertTrue(run("/questify team rewards").contains("[Steve] §a[Questify] You have no pending team rewards"));
        // Switched off on the running config; noTeams switches it back on after the test.
        QuestoryConfig.getInstance().teamSystemEnabled = false;
        String out = run("as Bob", "/questify team create Gamma", "/questify team rewards");
        // Splitting on the refusal text with limit -1 keeps trailing empty pieces, so the number
        // of pieces minus one counts the occurrences. For example, "a X b X" gives 3 pieces and 2
        // matches, which means both create and rewards were refused.
        assertEquals(2, out.split("§c\\[Questify\\] Team system is disabled", -1).length - 1, out);
        // Only Alpha exists, so Gamma was never created while the system was off.
        assertEquals(1, TeamManager.getInstance().getAllTeams().size());
    }
}
