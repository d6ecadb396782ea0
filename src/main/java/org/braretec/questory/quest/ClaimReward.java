/*
 * Grants Open Parties and Claims bonus chunk claims, bonus forceloads or both. grant first checks
 * OPACClaimHelper.isAvailable, then grantViaCommand reads the player's current bonus through
 * reflection (getCurrentBonusClaims or getCurrentBonusForceloads, both via getOPACAPI), adds the
 * reward and writes the total back with a player-config command. Any failure shows a notice and
 * runs executeFallback, which dispatches an optional configured command with placeholders filled
 * in. Amounts are clamped to zero or more wherever they are set, and the class also builds display
 * strings and reads and writes its settings as JSON.
 */
package org.braretec.questory.quest;

import com.google.gson.JsonObject;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.Questory;
import org.braretec.questory.integration.OPACClaimHelper;

public class ClaimReward extends Reward {
    
    /**
     * Picks which stored amounts grant applies; BOTH applies the claim amount and the forceload
     * amount in one grant.
     */
    public enum ClaimRewardType {
        BONUS_CLAIMS,
        BONUS_FORCELOADS,
        BOTH
    }
    
    private ClaimRewardType rewardType;
    private int claimAmount;
    private int forceloadAmount;
    /**
     * When set and non-empty, getDisplayString returns it unchanged and toJson writes it;
     * otherwise the text is built from the type and amounts.
     */
    private String displayName;
    private boolean useCommand;  // Use openpac commands to grant the reward
    private String fallbackCommand;  // Command to run if the reward can't be granted
    
    public ClaimReward(ClaimRewardType rewardType, int claimAmount, int forceloadAmount) {
        super("claim_reward");
        this.rewardType = rewardType;
        // Negative input is stored as 0, for example -2 becomes 0, and grantViaCommand skips any
        // part whose amount is not above 0.
        this.claimAmount = Math.max(0, claimAmount);
        this.forceloadAmount = Math.max(0, forceloadAmount);
        this.displayName = null;
        // True by default, so toJson writes use_command only when it is false.
        this.useCommand = true;
        this.fallbackCommand = null;
    }
    
    public ClaimReward(int claimAmount) {
        // Builds a claims-only reward with no forceloads.
        this(ClaimRewardType.BONUS_CLAIMS, claimAmount, 0);
    }
    
    public ClaimRewardType getRewardType() {
        return rewardType;
    }
    
    public void setRewardType(ClaimRewardType rewardType) {
        this.rewardType = rewardType;
    }
    
    public int getClaimAmount() {
        return claimAmount;
    }
    
    public void setClaimAmount(int claimAmount) {
        // Clamped the same way as in the constructor, so the amount never drops below 0.
        this.claimAmount = Math.max(0, claimAmount);
    }
    
    public int getForceloadAmount() {
        return forceloadAmount;
    }
    
    public void setForceloadAmount(int forceloadAmount) {
        this.forceloadAmount = Math.max(0, forceloadAmount);
    }
    
    public String getDisplayName() {
        return displayName;
    }
    
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    
    public boolean isUseCommand() {
        return useCommand;
    }
    
    public void setUseCommand(boolean useCommand) {
        this.useCommand = useCommand;
    }
    
    public String getFallbackCommand() {
        return fallbackCommand;
    }
    
    public void setFallbackCommand(String fallbackCommand) {
        this.fallbackCommand = fallbackCommand;
    }
    
    @Override
    public void grant(ServerPlayer player) {
        // Check if OPAC is available
        if (!OPACClaimHelper.isAvailable()) {
            player.m_213846_(Component.m_237113_("§e[Questory] Claim reward requires Open Parties and Claims mod to be installed."));
            // Without the mod, no command is attempted and only the fallback runs.
            executeFallback(player);
            return;
        }
        
        boolean success = false;
        // The profile name is put into the player-config command text, so the command targets this
        // player by name.
        String playerName = player.m_36316_().getName();
        
        // When useCommand is false, success stays false, so the player gets the failure notice and
        // the fallback runs.
        if (useCommand) {
            success = grantViaCommand(player, playerName);
        }
        
        if (success) {
            String message = buildSuccessMessage();
            player.m_213846_(Component.m_237113_("§a[Questory] " + message));
        } else {
            player.m_213846_(Component.m_237113_("§e[Questory] Could not grant claim reward automatically. Please contact an admin."));
            executeFallback(player);
        }
    }
    
