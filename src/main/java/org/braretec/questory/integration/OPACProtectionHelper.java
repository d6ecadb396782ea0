package org.braretec.questory.integration;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.braretec.questory.Questory;

/**
 * Helper class for OPAC (Open Parties and Claims) chunk protection and interaction handling.
 * 
 * This class provides methods to check if players can interact with blocks, entities, and perform
 * other actions within protected claim areas. It uses reflection for all OPAC API calls to ensure
 * graceful degradation when OPAC is not installed.
 * 
 * Features:
 * - Check block break permissions within protected areas
 * - Check block placement permissions within protected areas
 * - Check entity interaction permissions within protected areas
 * - Check entity damage within protected areas
 * - Check item usage permissions within protected areas
 * - Check if areas are protected by OPAC claims
 * 
 * All methods are safe to call even when OPAC is not installed - they will simply return
 * appropriate defaults (typically false or allow by default).
 */
public class OPACProtectionHelper {

    /**
     * Enum representing different types of interactions that can be protected.
     * Each value represents a category of player action.
     */
    public enum InteractionType {
        /**
         * Breaking blocks in protected areas
         */
        BLOCK_INTERACTION,
        
        /**
         * Interacting with entities in protected areas
         */
        ENTITY_INTERACTION,
        
        /**
         * Using items in protected areas
         */
        ITEM_USE,
        
        /**
         * Accessing containers (chests, hoppers, etc.) in protected areas
         */
        CONTAINER_ACCESS,
        
        /**
         * Damaging entities in protected areas
         */
        ENTITY_DAMAGE
    }

    /**
     * Check if OPAC is loaded and available
     */
    public static boolean isAvailable() {
        return OPACClaimHelper.isAvailable();
    }

    /**
     * Check if a block break operation is allowed by OPAC protection.
     * 
     * This method checks if the player has permission to break blocks at the specified
     * position within protected areas. Uses OPAC's chunk protection API for
     * player permission validation.
     * 
     * @param player The player attempting to break the block
     * @param level The server level containing the block
     * @param pos The position of the block to break
     * @return true if the player can break the block (protection allows it), false if protected
     */
    public static boolean canBreakBlock(ServerPlayer player, ServerLevel level, BlockPos pos) {
        if (!isAvailable() || player == null || level == null || pos == null) {
            return true;
        }

        try {
            // Get OPAC API
            Object opacAPI = getOPACAPI(level.m_7654_());
            if (opacAPI == null) {
                return true;
            }

            // Get chunk protection API
            Object chunkProtection = opacAPI.getClass().getMethod("getChunkProtection")
                    .invoke(opacAPI);
            if (chunkProtection == null) {
                return true;
            }

            // Check if player has access to chunk via hasChunkAccess(ServerPlayer player, BlockPos pos)
            Object result = chunkProtection.getClass()
                    .getMethod("hasChunkAccess", 
                        Class.forName("net.minecraft.server.level.ServerPlayer"),
                        Class.forName("net.minecraft.core.BlockPos"))
                    .invoke(chunkProtection, player, pos);
            
            if (!(result instanceof Boolean)) {
                return true; // Default to allowing if result is unexpected
            }
            
            return (Boolean) result;
        } catch (NoSuchMethodException e) {
            // Fallback to basic claim ownership check if protection API not available
            return checkAccessViaClaimOwnership(player, level, pos);
        } catch (Throwable t) {
            // Fall back to the claim ownership check on any other error
            return checkAccessViaClaimOwnership(player, level, pos);
        }
    }

    /**
     * Check if a block placement operation is allowed by OPAC protection.
     * 
     * This method checks if the player has permission to place blocks at the specified
     * position within protected areas.
     * 
     * @param player The player attempting to place the block
     * @param level The server level where the block will be placed
     * @param pos The position where the block will be placed
     * @return true if the player can place the block, false if protected
     */
    public static boolean canPlaceBlock(ServerPlayer player, ServerLevel level, BlockPos pos) {
        // Block placement uses the same protection check as block breaking
        return canBreakBlock(player, level, pos);
    }

    /**
     * Check if an entity interaction operation is allowed by OPAC protection.
     * 
     * This method checks if the player has permission to interact with entities within
     * protected areas, based on claim ownership at the entity's position.
     * 
     * @param player The player attempting to interact with the entity
     * @param entity The entity being interacted with
     * @return true if interaction is allowed, false if protected
     */
    public static boolean canInteractWithEntity(ServerPlayer player, Entity entity) {
        if (!isAvailable() || player == null || entity == null) {
            return true;
        }

        try {
            // Get player's level and entity position
            ServerLevel level = player.m_284548_();
            BlockPos entityPos = entity.m_20183_();

            // If position is claimed by someone else, check access
            return checkAccessViaClaimOwnership(player, level, entityPos);
        } catch (Throwable t) {
            // Error occurred, default to allowing
            return true;
        }
    }

