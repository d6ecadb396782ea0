/*
 * Substitutes {opac_*} tokens in quest text with one player's party and claim data, and builds
 * short claim status strings. process and getPlaceholderMap gather the same fourteen values in the
 * same order. Party fields come from the map returned by OPACIntegration. Counts, limits and
 * location checks come from OPACClaimHelper, and all of it is gated on
 * OPACClaimHelper.isAvailable(). When the mod is absent or a query throws, fixed defaults fill the
 * tokens instead. No state is kept, so every call queries again at the player's current position.
 */
package org.braretec.questory.integration;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * OPAC Placeholder Provider
 * 
 * Provides placeholder values for use in quest titles, descriptions, and other text fields.
 * These placeholders allow quests to dynamically reference claim and party information.
 * 
 * Usage in quest text: {opac_party_name}, {opac_claim_count}, etc.
 */
public class OPACPlaceholders {
    
    /**
     * Process placeholders in a string
     * Replaces {opac_*} placeholders with actual values for the player
     * 
     * @param text The text containing placeholders
     * @param player The player to get data for
     * @return Text with placeholders replaced
     */
    public static String process(String text, ServerPlayer player) {
        // Null or empty text comes back unchanged. A null player also leaves every token
        // unreplaced, rather than filled with defaults as in the unavailable case below.
        if (text == null || text.isEmpty() || player == null) {
            return text;
        }

        // Only process if it contains our placeholders
        if (!text.contains("{opac_")) {
            // This quick prefix test skips every query for text without tokens. An unknown token
            // such as "{opac_foo}" still passes it and is left in the text as written.
            return text;
        }

        // Without the mod, every known token gets its fixed value from processWithDefaults.
        if (!OPACClaimHelper.isAvailable()) {
            return processWithDefaults(text);
        }

        // Party placeholders
        try {
            // Keys missing from the party map turn into "" through toString or "false" through
            // toBoolean. A missing party_size therefore renders as "", not "0".
            Map<String, Object> partyInfo = OPACIntegration.getPartyInfoForPlaceholders(player);
            
            // Replace party placeholders
            text = text.replace("{opac_party_name}", toString(partyInfo.get("party_name")));
            text = text.replace("{opac_party_size}", toString(partyInfo.get("party_size")));
            text = text.replace("{opac_party_owner}", toString(partyInfo.get("party_owner")));
            text = text.replace("{opac_in_party}", toBoolean(partyInfo.get("in_party")));
            text = text.replace("{opac_is_party_owner}", toBoolean(partyInfo.get("is_party_owner")));
            
            // Claim placeholders
            int claimCount = OPACClaimHelper.getClaimCount(player);
            int forceloadCount = OPACClaimHelper.getForceloadCount(player);
            int claimLimit = OPACClaimHelper.getClaimLimit(player);
            int forceloadLimit = OPACClaimHelper.getForceloadLimit(player);
            
            text = text.replace("{opac_claim_count}", String.valueOf(claimCount));
            text = text.replace("{opac_forceload_count}", String.valueOf(forceloadCount));
            // A negative limit means no cap: -1 renders "unlimited" while 0 renders "0".
            // processWithDefaults writes "0" for both limits instead.
            text = text.replace("{opac_claim_limit}", claimLimit >= 0 ? String.valueOf(claimLimit) : "unlimited");
            text = text.replace("{opac_forceload_limit}", forceloadLimit >= 0 ? String.valueOf(forceloadLimit) : "unlimited");
            
            // Current location claim info placeholders
            ServerLevel level = player.m_284548_();
            BlockPos pos = player.m_20183_();
            // The location tokens use the level and block position at the moment of the call.
            // isInPartyClaim is given only the player, not this position.
            boolean inClaim = OPACClaimHelper.isClaimed(level, pos);
            boolean inOwnClaim = OPACClaimHelper.isClaimedBy(level, pos, player.m_20148_());
            boolean inPartyClaim = OPACClaimHelper.isInPartyClaim(player);
            
            text = text.replace("{opac_in_claim}", String.valueOf(inClaim));
            text = text.replace("{opac_in_own_claim}", String.valueOf(inOwnClaim));
            text = text.replace("{opac_in_party_claim}", String.valueOf(inPartyClaim));
            
            // Claim owner info
            UUID claimOwnerUuid = OPACClaimHelper.getClaimOwner(level, pos);
            String claimOwnerName = OPACClaimHelper.getClaimOwnerName(level, pos);
            // An unclaimed spot gives a null name and UUID, which become "". "{opac_claim_owner}"
            // includes its closing brace, so it never matches inside "{opac_claim_owner_uuid}",
            // and the order of these two replacements does not matter.
            text = text.replace("{opac_claim_owner}", claimOwnerName != null ? claimOwnerName : "");
            text = text.replace("{opac_claim_owner_uuid}", claimOwnerUuid != null ? claimOwnerUuid.toString() : "");
            
        } catch (Throwable t) {
            // Silently fail and return text with defaults
            return processWithDefaults(text);
        }
        
        // This line is reached only when every query succeeded. On a throw, text has already been
        // reassigned step by step, so tokens replaced before the failure keep their live values
        // and processWithDefaults fills in only the rest.
        return text;
    }
    
