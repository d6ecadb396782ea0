/*
 * Quest requirement for a fluid amount in millibuckets, judged only from the progress that
 * QuestProgress has stored for this requirement. The fluid id, amount and optional NBT tag
 * round-trip through JSON, with the tag kept as text.
 */
package org.braretec.questory.quest;

import com.google.gson.JsonObject;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;

public class FluidRequirement extends Requirement {
    
    private String fluidId;
    private long amount;  // Amount in mB (millibuckets)
    private CompoundTag nbt;
    
    public FluidRequirement(String fluidId, long amount) {
        super("fluid");
        this.fluidId = fluidId;
        this.amount = amount;
        this.nbt = null;
    }
    
    public String getFluidId() {
        return fluidId;
    }
    
    public void setFluidId(String fluidId) {
        this.fluidId = fluidId;
    }
    
    public long getAmount() {
        return amount;
    }
    
    public void setAmount(long amount) {
        this.amount = amount;
    }
    
    public CompoundTag getNbt() {
        return nbt;
    }
    
    public void setNbt(CompoundTag nbt) {
        this.nbt = nbt;
    }
    
    @Override
    public boolean isMet(QuestProgress progress, String questId) {
        // Met once stored progress reaches the amount; for example, 1000 of 1000 is met and 999 is
        // not.
        return progress.getRequirementProgress(questId, this) >= amount;
    }
    
    @Override
    public String getProgressDisplay(QuestProgress progress, String questId) {
        long current = progress.getRequirementProgress(questId, this);
        // For example, "250/1000mB minecraft:water".
        return current + "/" + amount + "mB " + fluidId;
    }
    
    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("fluid", fluidId);
        json.addProperty("amount", amount);
        
        if (nbt != null) {
            json.addProperty("nbt", nbt.toString());
        }
        
        return json;
    }
    
    public static FluidRequirement fromJson(JsonObject json) {
        String fluidId = json.get("fluid").getAsString();
        // A missing amount defaults to 1000 mB; a missing "fluid" key makes get return null, so
        // the call throws.
        long amount = json.has("amount") ? json.get("amount").getAsLong() : 1000;
        
        FluidRequirement req = new FluidRequirement(fluidId, amount);
        
        if (json.has("nbt")) {
            try {
                // Unparseable NBT text is ignored, and the tag stays null.
                req.setNbt(TagParser.m_129359_(json.get("nbt").getAsString()));
            } catch (Exception e) {
                // Invalid NBT, ignore
            }
        }
        
        return req;
    }
}