    /**
     * Check if an entity damage operation is allowed by OPAC protection.
     * 
     * This method checks if the player has permission to damage entities at the specified
     * position within protected areas.
     * 
     * @param player The player attempting to damage the entity
     * @param level The server level containing the entity
     * @param entityPos The position of the entity being damaged
     * @return true if damage is allowed (entity not in protected area), false if protected
     */
    public static boolean canDamageEntityAt(ServerPlayer player, ServerLevel level, BlockPos entityPos) {
        if (!isAvailable() || player == null || level == null || entityPos == null) {
            return true;
        }

        try {
            // Get OPAC API
            Object opacAPI = getOPACAPI(level.m_7654_());
            if (opacAPI == null) {
                return true;
            }

            // Get chunk protection API
            Object chunkProtection = opacAPI.getClass().getMethod("getChunkProtection")
                    .invoke(opacAPI);
            if (chunkProtection == null) {
                return true;
            }

            // Check if player has access to the chunk containing the entity
            // via the claim ownership check
            return checkAccessViaClaimOwnership(player, level, entityPos);
        } catch (Throwable t) {
            // Error occurred, default to allowing
            return true;
        }
    }

    /**
     * Check if a container access operation is allowed by OPAC protection.
     * 
     * This method checks if the player has permission to interact with containers
     * (chests, hoppers, etc.) within protected areas.
     * 
     * @param player The player attempting to access the container
     * @param level The server level containing the container
     * @param pos The position of the container
     * @return true if container access is allowed, false if protected
     */
    public static boolean canAccessContainer(ServerPlayer player, ServerLevel level, BlockPos pos) {
        if (!isAvailable() || player == null || level == null || pos == null) {
            return true;
        }

        try {
            // Containers use the claim ownership check
            return checkAccessViaClaimOwnership(player, level, pos);
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Check access based on claim ownership.
     * 
     * Checks if the player owns the chunk or has party permissions.
     * 
     * @param player The player
     * @param level The server level
     * @param pos The position to check
     * @return true if player has access, false otherwise
     */
    private static boolean checkAccessViaClaimOwnership(ServerPlayer player, ServerLevel level, BlockPos pos) {
        // Check if claimed
        if (!OPACClaimHelper.isClaimed(level, pos)) {
            return true; // Unclaimed areas allow all access
        }

        // Check if player owns the claim
        if (OPACClaimHelper.isClaimedBy(level, pos, player.m_20148_())) {
            return true;
        }

        // Check if in the party that owns the claim at the position
        if (OPACClaimHelper.canPlayerAccess(player, level, pos)) {
            return true;
        }

        // Otherwise, denied
        return false;
    }

    /**
     * Check if an area is protected by OPAC claims.
     * 
     * This method checks if a position is within a claimed chunk and therefore
     * potentially protected from modification.
     * 
     * @param level The server level to check
     * @param pos The position to check (converted to chunk position)
     * @return true if the chunk is claimed, false if not claimed
     */
    public static boolean isProtected(ServerLevel level, BlockPos pos) {
        return OPACClaimHelper.isClaimed(level, pos);
    }

    /**
     * Get the protection status of a specific area as a descriptive string.
     * 
     * Provides human-readable information about the protection status of a location,
     * including whether it's claimed, the owner, and whether it is forceloaded.
     * 
     * @param level The server level to check
     * @param pos The position to check
     * @return A descriptive string of the protection status
     */
    public static String getProtectionStatus(ServerLevel level, BlockPos pos) {
        if (!isAvailable()) {
            return "No protection (OPAC not installed)";
        }

        if (!OPACClaimHelper.isClaimed(level, pos)) {
            return "Unprotected (wilderness)";
        }

        String ownerName = OPACClaimHelper.getClaimOwnerName(level, pos);
        boolean isForceloaded = OPACClaimHelper.isForceloaded(level, pos);
        
        StringBuilder sb = new StringBuilder("Protected by ");
        sb.append(ownerName != null ? ownerName : "unknown");
        
        if (isForceloaded) {
            sb.append(" [Forceloaded]");
        }
        
        return sb.toString();
    }

    /**
     * Check if a specific interaction type is allowed at a position.
     * 
     * This is a generic method that routes to specific interaction checks based on type.
     * Useful for handling various player interactions with a single entry point.
     * 
     * @param player The player attempting the interaction
     * @param level The server level
     * @param pos The position of interaction
     * @param interactionType The type of interaction being performed
     * @return true if the interaction is allowed, false if protected
     */
    public static boolean isInteractionAllowed(ServerPlayer player, ServerLevel level, BlockPos pos, InteractionType interactionType) {
        if (!isAvailable() || player == null || level == null || pos == null) {
            return true;
        }

        return switch (interactionType) {
            case BLOCK_INTERACTION -> canBreakBlock(player, level, pos);
            case ENTITY_INTERACTION -> canDamageEntityAt(player, level, pos);
            case CONTAINER_ACCESS -> canAccessContainer(player, level, pos);
            case ENTITY_DAMAGE -> canDamageEntityAt(player, level, pos);
            case ITEM_USE -> checkAccessViaClaimOwnership(player, level, pos);
        };
    }

    /**
     * Register a quest structure.
     * 
     * Currently this only logs the registration at debug level.
     * 
     * @param level The server level containing the structure
     * @param pos The position of the structure's main block
     * @param questId The quest ID associated with the structure
     */
    public static void registerQuestStructure(ServerLevel level, BlockPos pos, String questId) {
        try {
            Questory.LOGGER.debug("Registered quest structure at {} for quest {}", pos, questId);
        } catch (Throwable t) {
            // Ignore logging errors
        }
    }

    /**
     * Get the OPAC API instance via reflection for protection/interaction checks.
     * 
     * Internal helper method that safely retrieves the OPAC API object.
     * Returns null if not available or error occurs.
     * 
     * @param server The Minecraft server instance
     * @return The OPAC API object, or null if unavailable
     */
    private static Object getOPACAPI(net.minecraft.server.MinecraftServer server) {
        if (server == null) {
            return null;
        }

        try {
            Class<?> apiClass = Class.forName("xaero.pac.common.server.api.OpenPACServerAPI");
            return apiClass.getMethod("get", net.minecraft.server.MinecraftServer.class)
                    .invoke(null, server);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Check if a player has an exception to normal protections at a position.
     * 
     * Currently this is true only when the player owns the claim on the chunk;
     * the exception type is not evaluated.
     * 
     * @param player The player to check
     * @param level The server level
     * @param pos The position to check
     * @param exceptionType The type of exception to check for
     * @return true if the player has a valid exception, false otherwise
     */
    public static boolean hasClaimException(ServerPlayer player, ServerLevel level, BlockPos pos, String exceptionType) {
        if (!isAvailable() || player == null || level == null || pos == null) {
            return false;
        }

        try {
            Object opacAPI = getOPACAPI(level.m_7654_());
            if (opacAPI == null) {
                return false;
            }

            // Get claims manager
            Object claimsManager = opacAPI.getClass().getMethod("getServerClaimsManager")
                    .invoke(opacAPI);
            if (claimsManager == null) {
                return false;
            }

            // Check if player has claim in the chunk
            int chunkX = pos.m_123341_() >> 4;
            int chunkZ = pos.m_123343_() >> 4;
            net.minecraft.resources.ResourceLocation dimension = 
                    level.m_46472_().m_135782_();

            Object claim = claimsManager.getClass().getMethod("get",
                            net.minecraft.resources.ResourceLocation.class,
                            int.class, int.class)
                    .invoke(claimsManager, dimension, chunkX, chunkZ);

            if (claim == null) {
                return false;
            }

            // Check if player is the owner
            Object playerId = claim.getClass().getMethod("getPlayerId")
                    .invoke(claim);
            
            if (player.m_20148_().equals(playerId)) {
                return true;
            }

            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Get information about a claim at a specific location.
     * 
     * Returns a map of claim information that can be used to make protection decisions
     * or display information to the player.
     * 
     * @param level The server level
     * @param pos The position to check
     * @return A map containing claim information, with default values if not claimed
     */
    public static Map<String, Object> getClaimInfo(ServerLevel level, BlockPos pos) {
        Map<String, Object> info = new HashMap<>();
        
        info.put("protected", false);
        info.put("owner", null);
        info.put("ownerName", null);
        info.put("forceloaded", false);
        info.put("partyOwned", false);

        if (!isAvailable() || level == null || pos == null) {
            return info;
        }

        try {
            boolean isClaimed = OPACClaimHelper.isClaimed(level, pos);
            info.put("protected", isClaimed);

            if (isClaimed) {
                UUID owner = OPACClaimHelper.getClaimOwner(level, pos);
                info.put("owner", owner);
                info.put("ownerName", OPACClaimHelper.getClaimOwnerName(level, pos));
                info.put("forceloaded", OPACClaimHelper.isForceloaded(level, pos));
                
                // Check if owned by party
                UUID partyId = OPACClaimHelper.getClaimPartyId(level, pos);
                info.put("partyOwned", partyId != null);
                info.put("partyId", partyId);
            }
        } catch (Throwable t) {
            // Error occurred, return what was collected so far
        }

        return info;
    }
}
