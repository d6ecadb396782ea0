package org.braretec.questory.quest;

import com.google.gson.JsonObject;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Needs count items whose registry id equals item, optionally carrying NBT. isMet reads only
 * stored progress; matches decides which stacks qualify.
 */
public class ItemRequirement extends Requirement {
    private String item;  // Item ID (e.g., "minecraft:diamond")
    private int count;
    private CompoundTag nbt;  // Optional NBT requirement
    private boolean consume;  // Whether to consume items when checking
                              // true  = Remove items from inventory
                              // false = Keep items in inventory
                              // Default is false unless explicitly set in quest definition

    public ItemRequirement(String item, int count) {
        super("item_obtain");
        this.item = item;
        this.count = count;
        this.nbt = null;
        this.consume = false;  // Default: don't consume items
    }

    public String getItem() {
        return item;
    }

    public int getCount() {
        return count;
    }

    public CompoundTag getNbt() {
        return nbt;
    }

    public boolean shouldConsume() {
        return consume;
    }

    public void setNbt(CompoundTag nbt) {
        this.nbt = nbt;
    }

    public void setConsume(boolean consume) {
        this.consume = consume;
    }

    @Override
    public boolean isMet(QuestProgress progress, String questId) {
        // Progress at or above count means met, so with a count of 0 or less the requirement is
        // met with no progress at all.
        return progress.getRequirementProgress(questId, this) >= count;
    }

    @Override
    public String getProgressDisplay(QuestProgress progress, String questId) {
        int current = progress.getRequirementProgress(questId, this);
        return current + "/" + count + " " + item;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("item", item);
        json.addProperty("count", count);
        json.addProperty("consume", consume);
        if (nbt != null) {
            // NBT is stored in its string form so fromJson can parse it back with TagParser.
            json.addProperty("nbt", nbt.toString());
        }
        return json;
    }

    public static ItemRequirement fromJson(JsonObject json) {
        String item = json.get("item").getAsString();
        int count = json.get("count").getAsInt();

        ItemRequirement req = new ItemRequirement(item, count);

        if (json.has("consume")) {
            req.setConsume(json.get("consume").getAsBoolean());
        }

        if (json.has("nbt")) {
            try {
                // A parse failure leaves nbt null, so the requirement then accepts any stack of
                // the item instead of failing the load.
                CompoundTag nbt = TagParser.m_129359_(json.get("nbt").getAsString());
                req.setNbt(nbt);
            } catch (Exception e) {
                // Invalid NBT, ignore
            }
        }

        return req;
    }

    /**
     * Check if an ItemStack matches this requirement
     */
    public boolean matches(ItemStack stack) {
        if (stack.m_41619_()) return false;

        // Check item type
        ResourceLocation stackId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        // Exact string equality: item must include its namespace, e.g. "minecraft:diamond"; plain
        // "diamond" never matches.
        if (!stackId.toString().equals(item)) {
            return false;
        }

        // Check NBT if required
        if (nbt != null) {
            CompoundTag stackNbt = stack.m_41783_();
            if (stackNbt == null) {
                return false; // Required NBT but stack has none
            }
            // Check if all required NBT keys match
            return nbtMatches(stackNbt, nbt);
        }

        return true;
    }

    /**
     * Check if stack NBT contains all required NBT values
     */
    private boolean nbtMatches(CompoundTag stackNbt, CompoundTag requiredNbt) {
        // Only keys in requiredNbt are checked, and extra keys on the stack are allowed. Values
        // compare with equals at the top level, so a nested compound must match in full.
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
}
