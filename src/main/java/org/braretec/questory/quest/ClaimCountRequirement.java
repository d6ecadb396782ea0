/*
 * Describes a quest requirement that a player has at least a given number of chunks, counted as
 * claimed or as forceloaded through OPACClaimHelper. The requirement can also carry a dimension
 * and a custom label. isMet and getProgressDisplay compare the progress value stored in
 * QuestProgress against requiredCount. getCurrentCount is a separate live query to the helper that
 * returns 0 for a null player or when the helper reports itself unavailable. The constructors and
 * the setter clamp requiredCount to at least 1.
 */
package org.braretec.questory.quest;

import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.integration.OPACClaimHelper;

/**
 * Requirement that checks if a player has at least X chunks claimed (or forceloaded).
 * Requires OPAC mod to be installed.
 */
public class ClaimCountRequirement extends Requirement {
    
    /**
     * Constants are saved with name() and loaded with valueOf. Renaming one therefore changes the
     * JSON format, and old saved values fall back to CLAIMED.
     */
    public enum CountMode {
        CLAIMED,       // Check total claimed chunks
        FORCELOADED    // Check total forceloaded chunks
    }
    
    /**
     * Always at least 1, so a stored progress of 0 never meets the requirement. For example, 0 or
     * -5 is stored as 1.
     */
    private int requiredCount;
    /**
     * The default is CLAIMED, both in the one-argument constructor and in fromJson.
     */
    private CountMode countMode;
    /**
     * Used here only for the progress label and for JSON; getCurrentCount does not pass it to the
     * helper.
     */
    private String dimension;       // null = entire world, or specific dimension
    /**
     * When non-empty, it replaces the chunk wording, the dimension suffix and the OPAC note in the
     * progress line.
     */
    private String displayText;     // Custom display text
    
    public ClaimCountRequirement(int requiredCount) {
        super("claim_count");
        this.requiredCount = Math.max(1, requiredCount);
        this.countMode = CountMode.CLAIMED;
        this.dimension = null;
        this.displayText = null;
    }
    
    public ClaimCountRequirement(int requiredCount, CountMode countMode) {
        super("claim_count");
        this.requiredCount = Math.max(1, requiredCount);
        this.countMode = countMode;
        this.dimension = null;
        this.displayText = null;
    }
    
    // Getters and setters
    public int getRequiredCount() {
        return requiredCount;
    }
    
    public void setRequiredCount(int requiredCount) {
        this.requiredCount = Math.max(1, requiredCount);
    }
    
    public CountMode getCountMode() {
        return countMode;
    }
    
    public void setCountMode(CountMode countMode) {
        this.countMode = countMode;
    }
    
    public String getDimension() {
        return dimension;
    }
    
    public void setDimension(String dimension) {
        this.dimension = dimension;
    }
    
    public String getDisplayText() {
        return displayText;
    }
    
    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }
    
    public boolean isCountForceloaded() {
        return countMode == CountMode.FORCELOADED;
    }
    
    @Override
    public boolean isMet(QuestProgress progress, String questId) {
        // The value is the stored per-quest progress, not a live count. The requirement is met
        // once that value reaches requiredCount: 3 of 3 is met, 2 of 3 is not.
        int current = progress.getRequirementProgress(questId, this);
        return current >= requiredCount;
    }
    
    @Override
    public String getProgressDisplay(QuestProgress progress, String questId) {
        int current = progress.getRequirementProgress(questId, this);
        if (displayText != null && !displayText.isEmpty()) {
            // For example, current 2, required 5 and label "bases" give "2/5 bases".
            return String.format("%d/%d %s", current, requiredCount, displayText);
        }
        
        // For example, 1 of 4 claimed chunks with dimension "minecraft:overworld" gives "1/4
        // claimed chunks in overworld".
        String chunkType = countMode == CountMode.FORCELOADED ? "forceloaded chunks" : "claimed chunks";
        String desc = String.format("%d/%d %s", current, requiredCount, chunkType);
        
        if (dimension != null && !dimension.isEmpty()) {
            // Only the text after the first colon is kept; a dimension without a colon is shown
            // whole.
            String dimName = dimension.contains(":") ? dimension.substring(dimension.indexOf(':') + 1) : dimension;
            desc += " in " + dimName;
        }
        
        // Checked at display time; the custom-label branch returns earlier, so it never shows this
        // note.
        if (!OPACClaimHelper.isAvailable()) {
            desc += " §7(requires OPAC mod)";
        }
        
        return desc;
    }
    
    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("required_count", requiredCount);
        // Saved as the enum name, such as "FORCELOADED", which fromJson reads back with valueOf.
        json.addProperty("count_mode", countMode.name());
        
        // Null or empty dimension and label are omitted, so they load back as null.
        if (dimension != null && !dimension.isEmpty()) {
            json.addProperty("dimension", dimension);
        }
        if (displayText != null && !displayText.isEmpty()) {
            json.addProperty("display_text", displayText);
        }
        
        return json;
    }
    
    public static ClaimCountRequirement fromJson(JsonObject json) {
        // A missing count defaults to 1; a present count still passes through the constructor's
        // clamp, so 0 loads as 1.
        int count = json.has("required_count") ? json.get("required_count").getAsInt() : 1;
        
        // Parse count mode
        CountMode mode = CountMode.CLAIMED;
        if (json.has("count_mode")) {
            try {
                // valueOf is case-sensitive: "claimed" throws IllegalArgumentException, and
                // CLAIMED is kept.
                mode = CountMode.valueOf(json.get("count_mode").getAsString());
            } catch (IllegalArgumentException e) {
                // Keep default
            }
        }
        // The count_forceloaded flag overrides count_mode
        if (json.has("count_forceloaded") && json.get("count_forceloaded").getAsBoolean()) {
            // toJson never writes count_forceloaded. When it is true on load, it forces
            // FORCELOADED whatever count_mode said; when false, the count_mode result stands.
            mode = CountMode.FORCELOADED;
        }
        
        ClaimCountRequirement req = new ClaimCountRequirement(count, mode);
        
        if (json.has("dimension")) {
            req.setDimension(json.get("dimension").getAsString());
        }
        if (json.has("display_text")) {
            req.setDisplayText(json.get("display_text").getAsString());
        }
        
        return req;
    }
    
    /**
     * Gets the current count of chunks for a player.
     * @param player The player to check
     * @return Chunk count, or 0 if unavailable
     */
    public int getCurrentCount(ServerPlayer player) {
        // Availability is checked before any helper call, so without OPAC the count is 0 in either
        // mode.
        if (player == null || !OPACClaimHelper.isAvailable()) {
            return 0;
        }
        
        return countMode == CountMode.FORCELOADED 
            ? OPACClaimHelper.getForceloadCount(player) 
            : OPACClaimHelper.getClaimCount(player);
    }
    
    // Builder-style creators
    public static ClaimCountRequirement claimed(int count) {
        return new ClaimCountRequirement(count, CountMode.CLAIMED);
    }
    
    public static ClaimCountRequirement forceloaded(int count) {
        return new ClaimCountRequirement(count, CountMode.FORCELOADED);
    }
}
