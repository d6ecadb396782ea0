/*
 * Answers claim and party questions about blocks and players by calling into the Open Parties and
 * Claims server API through reflection, so every query falls back to a neutral value when that
 * API's classes or methods are missing. Each public query takes the same path: isAvailable gates
 * it, getAPI gets the API object for the server, getClaimsManager or getPartiesManager takes a
 * manager from it, and getClaim looks up the chunk that holds the block. A failure at any step
 * returns false, null, 0 or -1 instead of throwing. The only shared state is the cached
 * availability flag, which resetCache clears.
 */
package org.braretec.questory.integration;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;

/**
 * Helper class for interacting with Open Parties and Claims (OPAC) API.
 * Uses reflection to avoid hard dependency on OPAC.
 */
public class OPACClaimHelper {

    /**
     * Three states: null means not yet probed, then true or false after the first isAvailable
     * call, so the class lookup runs only once until resetCache sets it back to null.
     */
    private static Boolean opacAvailable = null;

    /**
     * Check if the OPAC server API class is present (result is cached).
     */
    public static boolean isAvailable() {
        if (opacAvailable == null) {
            try {
                // Loading the class is the whole test. Any Throwable, linkage errors included,
                // counts as absent, and that negative answer is cached as well, so a class that
                // appears later is seen only after resetCache.
                Class.forName("xaero.pac.common.server.api.OpenPACServerAPI");
                opacAvailable = true;
            } catch (Throwable t) {
                opacAvailable = false;
            }
        }
        return opacAvailable;
    }

    /**
     * Reset cache - call when OPAC might have been reloaded.
     */
    public static void resetCache() {
        opacAvailable = null;
    }

