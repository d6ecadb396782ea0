/*
 * Describes a quest requirement about the claim state of the chunk at the player's position,
 * checked through OPACClaimHelper in one of five modes. Optional constraints add a dimension, a
 * forceload condition and a specific owner. checkForPlayer is the live test: it applies the
 * dimension filter, then the forceload filter, then the mode's claim check. isMet and
 * getProgressDisplay only read the stored progress value from QuestProgress and treat any positive
 * value as satisfied. toJson and fromJson round-trip the settings and leave out empty or false
 * values.
 */
package org.braretec.questory.quest;

import com.google.gson.JsonObject;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.integration.OPACClaimHelper;

/**
 * Requirement that checks the claim state of the chunk a player is in.
 * Requires OPAC mod to be installed.
 */
public class ClaimRequirement extends Requirement {
    
    /**
     * Both switch expressions list each constant without a default branch, so a new constant needs
     * a case in each or compilation fails.
     */
    public enum ClaimMode {
        ANY_CLAIM,        // Any claimed chunk
        OWN_CLAIM,        // Only own claims
        PARTY_CLAIM,      // Party member's claims
        SPECIFIC_OWNER,   // Claims from a specific player
        UNCLAIMED         // Only unclaimed chunks
    }
    
    private ClaimMode mode;
    /**
     * Stored as text and parsed with UUID.fromString only when checked. A value that is not a UUID
     * makes the check false instead of throwing.
     */
    private String specificOwner;       // For SPECIFIC_OWNER mode - player UUID
    /**
     * checkForPlayer compares this string with the level's full id using equals, so it must
     * include the namespace, such as "minecraft:the_nether". The display strips that namespace.
     */
    private String dimension;           // null = any dimension
    /**
     * Tested before the mode, so combined with UNCLAIMED it needs a chunk the helper reports as
     * forceloaded and also unclaimed.
     */
    private boolean requireForceloaded; // Must also be forceloaded
    private String displayText;         // Custom display text
    
    public ClaimRequirement(ClaimMode mode) {
        super("claim");
        this.mode = mode;
        this.specificOwner = null;
        this.dimension = null;
        this.requireForceloaded = false;
        this.displayText = null;
    }
    
    /**
     * All values are stored as given, with no checks or defaults.
     */
    public ClaimRequirement(ClaimMode mode, String specificOwner, String dimension, boolean requireForceloaded, String displayText) {
        super("claim");
        this.mode = mode;
        this.specificOwner = specificOwner;
        this.dimension = dimension;
        this.requireForceloaded = requireForceloaded;
        this.displayText = displayText;
    }
    
    // Getters and setters
    public ClaimMode getMode() {
        return mode;
    }
    
    public void setMode(ClaimMode mode) {
        this.mode = mode;
    }
    
    public String getSpecificOwner() {
        return specificOwner;
    }
    
    public void setSpecificOwner(String specificOwner) {
        this.specificOwner = specificOwner;
    }
    
    public String getDimension() {
        return dimension;
    }
    
    public void setDimension(String dimension) {
        this.dimension = dimension;
    }
    
    public boolean isRequireForceloaded() {
        return requireForceloaded;
    }
    
    public void setRequireForceloaded(boolean requireForceloaded) {
        this.requireForceloaded = requireForceloaded;
    }
    