    /**
     * Grant claim reward via OPAC commands.
     */
    private boolean grantViaCommand(ServerPlayer player, String playerName) {
        // Both flags start true so that a part this reward does not grant, because of its type or
        // a zero amount, cannot fail the overall result.
        boolean claimsSuccess = true;
        boolean forceloadsSuccess = true;
        
        try {
            // One source is built here and reused for the claims command and the forceloads
            // command.
            CommandSourceStack source = player.m_20203_().m_81325_(4).m_81324_();
            
            // Grant bonus claims via command
            if ((rewardType == ClaimRewardType.BONUS_CLAIMS || rewardType == ClaimRewardType.BOTH) && claimAmount > 0) {
                // Use OPAC command to set bonus claims
                int currentBonus = getCurrentBonusClaims(player);
                // The config holds an absolute value, so the reward is added to the current one: a
                // current bonus of 5 plus a reward of 3 sends bonus_chunk_claims 8. If the current
                // value can't be read, nothing is set and the grant fails.
                if (currentBonus == Integer.MIN_VALUE) {
                    return false;
                }
                int newBonus = currentBonus + claimAmount;
                String claimCommand = String.format("openpac player-config %s bonus_chunk_claims %d", playerName, newBonus);
                
                try {
                    int result = player.f_8924_.m_129892_().m_230957_(source, claimCommand);
                    // A dispatch result of 0 or less counts as failure, even when no exception is
                    // thrown.
                    claimsSuccess = result > 0;
                } catch (Exception e) {
                    // Try full command name
                    try {
                        // The longer command name is tried only when the short form throws; a
                        // short-form result of 0 is not retried.
                        claimCommand = String.format("openpartiesandclaims player-config %s bonus_chunk_claims %d", playerName, newBonus);
                        int result = player.f_8924_.m_129892_().m_230957_(source, claimCommand);
                        claimsSuccess = result > 0;
                    } catch (Exception e2) {
                        claimsSuccess = false;
                    }
                }
            }
            
            // Grant bonus forceloads via command
            if ((rewardType == ClaimRewardType.BONUS_FORCELOADS || rewardType == ClaimRewardType.BOTH) && forceloadAmount > 0) {
                // Same read, add and write steps as for claims, against bonus_chunk_forceloads: a
                // current value of 2 plus a reward of 4 sends 6.
                int currentBonus = getCurrentBonusForceloads(player);
                if (currentBonus == Integer.MIN_VALUE) {
                    return false;
                }
                int newBonus = currentBonus + forceloadAmount;
                String forceloadCommand = String.format("openpac player-config %s bonus_chunk_forceloads %d", playerName, newBonus);
                
                try {
                    int result = player.f_8924_.m_129892_().m_230957_(source, forceloadCommand);
                    forceloadsSuccess = result > 0;
                } catch (Exception e) {
                    // Try full command name
                    try {
                        // Same fallback to the long command name as for claims, again only after
                        // an exception.
                        forceloadCommand = String.format("openpartiesandclaims player-config %s bonus_chunk_forceloads %d", playerName, newBonus);
                        int result = player.f_8924_.m_129892_().m_230957_(source, forceloadCommand);
                        forceloadsSuccess = result > 0;
                    } catch (Exception e2) {
                        forceloadsSuccess = false;
                    }
                }
            }
            
        } catch (Exception e) {
            // Catches anything thrown outside the inner retries; only the message is logged, and
            // the grant is reported as failed.
            Questory.LOGGER.warn("Failed to grant claim reward via command: {}", e.getMessage());
            return false;
        }
        
        // Both parts must succeed. For example, if the claims command returns 1 but the forceloads
        // command returns 0, the whole grant fails.
        return claimsSuccess && forceloadsSuccess;
    }
    
    /**
     * Get the player's current bonus claim chunks from their config.
     */
    private int getCurrentBonusClaims(ServerPlayer player) {
        // Every lookup goes through reflection, so this runs without OPAC on the classpath. Any
        // missing class or method, null step or non-number value gives Integer.MIN_VALUE.
        try {
            Object api = getOPACAPI(player);
            if (api == null) return Integer.MIN_VALUE;
            
            Object playerConfigManager = api.getClass().getMethod("getServerPlayerConfigs").invoke(api);
            if (playerConfigManager == null) return Integer.MIN_VALUE;
            
            // Only a config already loaded for this UUID is read. A null here also gives Integer.MIN_VALUE.
            Object playerConfig = playerConfigManager.getClass()
                .getMethod("getLoadedConfig", UUID.class)
                .invoke(playerConfigManager, player.m_20148_());
            if (playerConfig == null) return Integer.MIN_VALUE;
            
            Object bonusClaims = playerConfig.getClass()
                .getMethod("getFromEffectiveConfig", String.class)
                .invoke(playerConfig, "bonus_chunk_claims");
            
            if (bonusClaims instanceof Number) {
                return ((Number) bonusClaims).intValue();
            }
        } catch (Throwable e) {
            // Ignore, return Integer.MIN_VALUE
        }
        return Integer.MIN_VALUE;
    }
    
