/*
 * Keeps Questory's team view in step with the claims mod's parties by polling from onServerTick.
 * Every syncIntervalTicks ticks it asks the OPACTeamsProvider registered in TeamManager for each
 * online player's party id and member count. It compares these with the values stored per player
 * UUID, and on a difference sends a TeamSyncPacket to that player and, if the party itself
 * changed, to online members of the old and new parties. init must succeed before the tick, login,
 * sync and placeholder methods do anything; login and syncPlayer seed tracking, while logout and
 * clearCache drop it.
 */
package org.braretec.questory.integration;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.Questory;
import org.braretec.questory.config.QuestoryConfig;
import org.braretec.questory.network.TeamSyncPacket;
import org.braretec.questory.team.PendingRewardManager;
import org.braretec.questory.team.QuestTeam;
import org.braretec.questory.team.TeamManager;

/**
 * Integration with Open Parties and Claims (OPAC) mod.
 * Syncs parties automatically from OPAC to Questory.
 * Uses polling to detect party changes.
 */
public class OPACIntegration {

    /**
     * Set only when init finds the API available. Every entry point except logout, clearCache and
     * setSyncInterval returns early while it is false.
     */
    private static boolean initialized = false;

    // Track last known party for each player (persists between ticks)
    private static final Map<UUID, UUID> lastKnownParty = new ConcurrentHashMap<>();
    /**
     * Paired with lastKnownParty. Both maps are written or removed together, so a count is stored
     * only for players whose party is known.
     */
    private static final Map<UUID, Integer> lastKnownMemberCount = new ConcurrentHashMap<>();
    
    // Tick counter for periodic sync
    private static int tickCounter = 0;
    /**
     * Never below 20 once set through init or setSyncInterval. The default of 100 is also used
     * when the config cannot be read.
     */
    private static int syncIntervalTicks = 100;  // Check every 5 seconds by default

    /**
     * Initialize OPAC integration.
     * Call this during mod initialization.
     */
    public static void init() {
        // Repeat calls after success are ignored. If the API was absent, initialized stays false
        // and a later call runs again, but isAvailable keeps returning its cached answer.
        if (initialized) return;

        try {
            // Check if OPAC is available
            if (!OPACClaimHelper.isAvailable()) {
                Questory.LOGGER.debug("OPAC not available, skipping integration init");
                return;
            }

            // Update sync interval from config
            try {
                QuestoryConfig cfg = QuestoryConfig.getInstance();
                // A configured value of 5 becomes 20, while 200 stays 200.
                syncIntervalTicks = Math.max(20, cfg.opacSyncIntervalTicks); // Minimum 1 second
            } catch (Throwable ignored) {
                syncIntervalTicks = 100;
            }

            initialized = true;
            Questory.LOGGER.info("OPAC integration initialized (poll interval: {} ticks)", syncIntervalTicks);

        } catch (Throwable t) {
            Questory.LOGGER.warn("Failed to init OPAC integration: {}", t.getMessage());
        }
    }

    /**
     * Check if OPAC integration is active.
     */
    public static boolean isInitialized() {
        return initialized;
    }
    