    public String getDisplayText() {
        return displayText;
    }
    
    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }
    
    @Override
    public boolean isMet(QuestProgress progress, String questId) {
        int current = progress.getRequirementProgress(questId, this);
        // Progress acts as a flag: 1 and 7 both meet the requirement, and 0 does not.
        return current > 0;
    }
    
    @Override
    public String getProgressDisplay(QuestProgress progress, String questId) {
        // Uses the same positive test as isMet, so the mark always agrees with isMet for the same
        // progress.
        boolean met = progress.getRequirementProgress(questId, this) > 0;
        String symbol = met ? "✓" : "✗";
        
        if (displayText != null && !displayText.isEmpty()) {
            // A custom label keeps the mark but drops the mode wording, the dimension, the
            // forceload suffix and the OPAC note.
            return symbol + " " + displayText;
        }
        
        String baseDesc = switch (mode) {
            case ANY_CLAIM -> "Be in any claimed chunk";
            case OWN_CLAIM -> "Be in your own claimed chunk";
            case PARTY_CLAIM -> "Be in your party's claimed territory";
            case SPECIFIC_OWNER -> {
                // A 36-character UUID string shows as its first eight characters followed by
                // "...". Strings of eight characters or fewer show whole, and null shows "???".
                String ownerName = specificOwner != null && specificOwner.length() > 8 
                    ? specificOwner.substring(0, 8) + "..." 
                    : (specificOwner != null ? specificOwner : "???");
                yield "Be in " + ownerName + "'s claimed chunk";
            }
            case UNCLAIMED -> "Be in unclaimed territory";
        };
        
        if (dimension != null && !dimension.isEmpty()) {
            // Extract dimension short name
            String dimName = dimension.contains(":") ? dimension.substring(dimension.indexOf(':') + 1) : dimension;
            baseDesc += " in " + dimName;
        }
        // Suffixes are added in a fixed order: dimension, then forceloaded, then the OPAC note.
        if (requireForceloaded) {
            baseDesc += " (forceloaded)";
        }
        
        // Add note if OPAC not available
        if (!OPACClaimHelper.isAvailable()) {
            baseDesc += " §7(requires OPAC mod)";
        }
        
        return symbol + " " + baseDesc;
    }
    
    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        // The mode is always written. fromJson falls back to ANY_CLAIM when it is missing or not
        // recognized.
        json.addProperty("claim_mode", mode.name());
        
        if (specificOwner != null && !specificOwner.isEmpty()) {
            json.addProperty("specific_owner", specificOwner);
        }
        if (dimension != null && !dimension.isEmpty()) {
            json.addProperty("dimension", dimension);
        }
        // Written only when true, because an absent key already loads as false.
        if (requireForceloaded) {
            json.addProperty("require_forceloaded", true);
        }
        if (displayText != null && !displayText.isEmpty()) {
            json.addProperty("display_text", displayText);
        }
        
        return json;
    }
    
    public static ClaimRequirement fromJson(JsonObject json) {
        ClaimMode mode = ClaimMode.ANY_CLAIM;
        if (json.has("claim_mode")) {
            try {
                // valueOf is case-sensitive: "own_claim" is rejected, and ANY_CLAIM is kept.
                mode = ClaimMode.valueOf(json.get("claim_mode").getAsString());
            } catch (IllegalArgumentException e) {
                // Keep default
            }
        }
        
        ClaimRequirement req = new ClaimRequirement(mode);
        
        if (json.has("specific_owner")) {
            req.setSpecificOwner(json.get("specific_owner").getAsString());
        }
        if (json.has("dimension")) {
            req.setDimension(json.get("dimension").getAsString());
        }
        if (json.has("require_forceloaded")) {
            req.setRequireForceloaded(json.get("require_forceloaded").getAsBoolean());
        }
        if (json.has("display_text")) {
            req.setDisplayText(json.get("display_text").getAsString());
        }
        
        return req;
    }
    
    /**
     * Checks if this requirement is satisfied for the given player.
     * @param player The player to check
     * @return true if requirement is met, false otherwise
     */
    public boolean checkForPlayer(ServerPlayer player) {
        // A null player fails the check instead of throwing.
        if (player == null) return false;
        
        ServerLevel level = player.m_284548_();
        // Level and position are read once, so every later test checks the same spot.
        BlockPos pos = player.m_20183_();
        
        // Check dimension requirement
        if (dimension != null && !dimension.isEmpty()) {
            // The id string is compared exactly, so a dimension stored without its namespace never
            // matches here.
            String currentDimId = level.m_46472_().m_135782_().toString();
            if (!currentDimId.equals(dimension)) {
                return false;
            }
        }
        
        // Check forceloaded requirement
        if (requireForceloaded && !OPACClaimHelper.isForceloaded(level, pos)) {
            // A required forceload that is absent fails before the claim mode is consulted.
            return false;
        }
        
        // Check claim mode
        return switch (mode) {
            case ANY_CLAIM -> OPACClaimHelper.isClaimed(level, pos);
            // Uses the same helper call as SPECIFIC_OWNER, with player.m_20148_() in place of a
            // parsed owner.
            case OWN_CLAIM -> OPACClaimHelper.isClaimedBy(level, pos, player.m_20148_());
            // The helper receives only the player; the level and position read above are not
            // passed.
            case PARTY_CLAIM -> OPACClaimHelper.isInPartyClaim(player);
            case SPECIFIC_OWNER -> {
                // A null or empty owner fails without any parse attempt.
                if (specificOwner == null || specificOwner.isEmpty()) yield false;
                try {
                    UUID ownerId = UUID.fromString(specificOwner);
                    yield OPACClaimHelper.isClaimedBy(level, pos, ownerId);
                } catch (IllegalArgumentException e) {
                    // A malformed UUID string fails the check instead of propagating the
                    // exception.
                    yield false;
                }
            }
            // The exact negation of the ANY_CLAIM test, still subject to the dimension and
            // forceload filters above.
            case UNCLAIMED -> !OPACClaimHelper.isClaimed(level, pos);
        };
    }
    
    // Builder-style creators
    public static ClaimRequirement anyClaim() {
        return new ClaimRequirement(ClaimMode.ANY_CLAIM);
    }
    
    public static ClaimRequirement ownClaim() {
        return new ClaimRequirement(ClaimMode.OWN_CLAIM);
    }
    
    public static ClaimRequirement partyClaim() {
        return new ClaimRequirement(ClaimMode.PARTY_CLAIM);
    }
    
    public static ClaimRequirement unclaimed() {
        return new ClaimRequirement(ClaimMode.UNCLAIMED);
    }
    
    public static ClaimRequirement specificOwner(String ownerUuid) {
        ClaimRequirement req = new ClaimRequirement(ClaimMode.SPECIFIC_OWNER);
        // The owner string is not validated here; a bad value only shows up as false in
        // checkForPlayer.
        req.setSpecificOwner(ownerUuid);
        return req;
    }
}