    /**
     * Get the player's current bonus forceload chunks from their config.
     */
    private int getCurrentBonusForceloads(ServerPlayer player) {
        // Follows the same reflective chain as getCurrentBonusClaims but reads
        // bonus_chunk_forceloads, returning the same Integer.MIN_VALUE sentinel that
        // grantViaCommand checks for.
        try {
            Object api = getOPACAPI(player);
            if (api == null) return Integer.MIN_VALUE;
            
            Object playerConfigManager = api.getClass().getMethod("getServerPlayerConfigs").invoke(api);
            if (playerConfigManager == null) return Integer.MIN_VALUE;
            
            Object playerConfig = playerConfigManager.getClass()
                .getMethod("getLoadedConfig", UUID.class)
                .invoke(playerConfigManager, player.m_20148_());
            if (playerConfig == null) return Integer.MIN_VALUE;
            
            Object bonusForceloads = playerConfig.getClass()
                .getMethod("getFromEffectiveConfig", String.class)
                .invoke(playerConfig, "bonus_chunk_forceloads");
            
            if (bonusForceloads instanceof Number) {
                return ((Number) bonusForceloads).intValue();
            }
        } catch (Throwable e) {
            // Ignore, return Integer.MIN_VALUE
        }
        return Integer.MIN_VALUE;
    }
    
    /**
     * Get the OPAC API instance.
     */
    private Object getOPACAPI(ServerPlayer player) {
        try {
            // The API class is looked up by name at runtime, so a missing class or a failing
            // static get call gives null instead of throwing.
            Class<?> apiClass = Class.forName("xaero.pac.common.server.api.OpenPACServerAPI");
            return apiClass.getMethod("get", MinecraftServer.class).invoke(null, player.m_20194_());
        } catch (Throwable t) {
            return null;
        }
    }
    
    /**
     * Execute fallback command if configured.
     */
    private void executeFallback(ServerPlayer player) {
        // With no fallback configured, a failed grant ends after the notice.
        if (fallbackCommand == null || fallbackCommand.isEmpty()) {
            return;
        }
        
        try {
            // {claims} and {forceloads} always take the stored amounts, whatever the reward type.
            // For example, "bonus {claims}" with a claim amount of 3 becomes "bonus 3".
            String processedCommand = fallbackCommand
                .replace("{player}", player.m_36316_().getName())
                .replace("{uuid}", player.m_20149_())
                .replace("{claims}", String.valueOf(claimAmount))
                .replace("{forceloads}", String.valueOf(forceloadAmount));
            
            CommandSourceStack source = player.m_20203_().m_81325_(4);
            player.f_8924_.m_129892_().m_230957_(source, processedCommand);
        } catch (Exception e) {
            // A failing fallback is logged and swallowed, so grant always returns normally.
            Questory.LOGGER.warn("Failed to execute fallback command: {}", e.getMessage());
        }
    }
    
    /**
     * Build success message based on reward type.
     */
    private String buildSuccessMessage() {
        // Builds the text shown after a successful grant. For BOTH with 1 claim and 2 forceloads
        // it gives "Received: +1 claim & +2 forceloads". A single-type reward with a zero amount
        // leaves just "Received: ".
        StringBuilder sb = new StringBuilder("Received: ");
        
        if (rewardType == ClaimRewardType.BONUS_CLAIMS && claimAmount > 0) {
            sb.append("+").append(claimAmount).append(" bonus claim");
            if (claimAmount != 1) sb.append("s");
        } else if (rewardType == ClaimRewardType.BONUS_FORCELOADS && forceloadAmount > 0) {
            sb.append("+").append(forceloadAmount).append(" bonus forceload");
            if (forceloadAmount != 1) sb.append("s");
        } else if (rewardType == ClaimRewardType.BOTH) {
            if (claimAmount > 0) {
                sb.append("+").append(claimAmount).append(" claim");
                if (claimAmount != 1) sb.append("s");
            }
            if (forceloadAmount > 0) {
                if (claimAmount > 0) sb.append(" & ");
                sb.append("+").append(forceloadAmount).append(" forceload");
                if (forceloadAmount != 1) sb.append("s");
            }
        }
        
        return sb.toString();
    }
    
