/*
 * Checks that, with Open Parties and Claims reported as loaded, its parties take the place of
 * built-in teams. Questory cannot create a team itself and only picks up a party on a periodic
 * poll. It syncs that party to the client and shares quest progress among its members. The single
 * test makes a party through the OPaC API, steps ticks around the poll, then completes a shared
 * quest and reads the saved team file.
 */
package org.braretec.questory.team;

import dev.architectury.platform.Platform;
import net.minecraft.server.level.ServerPlayer;
import org.braretec.questory.HostTest;
import org.braretec.questory.client.ClientTeamManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import xaero.pac.common.server.api.OpenPACServerAPI;
import xaero.pac.common.server.api.ServerPartiesManager;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** With Open Parties and Claims installed, its parties are the teams: polled, synced to clients, sharing quest progress. */
class OpacPartiesTest extends HostTest {
    @BeforeAll
    static void up() throws Exception {
        boot(dir -> {
            Platform.setModLoaded("openpartiesandclaims", true);
            try {
                Path q = Files.createDirectories(dir.resolve("config/questory/quests"));
                // A team quest needing 2 stone, with SHARED progress and SHARED rewards, built
                // with the quest builder from TeamQuestTest.
                Files.writeString(q.resolve("party.json"), TeamQuestTest.quest("party", "stone", 2, "SHARED", "SHARED", false, "coal", 1));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        run("join Alex");
    }

    @Test
    void partySyncAndSharedProgress() throws Exception {
        ServerPlayer steve = host.server.m_6846_().m_11255_("Steve"), alex = host.server.m_6846_().m_11255_("Alex");
        ServerPartiesManager parties = OpenPACServerAPI.get(host.server).getServerPartiesManager();
        // The reply goes to Alex, the player acted as after the last join. With OPaC present the
        // create command has no party path and fails.
        assertTrue(run("/questify team create Alpha").contains("[Alex] §c[Questify] Team creation is disabled or failed"), "no party path");
        ServerPartiesManager.Party party = parties.createParty(steve.m_20148_(), "Steve");
        parties.addMember(party, alex.m_20148_(), "Alex");
        // After 199 ticks the client still shows no team, and the next tick brings the party. The
        // sync therefore lands exactly on the 200th tick after the party was made.
        run("as Steve", "tick 199");
        assertFalse(ClientTeamManager.getInstance().isInTeam());
        run("tick 1");
        assertEquals("Steve's party", ClientTeamManager.getInstance().getTeamName(), "the poll synced the party to the client");
        assertEquals(2, ClientTeamManager.getInstance().getCurrentTeam().getMemberCount());
        assertTrue(ClientTeamManager.getInstance().isTeamOwner());
        String out = run("/questify team info");
        assertTrue(out.contains("[Steve] §eName: §fSteve's party") && out.contains("[Steve]   §f- Alex §aOnline\n"), out);
        assertTrue(run("/questify team list").contains("[Steve] §f- Steve's party §7(2 members)"), "the parties are listed");

        // One stone each from Steve and Alex makes the 2 required, a total reached only if
        // progress is shared through the party.
        run("pickup stone 1", "as Alex", "pickup stone 1");
        assertTrue(run("/questify complete party").contains("[Steve] Quest Completed: party"));
        // Team progress is saved under the party's own id and marked external.
        String saved = Files.readString(game.resolve("config/questory/teamdata/" + party.getId() + ".json"));
        assertTrue(saved.contains("\"external\": true") && saved.contains("party"), saved);

        parties.removeMember(alex.m_20148_());
        // Another 200 ticks let the next poll see that Alex was removed. The client, acting as
        // Steve, then shows no team even though Steve still owns the party.
        run("tick 200");
        assertFalse(ClientTeamManager.getInstance().isInTeam(), "leaving the party synced an empty team");
    }
}
