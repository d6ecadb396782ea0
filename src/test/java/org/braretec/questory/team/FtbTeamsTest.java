/*
 * Drives the team screens and the /questify team commands while the platform reports FTB Teams as
 * loaded, then checks the resulting party through the FTB Teams API and the Questory team manager.
 * Setup boots one shared host and joins Alex and Bob alongside Steve. noParties makes every online
 * player leave after each test, so each test starts with no one in a party. openTeam reconnects a
 * player so the single client holds that player's team state, then opens the quest map and clicks
 * Team.
 */
package org.braretec.questory.team;

import dev.architectury.platform.Platform;
import dev.ftb.mods.ftblibrary.icon.Color4I;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.api.TeamRank;
import net.minecraft.server.level.ServerPlayer;
import org.braretec.questory.HostTest;
import org.braretec.questory.client.ClientTeamManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

/** With FTB Teams installed the team screens create a party by reflection and run the party commands as the player. */
class FtbTeamsTest extends HostTest {
    @BeforeAll
    static void up() throws Exception {
        boot(dir -> {
            // The flag is set inside the boot callback, so it is already in place while the host
            // boots.
            Platform.setModLoaded("ftbteams", true);
            try {
                Files.createDirectories(dir.resolve("config"));
                // Written before boot, so a telemetry file with consent set to false already
                // exists in the game folder.
                Files.writeString(dir.resolve("config/questory-telemetry.json"), "{\"consented\":false,\"consentVersion\":1}");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        run("join Alex", "join Bob");
    }

    @AfterEach
    void noParties() {
        // Runs for every online player, whether or not they are in a party, so no party membership
        // carries over to the next test.
        for (ServerPlayer p : host.server.m_6846_().m_11314_()) FTBTeamsAPI.api().getManager().leave(p);
    }

    static ServerPlayer p(String name) {
        return host.server.m_6846_().m_11255_(name);
    }

    static Team party(String name) {
        return FTBTeamsAPI.api().getManager().getTeamForPlayer(p(name)).orElse(null);
    }

    static String openTeam(String name) {
        host.client.m_91152_(null);
        // Leaving and rejoining makes the one client receive this player's team state. After J,
        // two ticks pass before the Team button is clicked.
        return run("leave " + name, "join " + name, "key J", "tick 2", "click Team");
    }

    @Test
    void createScreenMakesAPartyThroughTheApi() {
        openTeam("Steve");
        // TAB moves focus from the name field to the description field to the colour field, so the
        // three typed values land in those fields, as the asserts on the party confirm.
        String out = run("type Alpha", "key TAB", "type Our crew", "key TAB", "type #3366CC", "click Create");
        assertTrue(out.contains("[Steve] §a[Questory] FTB party 'Alpha' created successfully!"), out);
        Team t = party("Steve");
        assertEquals("Alpha", t.getShortName());
        assertEquals("Our crew", t.getDescription());
        assertEquals(Color4I.rgb(0x33, 0x66, 0xCC), t.getColor());
        // The Questory team id equals the FTB party id, so the team manager resolves the player
        // through the party.
        assertEquals(t.getId(), TeamManager.getInstance().getPlayerTeamId(p("Steve").m_20148_()));
        assertTrue(run("/questify team info").contains("[Steve] §eYour Role: §fOwner"));
        // The already-in-a-team refusal still applies while the player is in an FTB party.
        assertTrue(run("/questify team create Beta").contains("[Steve] §c[Questify] You are already in a team!"));
    }

    @Test
    void teamCommandsChangeTheParty() {
        String out = run("as Steve", "/questify team create Alpha", "/questify team invite Alex", "as Alex", "/questify team accept", "/questify team info");
        // The accept is reported in FTB Teams' own message, so the command went through the party
        // system rather than a built-in team.
        assertTrue(out.contains("[Alex] [FTB Teams] Joined Alpha") && out.contains("[Alex] §eName: §fAlpha"), out);
        out = run("/questify team list");
        assertTrue(out.contains("[Alex] §f- Alpha §7(2 members)"), "the parties are listed: " + out);
        assertTrue(run("/questify team leave").contains("[Alex] §a[Questify] You left the team: Alpha"));
        assertNull(party("Alex"));
        assertEquals("Alpha", party("Steve").getShortName());
    }

    @Test
    void partyCommandsRunAsThePlayer() {
        // The party is made directly through the API, so this test covers only the invite, join,
        // decline and leave buttons.
        FTBTeamsAPI.api().getManager().createPartyTeam(p("Steve"), "Alpha", null, null);
        openTeam("Steve");
        String out = run("click Invite Player", "type Alex", "click Invite", "click Invite Player", "type Bob", "click Invite");
        assertTrue(out.contains("[Steve] [FTB Teams] Invited Alex") && out.contains("[Steve] [FTB Teams] Invited Bob"), out);
        Team t = party("Steve");
        // Bob has been invited but has not answered, so his rank is INVITED. After Decline it
        // returns to NONE.
        assertEquals(TeamRank.INVITED, t.getRankForPlayer(p("Bob").m_20148_()));
        openTeam("Alex");
        // Once Alex reconnects, the client lists the FTB invite as a pending invite carrying the
        // party's name.
        assertEquals("Alpha", ClientTeamManager.getInstance().getPendingInvites().get(0).getTeamName());
        assertTrue(run("click Join Team (1 invite)", "click Accept").contains("[Alex] [FTB Teams] Joined Alpha"));
        assertEquals(TeamRank.MEMBER, t.getRankForPlayer(p("Alex").m_20148_()));
        assertEquals("Alpha", ClientTeamManager.getInstance().getTeamName(), "the team change event synced the client");
        openTeam("Bob");
        assertTrue(run("click Join Team (1 invite)", "click Decline").contains("[Bob] [FTB Teams] Declined the invite of Alpha"));
        assertEquals(TeamRank.NONE, t.getRankForPlayer(p("Bob").m_20148_()));
        openTeam("Alex");
        assertTrue(run("click Leave").contains("[Alex] [FTB Teams] Left the party"));
        assertNull(party("Alex"));
        assertFalse(ClientTeamManager.getInstance().isInTeam());
    }
}
