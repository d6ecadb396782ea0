/*
 * Keeps built-in teams in in-memory maps that every change updates together: teams by id, the
 * reverse index playerTeams, and invites. It then writes the changed team with save, so storage
 * follows memory. Each operation first asks external(): when that returns a provider, look-ups go
 * to the provider and changes go to partyCommand; otherwise the maps are used. initialize must run
 * before getInstance, and setServer before any external change; shutdown followed by initialize
 * replaces the instance, while reload rebuilds the stored maps in place.
 */
package org.braretec.questory.team;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import dev.architectury.platform.Platform;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.Questory;
import org.braretec.questory.config.QuestoryConfig;
import org.braretec.questory.integration.FTBTeamsProvider;
import org.braretec.questory.integration.OPACTeamsProvider;
import org.braretec.questory.quest.QuestProgress;
import org.braretec.questory.storage.StorageBackendFactory;
import org.braretec.questory.storage.backend.ITeamStorageBackend;

/**
 * Server-side teams: the built-in teams with their members, invites and ownership, the progress of
 * team quests, and the team providers (built-in, FTB Teams, Open Parties and Claims). Look-ups of
 * a player's team, a team's members, name and owner go to the active provider, and so do the team
 * changes (create, invite, join, decline, leave, kick); disbanding changes only built-in teams.
 *
 * Each team is stored through the team storage backend as one JSON object: the team's own JSON
 * plus "progress". Teams of an external provider only store their progress ("external": true).
 */
public class TeamManager {
    /**
     * Set by initialize and cleared by shutdown; getInstance throws while it is null.
     */
    private static TeamManager instance;

    private final ITeamStorageBackend backend;
    /**
     * Holds built-in teams only. An external team is never put here, so a null from getTeam is how
     * the look-ups below tell an external or unknown team.
     */
    private final Map<UUID, QuestTeam> teams = new ConcurrentHashMap<>();
    /**
     * Reverse index of the member lists, with one team per player; the membership checks in
     * createTeam, invitePlayer and acceptInvite read it rather than scanning teams.
     */
    private final Map<UUID, UUID> playerTeams = new ConcurrentHashMap<>();
    /** player → ids of the built-in teams that invited them, oldest first. Not stored. */
    private final Map<UUID, Set<UUID>> invites = new ConcurrentHashMap<>();
    /**
     * Keyed by team id for built-in and external teams alike, so an external team's progress is
     * kept even though the team itself is not.
     */
    private final Map<UUID, QuestProgress> teamProgress = new ConcurrentHashMap<>();
    /**
     * Kept in registration order, built-in first and FTB before OPAC, which decides which external
     * provider getActiveProvider finds first.
     */
    private final List<ITeamProvider> providers = new ArrayList<>();
    private final ITeamProvider builtIn = new BuiltInTeamProvider(this);
    private MinecraftServer server;

    private TeamManager(ITeamStorageBackend backend) {
        this.backend = backend;
        providers.add(builtIn);
        if (Platform.isModLoaded("ftbteams")) {
            providers.add(new FTBTeamsProvider());
        }
        if (Platform.isModLoaded("openpartiesandclaims")) {
            // Passed as a supplier, so the provider sees the server set later by setServer rather
            // than the null held now.
            providers.add(new OPACTeamsProvider(() -> server));
        }
        // Runs during construction, so the instance created by initialize already holds the stored
        // teams.
        load();
    }

    /**
     * Only the first call after start or shutdown takes effect.
     */
    public static void initialize(Path dataPath) {
        if (instance == null) {
            // The backend is chosen from the config as it stands at this call.
            instance = new TeamManager(StorageBackendFactory.createTeamStorageBackend(QuestoryConfig.getInstance(), dataPath));
        }
    }

