/*
 * Grants a configured advancement to a server player as a quest reward, either one named criterion
 * or every criterion name the player's current progress lists. It stores the advancement id and
 * criterion as two strings and reads them back from JSON. grant searches the advancements reached
 * through player.f_8924_ for the first one whose identifier matches the parsed advancementId. It
 * then awards criteria through player.m_8960_(). Any exception along the way ends grant quietly,
 * with nothing awarded.
 */
package org.braretec.questory.quest;

import com.google.gson.JsonObject;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Reward that grants a Minecraft advancement to the player.
 */
public class AdvancementReward extends Reward {
    
    private String advancementId;  // e.g., "minecraft:adventure/kill_a_mob"
    /**
     * Null and empty are treated alike: grant awards every criterion, and getDisplayString and
     * toJson leave it out, so saving and loading an empty criterion gives null.
     */
    private String criterion;      // Optional: specific criterion, or null/empty to grant all
    
    /**
     * Nothing is validated here; fromJson passes null for criterion when that key is absent.
     */
    public AdvancementReward(String advancementId, String criterion) {
        super("advancement");
        this.advancementId = advancementId;
        this.criterion = criterion;
    }
    
    public String getAdvancementId() {
        return advancementId;
    }
    
    public String getCriterion() {
        return criterion;
    }
    
    public void setAdvancementId(String advancementId) {
        this.advancementId = advancementId;
    }
    
    public void setCriterion(String criterion) {
        this.criterion = criterion;
    }
    
    @Override
    public void grant(ServerPlayer player) {
        try {
            // With no such object there is no advancement collection to search, so the reward is
            // skipped.
            if (player.f_8924_ == null) return;
            
            ResourceLocation advId = ResourceLocation.m_135820_(advancementId);
            // A null parse result ends the grant before the search. An exception from the parse
            // lands in the outer catch, so a malformed id also grants nothing.
            if (advId == null) return;
            
            // Use a more compatible approach to get the advancement
            for (Advancement advancement : player.f_8924_.m_129889_().m_136028_()) {
                // Try different methods to get the advancement ID
                boolean matches = false;
                // The identifier is read reflectively. getId is tried first, then id, and only
                // when both fail does the toString text get searched for the id string.
                try {
                    // Try getId() first
                    var method = advancement.getClass().getMethod("getId");
                    Object advIdResult = method.invoke(advancement);
                    matches = advId.equals(advIdResult);
                } catch (Exception e1) {
                    try {
                        // Try id() as fallback
                        var method = advancement.getClass().getMethod("id");
                        Object advIdResult = method.invoke(advancement);
                        matches = advId.equals(advIdResult);
                    } catch (Exception e2) {
                        // Just try matching the string representation
                        matches = advancement.toString().contains(advId.toString());
                    }
                }
                
                if (matches) {
                    // Progress is read before awarding so the criterion names reflect the player's
                    // current state. It is used only in the grant-all branch.
                    AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
                    
                    if (criterion != null && !criterion.isEmpty()) {
                        // Grant specific criterion
                        player.m_8960_().m_135988_(advancement, criterion);
                    } else {
                        // Grant all criteria
                        for (String c : progress.m_8219_()) {
                            // Each name listed by m_8219_ is passed to m_135988_ in turn.
                            player.m_8960_().m_135988_(advancement, c);
                        }
                    }
                    // Returning here means only the first matching advancement is processed.
                    return;
                }
            }
        } catch (Exception e) {
            // Advancement not found or invalid ID
        }
    }
    
    @Override
    public String getDisplayString() {
        // For example, id "minecraft:adventure/kill_a_mob" with criterion "zombie" gives "Grant
        // advancement: minecraft:adventure/kill_a_mob [zombie]".
        String desc = "Grant advancement: " + advancementId;
        if (criterion != null && !criterion.isEmpty()) {
            desc += " [" + criterion + "]";
        }
        return desc;
    }
    
    @Override
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", "advancement");
        json.addProperty("advancement", advancementId);
        if (criterion != null && !criterion.isEmpty()) {
            json.addProperty("criterion", criterion);
        }
        return json;
    }
    
    public static AdvancementReward fromJson(JsonObject json) {
        // The "advancement" key is mandatory: Gson's get returns null for a missing key, and
        // getAsString on that throws.
        String advancementId = json.get("advancement").getAsString();
        String criterion = json.has("criterion") ? json.get("criterion").getAsString() : null;
        return new AdvancementReward(advancementId, criterion);
    }
}