    /**
     * Get the OPAC Server API instance via reflection.
     */
    private static Object getAPI(MinecraftServer server) {
        // Returns null when the API class is absent or no server is given, and every caller treats
        // that as nothing to query.
        if (!isAvailable() || server == null) return null;
        try {
            Class<?> apiClass = Class.forName("xaero.pac.common.server.api.OpenPACServerAPI");
            // The class is looked up again instead of being kept, and get is resolved as a static
            // method taking the server, which is why invoke receives null as its target.
            Method getMethod = apiClass.getMethod("get", MinecraftServer.class);
            return getMethod.invoke(null, server);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Get the claims manager from the API.
     */
    private static Object getClaimsManager(Object api) {
        if (api == null) return null;
        try {
            // The Method is resolved on the runtime class of the API object on every call. Nothing
            // is cached, so each public query repeats this reflective lookup.
            Method getClaimsManager = api.getClass().getMethod("getServerClaimsManager");
            return getClaimsManager.invoke(api);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Get the parties manager from the API.
     */
    private static Object getPartiesManager(Object api) {
        // Same pattern as getClaimsManager. A null api or any reflective failure gives null, and
        // callers that need parties stop there.
        if (api == null) return null;
        try {
            Method getPartiesManager = api.getClass().getMethod("getServerPartiesManager");
            return getPartiesManager.invoke(api);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Get claim at chunk position.
     */
    private static Object getClaim(Object claimsManager, ResourceLocation dimension, int chunkX, int chunkZ) {
        if (claimsManager == null || dimension == null) return null;
        try {
            // Looks up a public get(ResourceLocation, int, int). The ints are chunk coordinates,
            // not block coordinates, so every caller shifts block positions before calling.
            Method getMethod = claimsManager.getClass().getMethod("get",
                ResourceLocation.class, int.class, int.class);
            // A non-null result is the only sign of a claim that the callers use. A null result,
            // or any exception during lookup or invoke, reads as unclaimed.
            return getMethod.invoke(claimsManager, dimension, chunkX, chunkZ);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Check if the block position is claimed by OPAC.
     */
    public static boolean isClaimed(ServerLevel level, BlockPos pos) {
        // A missing API or a missing argument answers false, so callers see the position as
        // unclaimed.
        if (!isAvailable() || level == null || pos == null) return false;

        try {
            Object api = getAPI(level.m_7654_());
            Object claimsManager = getClaimsManager(api);
            if (claimsManager == null) return false;

            // An arithmetic shift by 4 is floor division by 16. For example, 17 maps to chunk 1,
            // 15 to chunk 0 and -1 to chunk -1, not 0, which keeps negative positions in the right
            // 16-block chunk.
            int chunkX = pos.m_123341_() >> 4;
            int chunkZ = pos.m_123343_() >> 4;
            ResourceLocation dimension = level.m_46472_().m_135782_();

            Object claim = getClaim(claimsManager, dimension, chunkX, chunkZ);
            return claim != null;

        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Check if the block position is claimed by a specific player.
     */
    public static boolean isClaimedBy(ServerLevel level, BlockPos pos, UUID ownerId) {
        // Lookup up to the claim is the same as in isClaimed. The extra step compares the claim's
        // player id with ownerId.
        if (!isAvailable() || level == null || pos == null || ownerId == null) return false;

        try {
            Object api = getAPI(level.m_7654_());
            Object claimsManager = getClaimsManager(api);
            if (claimsManager == null) return false;

            int chunkX = pos.m_123341_() >> 4;
            int chunkZ = pos.m_123343_() >> 4;
            ResourceLocation dimension = level.m_46472_().m_135782_();

            Object claim = getClaim(claimsManager, dimension, chunkX, chunkZ);
            if (claim == null) return false;

            // Get owner from claim
            Method getPlayerId = claim.getClass().getMethod("getPlayerId");
            Object claimPlayerId = getPlayerId.invoke(claim);
            // equals is called on the non-null ownerId, so a null or non-UUID id from the claim
            // yields false instead of an exception.
            return ownerId.equals(claimPlayerId);

        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Check if the block position is force-loaded.
     */
    public static boolean isForceloaded(ServerLevel level, BlockPos pos) {
        if (!isAvailable() || level == null || pos == null) return false;

        try {
            Object api = getAPI(level.m_7654_());
            Object claimsManager = getClaimsManager(api);
            if (claimsManager == null) return false;

            int chunkX = pos.m_123341_() >> 4;
            int chunkZ = pos.m_123343_() >> 4;
            ResourceLocation dimension = level.m_46472_().m_135782_();

            Object claim = getClaim(claimsManager, dimension, chunkX, chunkZ);
            if (claim == null) return false;

            // Check isForceloadable() method on claim
            try {
                // Three method names are tried in order, and a NoSuchMethodException moves on to
                // the next. Once a name exists, its result decides: a non-Boolean result answers
                // false without trying the rest. Other reflective failures reach the outer catch
                // and also give false.
                Method isForceloadable = claim.getClass().getMethod("isForceloadable");
                Object result = isForceloadable.invoke(claim);
                if (result instanceof Boolean) {
                    return (Boolean) result;
                }
                return false;
            } catch (NoSuchMethodException ignored) {
                // Try alternative method names
            }

            // Try isForceloaded
            try {
                Method isForceloaded = claim.getClass().getMethod("isForceloaded");
                Object result = isForceloaded.invoke(claim);
                if (result instanceof Boolean) {
                    return (Boolean) result;
                }
                return false;
            } catch (NoSuchMethodException ignored) {
            }

            // Try getForceload
            try {
                Method getForceload = claim.getClass().getMethod("getForceload");
                Object result = getForceload.invoke(claim);
                if (result instanceof Boolean) {
                    return (Boolean) result;
                }
                return false;
            } catch (NoSuchMethodException ignored) {
            }

            // Reached only when none of the three method names exists on the claim's class.
            return false;

        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Get the owner UUID of a claim at the position.
     */
    public static UUID getClaimOwner(ServerLevel level, BlockPos pos) {
        if (!isAvailable() || level == null || pos == null) return null;

        try {
            Object api = getAPI(level.m_7654_());
            Object claimsManager = getClaimsManager(api);
            if (claimsManager == null) return null;

            int chunkX = pos.m_123341_() >> 4;
            int chunkZ = pos.m_123343_() >> 4;
            ResourceLocation dimension = level.m_46472_().m_135782_();

            Object claim = getClaim(claimsManager, dimension, chunkX, chunkZ);
            if (claim == null) return null;

            // Use getPlayerId() method
            Method getPlayerId = claim.getClass().getMethod("getPlayerId");
            Object playerId = getPlayerId.invoke(claim);
            // An id that is not a UUID, null included, is treated as no owner.
            return playerId instanceof UUID ? (UUID) playerId : null;

        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Get the player name of the claim owner.
     */
    public static String getClaimOwnerName(ServerLevel level, BlockPos pos) {
        // Builds on getClaimOwner, so a missing API, no claim and a failed lookup all come back as
        // null before any name lookup starts.
        if (!isAvailable() || level == null || pos == null) return null;

        try {
            // Get UUID first
            UUID ownerId = getClaimOwner(level, pos);
            if (ownerId == null) return null;

            // Get player name from UUID
            MinecraftServer server = level.m_7654_();
            if (server != null) {
                // Try to get online player first
                ServerPlayer onlinePlayer = server.m_6846_().m_11259_(ownerId);
                if (onlinePlayer != null) {
                    return onlinePlayer.m_7755_().getString();
                }

                // Try to get from profile cache
                try {
                    // Profile cache failures are caught on their own, so the eight-character UUID
                    // prefix below is still returned instead of null.
                    GameProfileCache profileCache = server.m_129927_();
                    if (profileCache != null) {
                        Optional<GameProfile> optionalProfile = profileCache.m_11002_(ownerId);
                        if (optionalProfile.isPresent()) {
                            return optionalProfile.get().getName();
                        }
                    }
                } catch (Throwable ignored) {}
            }

            // Fallback to the first 8 characters of the UUID
            return ownerId.toString().substring(0, 8);

        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Get the number of claims owned by a player.
     */
    public static int getClaimCount(ServerPlayer player) {
        // Counts come from a per-player info object looked up on the claims manager by the
        // player's UUID.
        if (!isAvailable() || player == null) return 0;

        try {
            Object api = getAPI(player.m_20194_());
            Object claimsManager = getClaimsManager(api);
            if (claimsManager == null) return 0;

            // A missing info entry, a non-Number count or any failure all give 0, so 0 also stands
            // for every failure.
            Method getPlayerInfo = claimsManager.getClass().getMethod("getPlayerInfo", UUID.class);
            Object playerInfo = getPlayerInfo.invoke(claimsManager, player.m_20148_());
            if (playerInfo == null) return 0;

            Method getClaimCount = playerInfo.getClass().getMethod("getClaimCount");
            Object count = getClaimCount.invoke(playerInfo);
            return count instanceof Number ? ((Number) count).intValue() : 0;

        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Get the number of force-loaded chunks for a player.
     */
    public static int getForceloadCount(ServerPlayer player) {
        if (!isAvailable() || player == null) return 0;

        try {
            Object api = getAPI(player.m_20194_());
            Object claimsManager = getClaimsManager(api);
            if (claimsManager == null) return 0;

            Method getPlayerInfo = claimsManager.getClass().getMethod("getPlayerInfo", UUID.class);
            Object playerInfo = getPlayerInfo.invoke(claimsManager, player.m_20148_());
            if (playerInfo == null) return 0;

            // Same lookup as getClaimCount, reading getForceloadCount instead. A Number result of
            // any width is narrowed with intValue.
            Method getForceloadCount = playerInfo.getClass().getMethod("getForceloadCount");
            Object count = getForceloadCount.invoke(playerInfo);
            return count instanceof Number ? ((Number) count).intValue() : 0;

        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Check if player is in a party context that owns the claim at current position.
     */
    public static boolean isInPartyClaim(ServerPlayer player) {
        // Compares two party lookups: the player's own party, and the party of whoever owns the
        // claim at the player's chunk. The answer is true only when both parties exist and their
        // ids are equal, so a claim the player owns alone counts only if the player is in a party.
        if (!isAvailable() || player == null) return false;

        try {
            Object api = getAPI(player.m_20194_());
            if (api == null) return false;

            Object claimsManager = getClaimsManager(api);
            Object partiesManager = getPartiesManager(api);
            if (claimsManager == null || partiesManager == null) return false;

            // Get player's party
            Method getPartyByMember = partiesManager.getClass().getMethod("getPartyByMember", UUID.class);
            Object party = getPartyByMember.invoke(partiesManager, player.m_20148_());
            if (party == null) return false;

            Method getPartyId = party.getClass().getMethod("getId");
            Object partyId = getPartyId.invoke(party);
            // The player's party id must be a UUID, because it is used below as the receiver of
            // equals.
            if (!(partyId instanceof UUID)) return false;

            // Get claim at player's position
            ServerLevel level = player.m_284548_();
            // The chunk comes from the player's position values shifted right by 4, the same
            // mapping isClaimed uses for a BlockPos.
            int chunkX = player.m_146903_() >> 4;
            int chunkZ = player.m_146907_() >> 4;
            ResourceLocation dimension = level.m_46472_().m_135782_();

            Object claim = getClaim(claimsManager, dimension, chunkX, chunkZ);
            if (claim == null) return false;

            // Get claim owner
            Method getPlayerId = claim.getClass().getMethod("getPlayerId");
            Object claimOwnerId = getPlayerId.invoke(claim);
            if (!(claimOwnerId instanceof UUID)) return false;

            // Check if claim owner belongs to the same party as the player
            Object ownerParty = partiesManager.getClass().getMethod("getPartyByMember", UUID.class)
                .invoke(partiesManager, claimOwnerId);
            if (ownerParty == null) return false;

            Object ownerPartyId = ownerParty.getClass().getMethod("getId").invoke(ownerParty);
            // A null or different owner party id gives false.
            return partyId.equals(ownerPartyId);

        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Get party ID that owns the claim at the given position.
     */
    public static UUID getClaimPartyId(ServerLevel level, BlockPos pos) {
        // Resolves the claim's owner and then that owner's party. A null or non-UUID value at any
        // step gives null, so a claim whose owner has no party looks the same here as unclaimed
        // land.
        if (!isAvailable() || level == null || pos == null) return null;

        try {
            Object api = getAPI(level.m_7654_());
            if (api == null) return null;

            Object claimsManager = getClaimsManager(api);
            Object partiesManager = getPartiesManager(api);
            if (claimsManager == null || partiesManager == null) return null;

            int chunkX = pos.m_123341_() >> 4;
            int chunkZ = pos.m_123343_() >> 4;
            ResourceLocation dimension = level.m_46472_().m_135782_();

            Object claim = getClaim(claimsManager, dimension, chunkX, chunkZ);
            if (claim == null) return null;

            // Get claim owner
            Method getPlayerId = claim.getClass().getMethod("getPlayerId");
            Object claimOwnerId = getPlayerId.invoke(claim);
            if (!(claimOwnerId instanceof UUID)) return null;

            // Get party of claim owner
            Object ownerParty = partiesManager.getClass().getMethod("getPartyByMember", UUID.class)
                .invoke(partiesManager, claimOwnerId);
            if (ownerParty == null) return null;

            Object partyId = ownerParty.getClass().getMethod("getId").invoke(ownerParty);
            return partyId instanceof UUID ? (UUID) partyId : null;

        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Check if a player can access/use blocks at a position based on OPAC claims.
     * Returns true if:
     * - No claim exists
     * - Player owns the claim
     * - Player is in a party that owns the claim
     */
    public static boolean canPlayerAccess(ServerPlayer player, ServerLevel level, BlockPos pos) {
        // A missing API or missing arguments allow access, the opposite of the false that the
        // query methods return in the same case.
        if (!isAvailable() || player == null || level == null || pos == null) return true;

        try {
            // No claim = allowed
            if (!isClaimed(level, pos)) return true;

            // Owned by player = allowed
            if (isClaimedBy(level, pos, player.m_20148_())) return true;

            // In party that owns claim = allowed
            UUID claimPartyId = getClaimPartyId(level, pos);
            // Each helper call repeats the reflective API and manager lookups, so a single check
            // can resolve the API several times. The claim's party is found through its owner and
            // then matched against the player's own party id.
            if (claimPartyId != null) {
                Object partiesManager = getPartiesManager(getAPI(player.m_20194_()));
                if (partiesManager != null) {
                    Object party = partiesManager.getClass().getMethod("getPartyByMember", UUID.class)
                        .invoke(partiesManager, player.m_20148_());
                    // equals is called on the non-null claimPartyId, so a null id from the
                    // player's party yields false rather than an exception.
                    if (party != null && claimPartyId.equals(party.getClass().getMethod("getId").invoke(party))) return true;
                }
            }

            // Reached when the chunk is claimed by someone else and the player shares no party
            // with that owner: access is denied.
            return false;

        } catch (Throwable t) {
            return true; // Default allow on error
        }
    }

    /**
     * Get claims limit for a player.
     */
    public static int getClaimLimit(ServerPlayer player) {
        // -1 means the limit is unknown. It covers a missing API, no player info, a missing
        // getClaimsLimit method and a non-Number result.
        if (!isAvailable() || player == null) return -1;

        try {
            Object api = getAPI(player.m_20194_());
            Object claimsManager = getClaimsManager(api);
            if (claimsManager == null) return -1;

            Method getPlayerInfo = claimsManager.getClass().getMethod("getPlayerInfo", UUID.class);
            Object playerInfo = getPlayerInfo.invoke(claimsManager, player.m_20148_());
            if (playerInfo == null) return -1;

            // Try to get claims limit method
            try {
                Method getClaimsLimit = playerInfo.getClass().getMethod("getClaimsLimit");
                Object limit = getClaimsLimit.invoke(playerInfo);
                return limit instanceof Number ? ((Number) limit).intValue() : -1;
            } catch (NoSuchMethodException ignored) {}

            return -1;

        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Get forceload limit for a player.
     */
    public static int getForceloadLimit(ServerPlayer player) {
        // Same -1 convention as getClaimLimit, reading getForceloadLimit from the player info.
        if (!isAvailable() || player == null) return -1;

        try {
            Object api = getAPI(player.m_20194_());
            Object claimsManager = getClaimsManager(api);
            if (claimsManager == null) return -1;

            Method getPlayerInfo = claimsManager.getClass().getMethod("getPlayerInfo", UUID.class);
            Object playerInfo = getPlayerInfo.invoke(claimsManager, player.m_20148_());
            if (playerInfo == null) return -1;

            // Try to get forceload limit method
            try {
                Method getForceloadLimit = playerInfo.getClass().getMethod("getForceloadLimit");
                Object limit = getForceloadLimit.invoke(playerInfo);
                return limit instanceof Number ? ((Number) limit).intValue() : -1;
            } catch (NoSuchMethodException ignored) {}

            return -1;

        } catch (Throwable t) {
            return -1;
        }
    }
}