    public static TeamManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("TeamManager not initialized!");
        }
        return instance;
    }

    /** The running server, needed by the OPAC provider. */
    public void setServer(MinecraftServer server) {
        this.server = server;
    }

    /**
     * Closes the storage backend and drops the instance, so the next server start initializes a
     * fresh one for its world.
     */
    public void shutdown() {
        backend.disconnect();
        // The identity check keeps an old instance's shutdown from dropping a newer one.
        if (instance == this) instance = null;
    }

    // ===== Providers =====

    public List<ITeamProvider> getProviders() {
        return Collections.unmodifiableList(providers);
    }

    /**
     * Without teamUseExternalProvider the built-in provider. Otherwise the preferred provider
     * (teamPreferredProvider, "builtin" names the built-in one) if registered, else the first
     * external one (registered only when its mod is loaded); with no
     * external provider, the built-in one if teamFallbackToBuiltIn, else null.
     */
    public ITeamProvider getActiveProvider() {
        QuestoryConfig cfg = QuestoryConfig.getInstance();
        if (!cfg.teamUseExternalProvider) {
            return builtIn;
        }
        ITeamProvider external = null;
        for (ITeamProvider p : providers) {
            // Example: with the preference builtin, the first element matches and the built-in
            // provider is returned even though external use is on. With a preference that matches
            // no id, the loop ends holding the first external provider in registration order.
            if (p.getProviderId().equalsIgnoreCase(cfg.teamPreferredProvider)) return p;
            if (external == null && p != builtIn) external = p;
        }
        if (external != null) return external;
        return cfg.teamFallbackToBuiltIn ? builtIn : null;
    }

    /** The active provider when it is an external one, else null. */
    private ITeamProvider external() {
        ITeamProvider active = getActiveProvider();
        // A null active provider also gives null, so with no provider at all the callers below
        // fall back to the built-in maps.
        return active == builtIn ? null : active;
    }

    // ===== Look-ups =====

    public UUID getPlayerTeamId(UUID playerId) {
        ITeamProvider ext = external();
        return ext != null ? ext.getTeamId(playerId) : playerTeams.get(playerId);
    }

    UUID getBuiltInTeamId(UUID playerId) {
        // Bypasses the provider choice; BuiltInTeamProvider uses it so that the built-in provider
        // always answers from these maps.
        return playerTeams.get(playerId);
    }

    /** A built-in team, or null (external teams are read with buildExternalTeamSnapshot). */
    public QuestTeam getTeam(UUID teamId) {
        return teamId != null ? teams.get(teamId) : null;
    }

    /** The built-in teams, or the active external provider's teams as built by buildExternalTeamSnapshot. */
    public Collection<QuestTeam> getAllTeams() {
        ITeamProvider ext = external();
        // Returns a new list, so callers may keep or change it without touching the map.
        if (ext == null) return new ArrayList<>(teams.values());
        List<QuestTeam> all = new ArrayList<>();
        for (UUID teamId : ext.getAllTeamIds()) {
            QuestTeam team = buildExternalTeamSnapshot(teamId);
            if (team != null) all.add(team);
        }
        return all;
    }

    /** Members of a built-in team or of a team of the active external provider; empty if unknown. */
    public Set<UUID> getTeamMembers(UUID teamId) {
        QuestTeam team = getTeam(teamId);
        // A built-in team is found first, even while an external provider is active.
        if (team != null) return new LinkedHashSet<>(team.getMembers());
        ITeamProvider ext = external();
        return ext != null && teamId != null ? ext.getTeamMembers(teamId) : new LinkedHashSet<>();
    }

    public String getTeamName(UUID teamId) {
        QuestTeam team = getTeam(teamId);
        if (team != null) return team.getTeamName();
        ITeamProvider ext = external();
        return ext != null && teamId != null ? ext.getTeamName(teamId) : null;
    }

    public boolean isTeamOwner(UUID playerId, UUID teamId) {
        QuestTeam team = getTeam(teamId);
        if (team != null) return team.isOwner(playerId);
        ITeamProvider ext = external();
        // playerId must be non-null here, since equals is called on it.
        return ext != null && teamId != null && playerId.equals(ext.getTeamOwner(teamId));
    }

    /**
     * A QuestTeam built from the active external provider (name, owner, members) for sending to
     * clients; null when there is no external provider or it does not know the team.
     */
    public QuestTeam buildExternalTeamSnapshot(UUID teamId) {
        ITeamProvider ext = external();
        if (ext == null || teamId == null) return null;
        String name = ext.getTeamName(teamId);
        if (name == null) return null;
        // Built fresh on every call and never put in teams, so changing it changes nothing stored.
        QuestTeam snapshot = new QuestTeam(teamId, name, ext.getTeamOwner(teamId));
        for (UUID member : ext.getTeamMembers(teamId)) {
            snapshot.addMember(member);
        }
        return snapshot;
    }

    // ===== Team operations =====

    /**
     * A change to a team of the active external provider, the path TeamActionPacket takes: under
     * FTB Teams the "ftbteams party" command run as the player (a target, online, named after it);
     * true when it succeeded. The other providers have no such path and refuse.
     */
    private boolean partyCommand(UUID playerId, String command, UUID targetId) {
        ServerPlayer player = server != null && external() instanceof FTBTeamsProvider ? server.m_6846_().m_11259_(playerId) : null;
        ServerPlayer target = player != null && targetId != null ? server.m_6846_().m_11259_(targetId) : null;
        // Refused when there is no server, when the active provider is not FTB Teams, when the
        // player is offline, or when a named target is offline.
        if (player == null || (targetId != null && target == null)) return false;
        // The command's result counts as success only when it is above zero.
        return server.m_129892_().m_230957_(player.m_20203_(), "ftbteams party " + command + (target != null ? " " + target.m_7755_().getString() : "")) > 0;
    }

    /**
     * With an external provider, its party (see partyCommand). Otherwise null when
     * teamAllowCreation is off or the owner is already in a built-in team. The new team takes
     * teamMaxSize as its member limit.
     */
    public QuestTeam createTeam(String name, UUID ownerId) {
        // On success, returns the snapshot of whatever team the provider now reports for the
        // owner; returns null when the command failed or the provider does not know that team.
        if (external() != null) return partyCommand(ownerId, "create " + name, null) ? buildExternalTeamSnapshot(getPlayerTeamId(ownerId)) : null;
        QuestoryConfig cfg = QuestoryConfig.getInstance();
        if (!cfg.teamAllowCreation || playerTeams.containsKey(ownerId)) {
            return null;
        }
        QuestTeam team = new QuestTeam(UUID.randomUUID(), name, ownerId);
        // The limit is copied at creation and then stored with the team, so a later config change
        // does not alter existing teams.
        team.getSettings().setMaxMembers(cfg.teamMaxSize);
        teams.put(team.getTeamId(), team);
        playerTeams.put(ownerId, team.getTeamId());
        // The owner is now in a team, so their invites could no longer be accepted and are
        // dropped.
        invites.remove(ownerId);
        save(team.getTeamId());
        return team;
    }

    /**
     * Refused (false) when the team does not exist, the player is already in a built-in team or
     * the team is full. Inviting twice keeps one invite.
     */
    public boolean invitePlayer(UUID teamId, UUID playerId) {
        ITeamProvider ext = external();
        // The invite is sent as the team's owner, as the provider reports it.
        if (ext != null) return partyCommand(ext.getTeamOwner(teamId), "invite", playerId);
        QuestTeam team = getTeam(teamId);
        if (team == null || playerTeams.containsKey(playerId) || isFull(team)) {
            return false;
        }
        // Kept only in memory, as a set per player, so a repeated invite neither duplicates nor
        // reorders the entry.
        invites.computeIfAbsent(playerId, k -> new LinkedHashSet<>()).add(teamId);
        return true;
    }

    /** Ids of the teams that invited the player: of the external provider if one is active. */
    public Set<UUID> getPendingInvites(UUID playerId) {
        ITeamProvider ext = external();
        return new LinkedHashSet<>((ext != null ? ext : builtIn).getPendingInvites(playerId));
    }

    Set<UUID> getBuiltInInvites(UUID playerId) {
        Set<UUID> set = invites.get(playerId);
        // Returns a copy, so callers cannot change the pending invites through it.
        return set != null ? new LinkedHashSet<>(set) : new LinkedHashSet<>();
    }

    /**
     * Needs a pending invite from a team that still exists and is not full, and the player in no
     * built-in team. Joining drops all the player's other invites.
     */
    public boolean acceptInvite(UUID playerId, UUID teamId) {
        if (external() != null) return partyCommand(playerId, "join " + teamId, null);
        Set<UUID> pending = invites.get(playerId);
        QuestTeam team = getTeam(teamId);
        // Fullness is checked again here because members may have joined since the invite was
        // sent.
        if (pending == null || !pending.contains(teamId) || team == null
                || playerTeams.containsKey(playerId) || isFull(team)) {
            return false;
        }
        team.addMember(playerId);
        playerTeams.put(playerId, teamId);
        invites.remove(playerId);
        // Only the joined team is saved; invites are not stored, so nothing else needs writing.
        save(teamId);
        return true;
    }

    public boolean declineInvite(UUID playerId, UUID teamId) {
        if (external() != null) return partyCommand(playerId, "decline " + teamId, null);
        Set<UUID> pending = invites.get(playerId);
        if (pending == null || teamId == null || !pending.remove(teamId)) {
            return false;
        }
        // Empty sets are removed so that invites holds only players with something pending, as
        // deleteTeam also ensures.
        if (pending.isEmpty()) invites.remove(playerId);
        return true;
    }

    /**
     * When the owner leaves, the longest-standing remaining member becomes owner; when the last
     * member leaves, the team is deleted.
     */
    public boolean leaveTeam(UUID playerId) {
        if (external() != null) return partyCommand(playerId, "leave", null);
        UUID teamId = playerTeams.get(playerId);
        // A player in no team gives a null id, and getTeam(null) returns null, so the call is
        // refused.
        QuestTeam team = getTeam(teamId);
        if (team == null) {
            return false;
        }
        team.removeMember(playerId);
        playerTeams.remove(playerId);
        if (team.getMemberCount() == 0) {
            deleteTeam(teamId);
            return true;
        }
        // At this point owner still holds the leaving player. Example: members A (owner), B, C;
        // when A leaves, the list becomes B, C and B is made owner.
        if (team.isOwner(playerId)) {
            team.setOwner(team.getMembers().get(0));
        }
        save(teamId);
        return true;
    }

    /**
     * Only the owner may kick, only a member, and not themselves.
     */
    public boolean kickPlayer(UUID teamId, UUID targetId, UUID kickerId) {
        if (external() != null) return partyCommand(kickerId, "kick", targetId);
        QuestTeam team = getTeam(teamId);
        // targetId must be non-null, since equals is called on it; a null kicker fails the owner
        // check and is simply refused.
        if (team == null || !team.isOwner(kickerId) || targetId.equals(kickerId) || !team.isMember(targetId)) {
            return false;
        }
        team.removeMember(targetId);
        playerTeams.remove(targetId);
        save(teamId);
        return true;
    }

    /**
     * Removes the team, its members' membership, invites to it and its progress, also from storage.
     */
    public void deleteTeam(UUID teamId) {
        QuestTeam team = teams.remove(teamId);
        if (team != null) {
            for (UUID member : team.getMembers()) {
                // The two-argument remove clears a member's entry only while it still points at
                // this team.
                playerTeams.remove(member, teamId);
            }
        }
        for (Set<UUID> pending : invites.values()) {
            pending.remove(teamId);
        }
        invites.values().removeIf(Set::isEmpty);
        teamProgress.remove(teamId);
        // Called even when no built-in team was in memory, so a stored record kept for an external
        // team's progress is deleted as well.
        backend.deleteTeam(teamId.toString());
    }

    private static boolean isFull(QuestTeam team) {
        // Example: with the default limit of 10, a team of 10 is full; a limit of 0 or less makes
        // every team full.
        return team.getMemberCount() >= team.getSettings().getMaxMembers();
    }

    // ===== Team progress and storage =====

    /**
     * The team's progress record (one for all of the team's quests; the quest id is not needed to
     * find it), created empty on first use. null only for a null team id.
     */
    public QuestProgress getTeamProgress(UUID teamId, String questId) {
        if (teamId == null) return null;
        // Callers change the returned record in place; it reaches storage only through
        // saveTeamProgress or another save of the team.
        return teamProgress.computeIfAbsent(teamId, QuestProgress::new);
    }

    /**
     * Stores the team (settings and owner included) with its progress.
     */
    public void saveTeamProgress(UUID teamId) {
        if (teamId != null) save(teamId);
    }

    private void save(UUID teamId) {
        QuestTeam team = getTeam(teamId);
        JsonObject json;
        if (team != null) {
            json = team.toJson();
        } else {
            // No built-in team means an external one: only a marker and its id are written, and
            // load later restores just the progress.
            json = new JsonObject();
            json.addProperty("teamId", teamId.toString());
            json.addProperty("external", true);
        }
        QuestProgress progress = teamProgress.get(teamId);
        // Without a progress record, the stored team has no progress key, which load treats as no
        // progress.
        if (progress != null) json.add("progress", progress.toJson());
        backend.saveTeam(teamId.toString(), json);
    }

    /** Reads the teams and their progress from the backend again, e.g. after a storage import. */
    public void reload() {
        // invites are left as they are, since they are not stored and load would not restore them.
        teams.clear();
        playerTeams.clear();
        teamProgress.clear();
        load();
    }

    private void load() {
        Map<String, JsonObject> stored;
        try {
            stored = backend.loadAllTeams();
        } catch (RuntimeException ex) {
            Questory.LOGGER.error("Could not load teams: {}", ex.getMessage());
            // A failed read leaves the maps as they were before load, which is empty when called
            // from the constructor or from reload.
            return;
        }
        for (Map.Entry<String, JsonObject> e : stored.entrySet()) {
            UUID teamId;
            try {
                teamId = UUID.fromString(e.getKey());
            } catch (IllegalArgumentException notATeam) {
                continue; // e.g. pending_rewards.json beside the team files
            }
            try {
                JsonObject json = e.getValue();
                if (!json.has("external")) {
                    QuestTeam team = QuestTeam.fromJson(json);
                    teams.put(teamId, team);
                    for (UUID member : team.getMembers()) {
                        // A player listed in two stored teams ends up indexed to whichever team
                        // loads last.
                        playerTeams.put(member, teamId);
                    }
                }
                if (json.has("progress")) {
                    // Read for external markers and built-in teams alike.
                    teamProgress.put(teamId, QuestProgress.fromJson(json.getAsJsonObject("progress")));
                }
            } catch (RuntimeException ex) {
                // Only this team is skipped; a team that was already put before its progress
                // failed to read stays loaded.
                Questory.LOGGER.error("Could not load team {}: {}", e.getKey(), ex.getMessage());
            }
        }
        Questory.LOGGER.info("Loaded {} teams", teams.size());
    }
}