    /**
     * Called every server tick. Checks for party changes periodically.
     */
    public static void onServerTick(MinecraftServer server) {
        if (!initialized || server == null) return;
        
        tickCounter++;
        // With an interval of 100, the body runs on every 100th call. The counter is reset even
        // when the config then disables syncing, so a disabled config just skips that round.
        if (tickCounter < syncIntervalTicks) return;
        tickCounter = 0;
        
        // Check config
        try {
            QuestoryConfig cfg = QuestoryConfig.getInstance();
            // If reading the config throws, polling goes ahead as though it were enabled.
            if (!cfg.opacIntegrationEnabled || !cfg.opacSyncOnPartyChange) return;
        } catch (Throwable ignored) {}
        
        // Get provider reference once
        OPACTeamsProvider provider = getOPACProvider();
        if (provider == null) {
            long now = System.currentTimeMillis();
            // Limits this warning to one per WARNING_COOLDOWN_MS. Because getOPACProvider caches a
            // failed search, the provider stays null every round until clearCache.
            if (now - lastProviderNullWarning > WARNING_COOLDOWN_MS) {
                lastProviderNullWarning = now;
                Questory.LOGGER.warn("[OPAC] Polling: Provider is null, cannot check parties");
            }
            return;
        }
        
        // Check all online players
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // Each player has their own try, so one failing player does not stop the rest of the
            // round.
            try {
                checkPlayerPartyChange(player, provider);
            } catch (Throwable t) {
                Questory.LOGGER.warn("[OPAC] Error checking party for {}: {}", 
                    player.m_7755_().getString(), t.getMessage());
            }
        }
    }
    
    /**
     * Check if a player's party changed and sync if needed.
     */
    private static void checkPlayerPartyChange(ServerPlayer player, OPACTeamsProvider provider) {
        UUID playerId = player.m_20148_();
        
        // Get current party info via provider
        UUID currentPartyId = null;
        int currentMemberCount = 0;
        
        try {
            // A provider error skips this player for the round without touching stored state, so
            // the same comparison is tried again next round.
            currentPartyId = provider.getTeamId(playerId);
            if (currentPartyId != null) {
                Set<UUID> members = provider.getTeamMembers(currentPartyId);
                currentMemberCount = members.size();
            }
        } catch (Throwable t) {
            Questory.LOGGER.warn("[OPAC] Error getting party for {}: {}", 
                player.m_7755_().getString(), t.getMessage());
            return;
        }
        
        // Compare with last known state
        UUID lastPartyId = lastKnownParty.get(playerId);
        Integer lastMemberCount = lastKnownMemberCount.get(playerId);
        
        // Objects.equals treats two nulls as equal, so a player who has no party and no stored
        // entry is not counted as changed.
        boolean partyChanged = !java.util.Objects.equals(currentPartyId, lastPartyId);
        // A count change matters only while in a party and with a previous count stored. Example:
        // last seen in party A with 3 members, now A with 4, gives partyChanged false and
        // memberCountChanged true, so only this player is resynced.
        boolean memberCountChanged = currentPartyId != null && lastMemberCount != null 
            && currentMemberCount != lastMemberCount;
        
        if (partyChanged || memberCountChanged) {
            if (partyChanged) {
                Questory.LOGGER.info("[OPAC] Party changed for {}: {} -> {}", 
                    player.m_7755_().getString(), lastPartyId, currentPartyId);
            } else {
                Questory.LOGGER.debug("[OPAC] Member count changed for {}: {} -> {}", 
                    player.m_7755_().getString(), lastMemberCount, currentMemberCount);
            }
            
            // Update tracking
            if (currentPartyId != null) {
                // Stored state is updated before any packet is sent, so the next round compares
                // against the state that was just acted on.
                lastKnownParty.put(playerId, currentPartyId);
                lastKnownMemberCount.put(playerId, currentMemberCount);
            } else {
                lastKnownParty.remove(playerId);
                lastKnownMemberCount.remove(playerId);
            }
            
            // Sync team to this player
            syncTeamToPlayer(player);
            
            // Sync team to other party members if party actually changed
            if (partyChanged) {
                // Both the new and the old party are resynced, so members who gained or lost this
                // player are refreshed. The player is excluded because they were synced just
                // above.
                if (currentPartyId != null) {
                    syncPartyMembers(player.m_20194_(), currentPartyId, playerId);
                }
                if (lastPartyId != null) {
                    syncPartyMembers(player.m_20194_(), lastPartyId, playerId);
                }
            }
        }
    }
    
    /**
     * Sync team to all online party members except the excluded player.
     */
    private static void syncPartyMembers(MinecraftServer server, UUID partyId, UUID excludePlayer) {
        try {
            OPACTeamsProvider provider = getOPACProvider();
            if (provider == null) return;
            
            // Members are read from the provider at call time. Ids that the player list does not
            // resolve to a player are skipped.
            Set<UUID> members = provider.getTeamMembers(partyId);
            for (UUID memberId : members) {
                if (memberId.equals(excludePlayer)) continue;
                
                ServerPlayer member = server.m_6846_().m_11259_(memberId);
                if (member != null) {
                    syncTeamToPlayer(member);
                }
            }
        } catch (Throwable t) {
            Questory.LOGGER.debug("Error syncing party members: {}", t.getMessage());
        }
    }
    
    /**
     * Set together with providerSearched on the first getOPACProvider call, and cleared by
     * clearCache.
     */
    private static OPACTeamsProvider cachedProvider = null;
    private static boolean providerSearched = false;
    
    private static long lastProviderNullWarning = 0;
    private static final long WARNING_COOLDOWN_MS = 30000; // Only warn once per 30 seconds
    
    /**
     * Get the OPACTeamsProvider instance (cached).
     */
    private static OPACTeamsProvider getOPACProvider() {
        // If already searched, just return cached result (even if null)
        if (providerSearched) {
            return cachedProvider;
        }
        
        try {
            // Takes the first provider that is an OPACTeamsProvider. If none matches, the search
            // is still marked done, so later calls return null without scanning. An exception
            // leaves providerSearched false, so the next call searches again.
            var providers = org.braretec.questory.team.TeamManager.getInstance().getProviders();
            for (var p : providers) {
                if (p instanceof OPACTeamsProvider) {
                    cachedProvider = (OPACTeamsProvider) p;
                    providerSearched = true;
                    Questory.LOGGER.info("[OPAC] Found OPACTeamsProvider in registered providers");
                    return cachedProvider;
                }
            }
            // Provider not found - log once
            providerSearched = true;
            Questory.LOGGER.warn("[OPAC] OPACTeamsProvider not found in {} registered providers", providers.size());
        } catch (Throwable t) {
            Questory.LOGGER.warn("[OPAC] Error getting provider: {}", t.getMessage());
        }
        return null;
    }

    /**
     * Sync a specific player's OPAC party to Questory.
     */
    public static void syncPlayer(ServerPlayer player) {
        // Unlike the polling path, this syncs unconditionally and then overwrites tracking with
        // the current party, so the next poll sees no change for this player.
        if (!initialized || player == null) return;

        // Sync team to player
        syncTeamToPlayer(player);

        // Update our tracking cache
        UUID playerId = player.m_20148_();
        try {
            OPACTeamsProvider provider = getOPACProvider();
            if (provider != null) {
                UUID partyId = provider.getTeamId(playerId);
                if (partyId != null) {
                    lastKnownParty.put(playerId, partyId);
                    Set<UUID> members = provider.getTeamMembers(partyId);
                    lastKnownMemberCount.put(playerId, members.size());
                } else {
                    lastKnownParty.remove(playerId);
                    lastKnownMemberCount.remove(playerId);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Sync team information to a player.
     */
    private static void syncTeamToPlayer(ServerPlayer player) {
        try {
            TeamManager teamMgr = TeamManager.getInstance();
            PendingRewardManager pendingMgr = PendingRewardManager.getInstance();

            // A known team id with no local team is turned into a snapshot built from the external
            // provider. A player with no team id is sent a null team.
            UUID teamId = teamMgr.getPlayerTeamId(player.m_20148_());
            QuestTeam team = null;
            if (teamId != null) {
                team = teamMgr.getTeam(teamId);
                if (team == null) {
                    // Build snapshot from external provider (OPAC)
                    team = teamMgr.buildExternalTeamSnapshot(teamId);
                }
            }

            // No pending invites are sent with this sync
            java.util.List<org.braretec.questory.team.TeamInviteInfo> inviteInfos = new java.util.ArrayList<>();

            // Get pending rewards count
            int rewardCount = pendingMgr.getPendingRewardCount(player.m_20148_());

            // Send sync packet using combined TeamSyncPacket
            TeamSyncPacket syncPacket = new TeamSyncPacket(team, player.m_20148_(), inviteInfos, rewardCount);
            org.braretec.questory.network.NetworkManager.sendToClient(player, syncPacket);

            Questory.LOGGER.info("[OPAC] Synced team to {}: teamId={}, teamName={}", 
                player.m_7755_().getString(), teamId, team != null ? team.getTeamName() : "none");

        } catch (Throwable t) {
            // Failures are logged only at debug level and never reach the caller.
            Questory.LOGGER.debug("Error syncing team to player {}: {}",
                    player.m_7755_().getString(), t.getMessage());
        }
    }

    /**
     * Called when a player logs in.
     */
    public static void onPlayerLogin(ServerPlayer player) {
        if (!initialized || player == null) return;

        try {
            // Initialize tracking for this player
            UUID playerId = player.m_20148_();
            OPACTeamsProvider provider = getOPACProvider();
            if (provider != null) {
                // Unlike syncPlayer, a null party leaves any stored entries as they are. After
                // onPlayerLogout those entries are already gone.
                UUID partyId = provider.getTeamId(playerId);
                if (partyId != null) {
                    lastKnownParty.put(playerId, partyId);
                    Set<UUID> members = provider.getTeamMembers(partyId);
                    lastKnownMemberCount.put(playerId, members.size());
                }
            }
            // Sync team to the player
            syncTeamToPlayer(player);
        } catch (Throwable t) {
            Questory.LOGGER.debug("Error on OPAC player login: {}", t.getMessage());
        }
    }

    /**
     * Called when a player logs out.
     */
    public static void onPlayerLogout(ServerPlayer player) {
        // Runs even when not initialized, so tracking is dropped in every state.
        if (player == null) return;
        UUID playerId = player.m_20148_();
        lastKnownParty.remove(playerId);
        lastKnownMemberCount.remove(playerId);
    }

    /**
     * Clear all cached data (for reload).
     */
    public static void clearCache() {
        // Also forces a fresh provider search on the next getOPACProvider call. tickCounter and
        // initialized are left as they are.
        lastKnownParty.clear();
        lastKnownMemberCount.clear();
        cachedProvider = null;
        providerSearched = false;
    }
    
    /**
     * Set the sync interval in ticks.
     */
    public static void setSyncInterval(int ticks) {
        // Clamped to at least 20 like the config value. The running counter is not reset, so a
        // counter at 50 with a new interval of 40 fires on the next tick (51 is not below 40).
        syncIntervalTicks = Math.max(20, ticks);
    }

    // ===== Placeholder API Methods =====

    /**
     * Get party information for placeholder substitution.
     */
    public static Map<String, Object> getPartyInfoForPlaceholders(ServerPlayer player) {
        // All five keys are always present with empty defaults, so placeholder users can read any
        // key even when the player has no party or an error occurs.
        Map<String, Object> info = new HashMap<>();
        info.put("party_name", "");
        info.put("party_size", 0);
        info.put("party_owner", "");
        info.put("in_party", false);
        info.put("is_party_owner", false);

        if (!initialized || player == null) return info;

        try {
            OPACTeamsProvider provider = getOPACProvider();
            if (provider == null) return info;
            
            // Use provider to get party info
            Map<String, Object> partyInfo = provider.getPartyInfo(player.m_20148_());
            if (partyInfo.isEmpty()) return info;
            
            // The cast happens before any key is overwritten, so a non-UUID id throws into the
            // catch and the defaults stay untouched.
            UUID partyId = (UUID) partyInfo.get("id");
            if (partyId == null) return info;

            info.put("in_party", true);
            info.put("party_name", partyInfo.getOrDefault("name", ""));
            // Values are copied as the provider stores them, without type checks. The defaults
            // apply only to keys the provider's map lacks.
            info.put("party_size", partyInfo.getOrDefault("memberCount", 0));
            info.put("party_owner", partyInfo.getOrDefault("ownerName", ""));
            info.put("is_party_owner", partyInfo.getOrDefault("isOwner", false));

        } catch (Throwable t) {
            Questory.LOGGER.debug("Error getting party info: {}", t.getMessage());
        }

        return info;
    }
}
