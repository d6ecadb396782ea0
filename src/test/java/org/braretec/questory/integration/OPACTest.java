/*
 * Checks the Open Parties and Claims features with that mod marked as loaded: claim and
 * claim-count requirements, a claim reward, a command reward that fills {opac_*} placeholders, and
 * container access decided by the claim and party at a position. Claims and parties are made
 * through OpenPACServerAPI on the running server, the player is moved with run("move ..."), and
 * quests are written with ScriptTest.quest.
 */
package org.braretec.questory.integration;

import dev.architectury.platform.Platform;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import org.braretec.questory.HostTest;
import org.braretec.questory.quest.ClaimReward;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import xaero.pac.common.server.api.OpenPACServerAPI;

import java.util.UUID;

import static org.braretec.questory.integration.ScriptTest.SAID;
import static org.braretec.questory.integration.ScriptTest.quest;
import static org.junit.jupiter.api.Assertions.*;

/** Open Parties and Claims loaded (its stand-in): claim requirements, the claim reward and {opac_*} placeholders. */
class OPACTest extends HostTest {
    static final ResourceLocation OVERWORLD = new ResourceLocation("minecraft", "overworld");

    @BeforeAll
    static void start() throws Exception {
        // The mod is marked loaded inside the boot callback, before the quests are written. The
        // grant string closes the requirement list and opens a rewards list, so grant gets an item
        // requirement, a +5 claim reward and a say command whose output is recorded in
        // ScriptTest.SAID.
        boot(g -> {
            Platform.setModLoaded(OpenPACServerAPI.MOD_ID, true);
            quest(g, "settle", "{\"type\":\"claim\",\"claim_mode\":\"OWN_CLAIM\"}");
            quest(g, "expand", "{\"type\":\"claim_count\",\"required_count\":2}");
            quest(g, "grant", "{\"type\":\"item_obtain\",\"item\":\"minecraft:dirt\",\"count\":1}],\"rewards\":[{\"type\":\"claim_reward\",\"claim_amount\":5},"
                + "{\"type\":\"command\",\"command\":\"say {player} {opac_claim_count}/{opac_claim_limit} in_claim={opac_in_claim} own={opac_in_own_claim} "
                + "owner={opac_claim_owner} party={opac_party_name}\"}");
        });
        ScriptTest.registerSay();
    }

    static OpenPACServerAPI api() {
        return OpenPACServerAPI.get(host.server);
    }

    @Test
    void claimAndClaimCountRequirementsFollowTheClaims() {
        UUID me = host.player().m_20148_();
        // A chunk coordinate is a block coordinate divided by 16. Block 200 is in chunk 12,
        // outside the claimed chunk 0, 0, and one claim falls short of required_count 2. After
        // chunk 1, 0 is claimed, block 8 puts the player in chunk 0, and both quests complete.
        run("move 200 64 200");
        api().getServerClaimsManager().claim(me, OVERWORLD, 0, 0, false);
        String out = run("tick 40");
        assertFalse(out.contains("Quest Complete: T settle"), "standing outside the claim: " + out);
        assertFalse(out.contains("Quest Complete: T expand"), "one claim of two: " + out);
        api().getServerClaimsManager().claim(me, OVERWORLD, 1, 0, false);
        out = run("move 8 64 8", "tick 40");
        assertTrue(out.contains("Quest Complete: T settle"), out);
        assertTrue(out.contains("Quest Complete: T expand"), out);
    }

    @Test
    void claimRewardRaisesTheBonusThroughOpacsCommandAndCommandRewardsFillOpacPlaceholders() {
        UUID me = host.player().m_20148_();
        var claims = api().getServerClaimsManager();
        claims.claim(me, OVERWORLD, 5, 5, false);
        api().getServerPartiesManager().createParty(me, "Steve");
        try {
            // Block 88 is in the claimed chunk 5, 5 (88 / 16 = 5), so the placeholders report
            // in_claim and own as true.
            String out = run("move 88 64 88", "pickup dirt 1", "/questify complete grant");
            assertTrue(out.contains("[Questory] Received: +5 bonus claims"), out);
            // The limit is 505 after the +5 reward and 507 after a further ClaimReward(2), so each
            // grant adds to the bonus already there.
            assertEquals(505, claims.getPlayerInfo(me).getClaimsLimit());
            assertEquals("Steve " + claims.getPlayerInfo(me).getClaimCount() + "/505 in_claim=true own=true owner=Steve party=Steve's party", SAID.get(SAID.size() - 1));
        } finally {
            claims.unclaim(OVERWORLD, 5, 5);
        }
        new ClaimReward(2).grant(host.player());
        assertEquals(507, claims.getPlayerInfo(me).getClaimsLimit(), "adds to the current bonus");
    }

    @Test
    void containerAccessFollowsThePartyOfTheClaimAtThePosition() {
        UUID me = host.player().m_20148_(), friend = UUID.randomUUID(), stranger = UUID.randomUUID();
        var claims = api().getServerClaimsManager();
        var parties = api().getServerPartiesManager();
        parties.addMember(parties.createParty(me, "Steve"), friend, "Alex");
        parties.createParty(stranger, "Bob");
        claims.claim(me, OVERWORLD, 12, 12, false);
        claims.claim(friend, OVERWORLD, 14, 14, false);
        claims.claim(stranger, OVERWORLD, 10, 10, false);
        try {
            run("move 200 64 200");
            var level = host.player().m_284548_();
            // Block 232 is in chunk 14, 14, claimed by friend, a member of the player's party;
            // block 168 is in chunk 10, 10, claimed by stranger in a separate party.
            assertTrue(OPACProtectionHelper.canAccessContainer(host.player(), level, new BlockPos(232, 64, 232)), "a party member's claim");
            assertFalse(OPACProtectionHelper.canAccessContainer(host.player(), level, new BlockPos(168, 64, 168)), "another party's claim");
        } finally {
            // Chunks 10, 12 and 14 on the diagonal are unclaimed however the assertions turned
            // out.
            for (int c = 10; c <= 14; c += 2) claims.unclaim(OVERWORLD, c, c);
        }
    }
}