    @Override
    public String getDisplayString() {
        // Use custom display name if set
        if (displayName != null && !displayName.isEmpty()) {
            return displayName;
        }
        
        // Unlike the success message, single-type rewards are shown even at 0, for example "+0
        // Bonus Claims". BOTH with 3 and 1 gives "+3 Claims, +1 Forceload".
        StringBuilder sb = new StringBuilder();
        
        if (rewardType == ClaimRewardType.BONUS_CLAIMS) {
            sb.append("+").append(claimAmount).append(" Bonus Claim");
            if (claimAmount != 1) sb.append("s");
        } else if (rewardType == ClaimRewardType.BONUS_FORCELOADS) {
            sb.append("+").append(forceloadAmount).append(" Bonus Forceload");
            if (forceloadAmount != 1) sb.append("s");
        } else {
            if (claimAmount > 0) {
                sb.append("+").append(claimAmount).append(" Claim");
                if (claimAmount != 1) sb.append("s");
            }
            if (forceloadAmount > 0) {
                if (claimAmount > 0) sb.append(", ");
                sb.append("+").append(forceloadAmount).append(" Forceload");
                if (forceloadAmount != 1) sb.append("s");
            }
        }
        
        if (!OPACClaimHelper.isAvailable()) {
            // The §7 formatting code is put before the note, which is added whenever the mod is
            // not detected.
            sb.append(" §7(requires OPAC)");
        }
        
        return sb.toString();
    }
    
    @Override
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", this.type);
        // The enum constant name is stored so that fromJson can read it back with valueOf.
        json.addProperty("reward_type", rewardType.name());
        json.addProperty("claim_amount", claimAmount);
        json.addProperty("forceload_amount", forceloadAmount);
        if (displayName != null && !displayName.isEmpty()) {
            json.addProperty("displayName", displayName);
        }
        // Optional keys are written only when they differ from the constructor defaults, and
        // fromJson keeps those defaults when a key is absent.
        if (!useCommand) {
            json.addProperty("use_command", false);
        }
        if (fallbackCommand != null && !fallbackCommand.isEmpty()) {
            json.addProperty("fallback_command", fallbackCommand);
        }
        return json;
    }
    
    public static ClaimReward fromJson(JsonObject json) {
        ClaimRewardType rewardType = ClaimRewardType.BONUS_CLAIMS;
        if (json.has("reward_type")) {
            try {
                // valueOf is case-sensitive, so an unknown or lower-case value such as "both"
                // leaves the type as BONUS_CLAIMS.
                rewardType = ClaimRewardType.valueOf(json.get("reward_type").getAsString());
            } catch (IllegalArgumentException e) {
                // Default to BONUS_CLAIMS
            }
        }
        
        // A missing amount becomes 0; negative values are clamped by the constructor.
        int claimAmount = json.has("claim_amount") ? json.get("claim_amount").getAsInt() : 0;
        int forceloadAmount = json.has("forceload_amount") ? json.get("forceload_amount").getAsInt() : 0;
        
        ClaimReward reward = new ClaimReward(rewardType, claimAmount, forceloadAmount);
        
        if (json.has("displayName")) {
            reward.setDisplayName(json.get("displayName").getAsString());
        }
        if (json.has("use_command")) {
            reward.setUseCommand(json.get("use_command").getAsBoolean());
        }
        if (json.has("fallback_command")) {
            reward.setFallbackCommand(json.get("fallback_command").getAsString());
        }
        
        return reward;
    }
    
    /**
     * Create a bonus claims reward.
     */
    public static ClaimReward bonusClaims(int amount) {
        return new ClaimReward(ClaimRewardType.BONUS_CLAIMS, amount, 0);
    }
    
    /**
     * Create a bonus forceloads reward.
     */
    public static ClaimReward bonusForceloads(int amount) {
        return new ClaimReward(ClaimRewardType.BONUS_FORCELOADS, 0, amount);
    }
    
    /**
     * Create a reward for both claims and forceloads.
     */
    public static ClaimReward both(int claims, int forceloads) {
        return new ClaimReward(ClaimRewardType.BOTH, claims, forceloads);
    }
}