    /**
     * Process text with default values when OPAC is unavailable or error occurs
     */
    private static String processWithDefaults(String text) {
        // These defaults mirror the unavailable branch of getPlaceholderMap. A new token must be
        // added in both places and in the live branches, or it will be left raw in the text.
        text = text.replace("{opac_party_name}", "");
        text = text.replace("{opac_party_size}", "0");
        text = text.replace("{opac_party_owner}", "");
        text = text.replace("{opac_in_party}", "false");
        text = text.replace("{opac_is_party_owner}", "false");
        text = text.replace("{opac_claim_count}", "0");
        text = text.replace("{opac_forceload_count}", "0");
        text = text.replace("{opac_claim_limit}", "0");
        text = text.replace("{opac_forceload_limit}", "0");
        text = text.replace("{opac_in_claim}", "false");
        text = text.replace("{opac_in_own_claim}", "false");
        text = text.replace("{opac_in_party_claim}", "false");
        text = text.replace("{opac_claim_owner}", "");
        text = text.replace("{opac_claim_owner_uuid}", "");
        return text;
    }
    
    /**
     * Check if a string contains OPAC placeholders
     */
    public static boolean hasPlaceholders(String text) {
        // This is the same prefix test process uses, and null gives false. A true result does not
        // promise that any known token is present.
        return text != null && text.contains("{opac_");
    }
    
    /**
     * Get a map of all placeholder values
     * 
     * @param player The player to get data for
     * @return Map of placeholder keys and values
     */
    public static Map<String, String> getPlaceholderMap(ServerPlayer player) {
        // Keys here carry no braces, unlike the tokens that process replaces.
        Map<String, String> map = new HashMap<>();
        
        // Unlike process, a null player here gets the full default set rather than an empty
        // result.
        if (!OPACClaimHelper.isAvailable() || player == null) {
            // Add defaults
            map.put("opac_party_name", "");
            map.put("opac_party_size", "0");
            map.put("opac_party_owner", "");
            map.put("opac_in_party", "false");
            map.put("opac_is_party_owner", "false");
            map.put("opac_claim_count", "0");
            map.put("opac_forceload_count", "0");
            map.put("opac_claim_limit", "0");
            map.put("opac_forceload_limit", "0");
            map.put("opac_in_claim", "false");
            map.put("opac_in_own_claim", "false");
            map.put("opac_in_party_claim", "false");
            map.put("opac_claim_owner", "");
            map.put("opac_claim_owner_uuid", "");
            return map;
        }
        
        try {
            Map<String, Object> partyInfo = OPACIntegration.getPartyInfoForPlaceholders(player);
            map.put("opac_party_name", toString(partyInfo.get("party_name")));
            map.put("opac_party_size", toString(partyInfo.get("party_size")));
            map.put("opac_party_owner", toString(partyInfo.get("party_owner")));
            map.put("opac_in_party", toBoolean(partyInfo.get("in_party")));
            map.put("opac_is_party_owner", toBoolean(partyInfo.get("is_party_owner")));
            
            map.put("opac_claim_count", String.valueOf(OPACClaimHelper.getClaimCount(player)));
            map.put("opac_forceload_count", String.valueOf(OPACClaimHelper.getForceloadCount(player)));
            
            int claimLimit = OPACClaimHelper.getClaimLimit(player);
            int forceloadLimit = OPACClaimHelper.getForceloadLimit(player);
            map.put("opac_claim_limit", claimLimit >= 0 ? String.valueOf(claimLimit) : "unlimited");
            map.put("opac_forceload_limit", forceloadLimit >= 0 ? String.valueOf(forceloadLimit) : "unlimited");
            
            ServerLevel level = player.m_284548_();
            BlockPos pos = player.m_20183_();
            map.put("opac_in_claim", String.valueOf(OPACClaimHelper.isClaimed(level, pos)));
            map.put("opac_in_own_claim", String.valueOf(OPACClaimHelper.isClaimedBy(level, pos, player.m_20148_())));
            map.put("opac_in_party_claim", String.valueOf(OPACClaimHelper.isInPartyClaim(player)));
            
            UUID claimOwnerUuid = OPACClaimHelper.getClaimOwner(level, pos);
            String claimOwnerName = OPACClaimHelper.getClaimOwnerName(level, pos);
            map.put("opac_claim_owner", claimOwnerName != null ? claimOwnerName : "");
            map.put("opac_claim_owner_uuid", claimOwnerUuid != null ? claimOwnerUuid.toString() : "");
            
        } catch (Throwable t) {
            // Return whatever values were collected before the error
        }
        
        // On a throw, the map holds only the entries put before the failing call. Later keys are
        // absent rather than defaulted, so callers must handle missing keys.
        return map;
    }
    
