/*
 * Quest requirement that a player wear or hold specific items in given equipment slots. Each
 * EquipmentEntry names a slot, an item registry id and an optional NBT subset; isEquipped passes
 * only when every entry matches what the player has in its slot. Completion itself is judged from
 * QuestProgress, where isMet compares the stored count with the number of entries. Entries
 * round-trip through JSON, with NBT stored as its text form.
 */
package org.braretec.questory.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class EquipItemRequirement extends Requirement {
    
    private List<EquipmentEntry> entries;  // What needs to be equipped where
    
    /**
     * One slot-and-item pair; matches compares a stack with it, and getSlot turns the slot name
     * into an EquipmentSlot.
     */
    public static class EquipmentEntry {
        private String slotName;  // HEAD, CHEST, LEGS, FEET, MAINHAND, OFFHAND
        private String itemId;
        private CompoundTag nbt;  // Optional NBT matching
        
        public EquipmentEntry(String slotName, String itemId) {
            this.slotName = slotName;
            this.itemId = itemId;
            this.nbt = null;
        }
        
        public String getSlotName() {
            return slotName;
        }
        
        public void setSlotName(String slotName) {
            this.slotName = slotName;
        }
        
        public String getItemId() {
            return itemId;
        }
        
        public void setItemId(String itemId) {
            this.itemId = itemId;
        }
        
        public CompoundTag getNbt() {
            return nbt;
        }
        
        public void setNbt(CompoundTag nbt) {
            this.nbt = nbt;
        }
        
        public boolean matches(ItemStack stack) {
            // Stacks that fail this first check are rejected before any id or NBT comparison.
            if (stack.m_41619_()) return false;
            
            ResourceLocation stackId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
            // The item's registry id as text must equal itemId exactly, for example
            // "minecraft:diamond_helmet".
            if (!stackId.toString().equals(itemId)) {
                return false;
            }
            
            // If NBT is specified, check it matches
            if (nbt != null) {
                CompoundTag stackNbt = stack.m_41783_();
                // When NBT is required, a stack with no tag at all cannot match.
                if (stackNbt == null) {
                    return false;
                }
                
                // Check all keys in required NBT exist in stack NBT
                return nbtMatches(stackNbt, nbt);
            }
            
            return true;
        }
        
        private boolean nbtMatches(CompoundTag stackNbt, CompoundTag requiredNbt) {
            // Only top-level keys of the required tag are checked, and extra keys on the stack are
            // allowed. For example, required {Damage:0} matches a stack tag {Damage:0,
            // Unbreakable:1b}, but not {Damage:5}.
            for (String key : requiredNbt.m_128431_()) {
                if (!stackNbt.m_128441_(key)) {
                    return false;
                }
                if (!stackNbt.m_128423_(key).equals(requiredNbt.m_128423_(key))) {
                    return false;
                }
            }
            return true;
        }
        
        public EquipmentSlot getSlot() {
            try {
                // Case-insensitive, so "head" becomes HEAD; an unknown name such as "body" falls
                // back to MAINHAND.
                return EquipmentSlot.valueOf(slotName.toUpperCase());
            } catch (IllegalArgumentException e) {
                return EquipmentSlot.MAINHAND;  // Default fallback
            }
        }
        
        public JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("slot", slotName);
            json.addProperty("item", itemId);
            
            if (nbt != null) {
                // Written as tag text, which fromJson parses back with TagParser.
                json.addProperty("nbt", nbt.toString());
            }
            
            return json;
        }
        
        public static EquipmentEntry fromJson(JsonObject json) {
            String slot = json.get("slot").getAsString();
            String item = json.get("item").getAsString();
            
            EquipmentEntry entry = new EquipmentEntry(slot, item);
            
            if (json.has("nbt")) {
                try {
                    // If the text does not parse, the entry keeps a null tag and matches on the
                    // item id alone.
                    CompoundTag nbt = TagParser.m_129359_(json.get("nbt").getAsString());
                    entry.setNbt(nbt);
                } catch (Exception e) {
                    // Invalid NBT, ignore
                }
            }
            
            return entry;
        }
    }
    
    public EquipItemRequirement() {
        super("equip_item");
        this.entries = new ArrayList<>();
    }
    
    public EquipItemRequirement(List<EquipmentEntry> entries) {
        super("equip_item");
        // Keeps the given list object itself, so changes the caller makes to it later show up
        // here.
        this.entries = entries;
    }
    
    public List<EquipmentEntry> getEntries() {
        return entries;
    }
    
    public void setEntries(List<EquipmentEntry> entries) {
        this.entries = entries;
    }
    
    public void addEntry(EquipmentEntry entry) {
        this.entries.add(entry);
    }
    
    public void removeEntry(int index) {
        // Out-of-range indices are ignored instead of throwing.
        if (index >= 0 && index < entries.size()) {
            entries.remove(index);
        }
    }
    
    /**
     * Check if player is wearing/holding all required items.
     */
    public boolean isEquipped(Player player) {
        if (entries.isEmpty()) {
            // An empty list never counts as equipped.
            return false;
        }
        
        // Check each requirement
        for (EquipmentEntry entry : entries) {
            EquipmentSlot slot = entry.getSlot();
            ItemStack equipped = player.m_6844_(slot);
            
            if (!entry.matches(equipped)) {
                return false;
            }
        }
        
        return true;
    }
    
    @Override
    public boolean isMet(QuestProgress progress, String questId) {
        // Met once progress reaches the number of entries
        return progress.getRequirementProgress(questId, this) >= entries.size();
    }
    
    @Override
    public String getProgressDisplay(QuestProgress progress, String questId) {
        int current = progress.getRequirementProgress(questId, this);
        
        if (entries.size() == 1) {
            // Single item requirement
            EquipmentEntry entry = entries.get(0);
            String slotLabel = formatSlotName(entry.getSlotName());
            // Any progress above 0 shows ✓, for example "✓ Equip minecraft:iron_helmet in Helmet".
            return (current > 0 ? "✓" : "✗") + " Equip " + entry.getItemId() + " in " + slotLabel;
        } else {
            // Multiple items
            return current + "/" + entries.size() + " pieces equipped";
        }
    }
    
    private String formatSlotName(String slot) {
        return switch (slot.toUpperCase()) {
            case "HEAD" -> "Helmet";
            case "CHEST" -> "Chestplate";
            case "LEGS" -> "Leggings";
            case "FEET" -> "Boots";
            case "MAINHAND" -> "Main Hand";
            case "OFFHAND" -> "Off Hand";
            // Names outside the six listed are shown unchanged.
            default -> slot;
        };
    }
    
    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        
        JsonArray entriesArray = new JsonArray();
        for (EquipmentEntry entry : entries) {
            entriesArray.add(entry.toJson());
        }
        json.add("entries", entriesArray);
        
        return json;
    }
    
    public static EquipItemRequirement fromJson(JsonObject json) {
        EquipItemRequirement req = new EquipItemRequirement();
        
        // A missing "entries" key gives a requirement with an empty list.
        if (json.has("entries")) {
            JsonArray entriesArray = json.getAsJsonArray("entries");
            for (int i = 0; i < entriesArray.size(); i++) {
                JsonObject entryJson = entriesArray.get(i).getAsJsonObject();
                req.addEntry(EquipmentEntry.fromJson(entryJson));
            }
        }
        
        return req;
    }
}
