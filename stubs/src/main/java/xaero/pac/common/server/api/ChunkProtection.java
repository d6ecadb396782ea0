// Stand-in for Open Parties and Claims' chunk protection (OPAC is not served by any reachable registry).
package xaero.pac.common.server.api;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/** Access to a claimed chunk: its owner and the owner's party members; unclaimed chunks are open. */
public class ChunkProtection {
    private final ServerClaimsManager claims;
    private final ServerPartiesManager parties;
    ChunkProtection(ServerClaimsManager claims, ServerPartiesManager parties) { this.claims = claims; this.parties = parties; }
    public boolean hasChunkAccess(ServerPlayer player, BlockPos pos) {
        ServerClaimsManager.Claim c = claims.get(player.m_284548_().m_46472_().m_135782_(), pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (c == null) return true;
        UUID me = player.m_20148_();
        if (c.getPlayerId().equals(me)) return true;
        ServerPartiesManager.Party p = parties.getPartyByMember(c.getPlayerId());
        return p != null && p.isMember(me);
    }
}