    /**
     * Helper to safely convert object to string
     */
    private static String toString(Object obj) {
        // Null becomes an empty string, so a missing party field never prints as "null".
        if (obj == null) return "";
        return obj.toString();
    }

    /**
     * Helper to safely convert object to boolean string
     */
    private static String toBoolean(Object obj) {
        if (obj == null) return "false";
        if (obj instanceof Boolean) {
            return obj.toString();
        }
        // A non-Boolean value counts as true unless its text equals "false" in any letter case.
        // "FALSE" gives "false", while "yes" or the number 0 gives "true".
        return "false".equalsIgnoreCase(obj.toString()) ? "false" : "true";
    }
    
    /**
     * Get formatted claim status text suitable for quest descriptions
     * 
     * @param player The player to get data for
     * @return Formatted string with claim information
     */
    public static String getClaimStatusText(ServerPlayer player) {
        // A null player is treated the same as a missing mod and reports the not-installed
        // message.
        if (!OPACClaimHelper.isAvailable() || player == null) {
            return "Claims: Not available (OPAC not installed)";
        }
        
        try {
            int claimCount = OPACClaimHelper.getClaimCount(player);
            int claimLimit = OPACClaimHelper.getClaimLimit(player);
            int forceloadCount = OPACClaimHelper.getForceloadCount(player);
            int forceloadLimit = OPACClaimHelper.getForceloadLimit(player);
            
            StringBuilder sb = new StringBuilder();
            sb.append("Claims: ").append(claimCount);
            // The slash and limit appear only for a non-negative limit. With 5 claims of 10, 1
            // forceload and a limit of -1, the result is "Claims: 5/10 | Forceloads: 1".
            if (claimLimit >= 0) sb.append("/").append(claimLimit);
            sb.append(" | Forceloads: ").append(forceloadCount);
            if (forceloadLimit >= 0) sb.append("/").append(forceloadLimit);
            
            return sb.toString();
        } catch (Throwable t) {
            return "Claims: Error retrieving data";
        }
    }
    
    /**
     * Get formatted location claim info text
     * 
     * @param player The player to get data for
     * @return Formatted string with current location claim information
     */
    public static String getCurrentChunkStatusText(ServerPlayer player) {
        if (!OPACClaimHelper.isAvailable() || player == null) {
            return "Current chunk: Unknown";
        }
        
        try {
            ServerLevel level = player.m_284548_();
            BlockPos pos = player.m_20183_();
            
            // Returning early here means the owner, party and forceload lookups run only for
            // claimed chunks.
            if (!OPACClaimHelper.isClaimed(level, pos)) {
                return "Current chunk: Unclaimed wilderness";
            }
            
            String ownerName = OPACClaimHelper.getClaimOwnerName(level, pos);
            boolean isOwn = OPACClaimHelper.isClaimedBy(level, pos, player.m_20148_());
            boolean isParty = OPACClaimHelper.isInPartyClaim(player);
            boolean isForceloaded = OPACClaimHelper.isForceloaded(level, pos);
            
            StringBuilder sb = new StringBuilder("Current chunk: Claimed by ");
            
            // Ownership is checked before party membership. When the owner name is null, the party
            // branch falls back to "party member" and the last branch to "unknown".
            if (isOwn) {
                sb.append("you");
            } else if (isParty) {
                sb.append(ownerName != null ? ownerName : "party member");
                sb.append(" (party)");
            } else {
                sb.append(ownerName != null ? ownerName : "unknown");
            }
            
            // The forceload tag goes after the owner text, for example "Current chunk: Claimed by
            // you [Forceloaded]".
            if (isForceloaded) {
                sb.append(" [Forceloaded]");
            }
            
            return sb.toString();
        } catch (Throwable t) {
            return "Current chunk: Error retrieving data";
        }
    }
}
