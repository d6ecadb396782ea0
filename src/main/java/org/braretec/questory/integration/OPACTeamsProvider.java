/*
 * Answers team questions from Open Parties and Claims, getting the server parties manager from
 * OpenPACServerAPI for the current server on every call. If the supplier yields null, every lookup
 * returns null or an empty result. As in FTBTeamsProvider, reflective and runtime failures are
 * caught and turned into null or empty results. getPartyInfo builds a placeholder map from the
 * same lookups.
 */
package org.braretec.questory.integration;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;

import org.braretec.questory.team.ITeamProvider;

/**
 * Teams from the parties of Open Parties and Claims, reached through reflection like
 * OPACClaimHelper. Parties have no Questory invites; they are joined with OPAC's own commands.
 */
public class OPACTeamsProvider implements ITeamProvider {
    public static final String ID = "opac";

    /**
     * Read anew on every lookup rather than captured once, so the provider follows whichever
     * server is current.
     */
    private final Supplier<MinecraftServer> server;

    public OPACTeamsProvider(Supplier<MinecraftServer> server) {
        this.server = server;
    }

    @Override
    public String getProviderId() {
        return ID;
    }

    private Object partiesManager() throws ReflectiveOperationException {
        MinecraftServer s = server.get();
        if (s == null) return null;
        Object api = Class.forName("xaero.pac.common.server.api.OpenPACServerAPI")
            .getMethod("get", MinecraftServer.class).invoke(null, s);
        return api != null ? Reflect.call(api, "getServerPartiesManager") : null;
    }

    private Object party(String lookup, UUID id) throws ReflectiveOperationException {
        Object manager = id != null ? partiesManager() : null;
        // Unlike the FTB lookups, the manager's result is used directly as the party or null, with
        // no Optional to unwrap. A null id returns null before the manager is reached.
        return manager != null ? Reflect.call(manager, lookup, id) : null;
    }

    @Override
    public UUID getTeamId(UUID playerId) {
        try {
            Object party = party("getPartyByMember", playerId);
            return party != null ? (UUID) Reflect.call(party, "getId") : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    @Override
    public Set<UUID> getTeamMembers(UUID teamId) {
        try {
            Object party = party("getPartyById", teamId);
            if (party != null) return members(party);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        return Collections.emptySet();
    }

    private static Set<UUID> members(Object party) throws ReflectiveOperationException {
        Set<UUID> members = new LinkedHashSet<>();
        // The member stream is drained into a list before iteration. The set keeps members in
        // stream order and collapses repeated ids.
        for (Object member : ((Stream<?>) Reflect.call(party, "getMemberInfoStream")).toList()) {
            members.add((UUID) Reflect.call(member, "getUUID"));
        }
        return members;
    }

    @Override
    public String getTeamName(UUID teamId) {
        try {
            Object party = party("getPartyById", teamId);
            return party != null ? (String) Reflect.call(party, "getDefaultName") : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    @Override
    public UUID getTeamOwner(UUID teamId) {
        try {
            Object party = party("getPartyById", teamId);
            // The owner is a member-info object, so its UUID takes a second reflective call.
            return party != null ? (UUID) Reflect.call(Reflect.call(party, "getOwner"), "getUUID") : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    @Override
    public Set<UUID> getAllTeamIds() {
        Set<UUID> ids = new LinkedHashSet<>();
        try {
            Object manager = partiesManager();
            if (manager == null) return ids;
            // A failure midway leaves the ids gathered before it.
            for (Object party : ((Stream<?>) Reflect.call(manager, "getAllStream")).toList()) ids.add((UUID) Reflect.call(party, "getId"));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        return ids;
    }

    /**
     * The player's party for placeholders: id, name, memberCount, ownerName, isOwner. Empty when
     * the player has no party.
     */
    public Map<String, Object> getPartyInfo(UUID playerId) {
        Map<String, Object> info = new HashMap<>();
        try {
            Object party = party("getPartyByMember", playerId);
            // A null playerId also ends here, because party() short-circuits on it, so
            // playerId.equals below never sees null.
            if (party == null) return info;
            Object owner = Reflect.call(party, "getOwner");
            UUID ownerId = (UUID) Reflect.call(owner, "getUUID");
            info.put("id", Reflect.call(party, "getId"));
            info.put("name", Reflect.call(party, "getDefaultName"));
            // memberCount is the size of the deduplicated set from members().
            info.put("memberCount", members(party).size());
            info.put("ownerName", Reflect.call(owner, "getUsername"));
            info.put("isOwner", playerId.equals(ownerId));
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Clearing on failure makes the map all or nothing: callers get every key or none,
            // never a partly filled map.
            info.clear();
        }
        return info;
    }
}
