package org.braretec.questory.quest;

import com.google.gson.JsonObject;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Requirement for checking if player has items matching a tag.
 * Example: #minecraft:logs requires any wood log
 */
public class ItemTagRequirement extends Requirement {
    /**
     * Stored without the leading '#'. The constructor strips one and toJson adds one, so
     * "#minecraft:logs" and "minecraft:logs" both save as "#minecraft:logs".
     */
    private String tag;  // Item tag without # prefix (e.g., "minecraft:logs")
    private int count;
    private boolean consume;  // Whether to consume items when checking
                              // true  = Remove items from inventory
                              // false = Keep items in inventory

    public ItemTagRequirement(String tag, int count) {
        super("item_tag");
        // Remove # prefix if present
        this.tag = tag.startsWith("#") ? tag.substring(1) : tag;
        this.count = count;
        this.consume = false;  // Default: don't consume items
    }

    public String getTag() {
        return tag;
    }

    public int getCount() {
        return count;
    }

    public boolean shouldConsume() {
        return consume;
    }

    public void setConsume(boolean consume) {
        this.consume = consume;
    }

    @Override
    public boolean isMet(QuestProgress progress, String questId) {
        // Progress at or above count means met; a count of 0 or less is met with no progress.
        return progress.getRequirementProgress(questId, this) >= count;
    }

    @Override
    public String getProgressDisplay(QuestProgress progress, String questId) {
        int current = progress.getRequirementProgress(questId, this);
        return current + "/" + count + " #" + tag;
    }

    /**
     * Check if an ItemStack matches this requirement
     */
    public boolean matches(ItemStack stack) {
        // An invalid tag string makes the ResourceLocation constructor below throw on every call,
        // not when the requirement is loaded.
        if (stack.m_41619_()) return false;

        // Create the tag key from the tag location
        TagKey<Item> tagKey = TagKey.m_203882_(Registries.f_256913_,
            new ResourceLocation(tag));

        // Check if the item stack has this tag
        return stack.m_204117_(tagKey);
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("tag", "#" + tag);  // Always include # prefix
        json.addProperty("count", count);
        json.addProperty("consume", consume);
        return json;
    }

    public static ItemTagRequirement fromJson(JsonObject json) {
        // "tag" and "count" are required; "consume" stays false when absent.
        String tag = json.get("tag").getAsString();
        int count = json.get("count").getAsInt();

        ItemTagRequirement req = new ItemTagRequirement(tag, count);

        if (json.has("consume")) {
            req.setConsume(json.get("consume").getAsBoolean());
        }

        return req;
    }
}
