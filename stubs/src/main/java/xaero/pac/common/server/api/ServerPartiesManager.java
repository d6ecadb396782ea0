// Stand-in for Open Parties and Claims' server parties manager (OPAC is not served by any reachable registry).
package xaero.pac.common.server.api;

import java.util.*;
import java.util.stream.Stream;

/** Parties; a player is a member of at most one. The host creates parties and adds members. */
public class ServerPartiesManager {
    private final Map<UUID, Party> parties = new LinkedHashMap<>();

    public synchronized Party getPartyByMember(UUID member) { for (Party p : parties.values()) if (p.members.containsKey(member)) return p; return null; }
    public synchronized Party getPartyById(UUID id) { return parties.get(id); }
    public synchronized Stream<Party> getAllStream() { return new ArrayList<>(parties.values()).stream(); }
    /** Host: creates a party owned by a player (who leaves any other party). */
    public synchronized Party createParty(UUID owner, String ownerName) {
        removeMember(owner);
        Party p = new Party(UUID.randomUUID(), owner);
        p.members.put(owner, new Member(owner, ownerName));
        parties.put(p.id, p);
        return p;
    }
    /** Host: adds a player to a party (leaving any other). */
    public synchronized void addMember(Party party, UUID player, String name) { removeMember(player); party.members.put(player, new Member(player, name)); }
    /** Host: removes a player from its party; a party left empty is gone. */
    public synchronized void removeMember(UUID player) {
        Party p = getPartyByMember(player);
        if (p != null && p.members.remove(player) != null && p.members.isEmpty()) parties.remove(p.id);
    }

    public static class Party {
        private final UUID id, owner;
        private final Map<UUID, Member> members = new LinkedHashMap<>();
        Party(UUID id, UUID owner) { this.id = id; this.owner = owner; }
        public UUID getId() { return id; }
        public Member getOwner() { return members.get(owner); }
        public String getDefaultName() { return getOwner().getUsername() + "'s party"; }
        public int getMemberCount() { return members.size(); }
        public Stream<Member> getMemberInfoStream() { return new ArrayList<>(members.values()).stream(); }
        public boolean isMember(UUID player) { return members.containsKey(player); }
    }
    public record Member(UUID getUUID, String getUsername) { }
}
