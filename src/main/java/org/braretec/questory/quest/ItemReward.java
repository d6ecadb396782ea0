/*
 * Gives a player a stack of one item type, named by its registry id, with an optional NBT tag
 * attached, and converts that reward to and from JSON. grant resolves the id, builds a stack of
 * count items and tries to put it in the inventory, dropping it at the player when it does not
 * fit.
 */
package org.braretec.questory.quest;

import com.google.gson.JsonObject;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemReward extends Reward {
    private String item;  // Item ID (e.g., "minecraft:diamond")
    private int count;
    private CompoundTag nbt;  // Optional NBT data

    public ItemReward(String item, int count) {
        super("item");
        this.item = item;
        this.count = count;
        this.nbt = null;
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

    public void setNbt(CompoundTag nbt) {
        this.nbt = nbt;
    }

    @Override
    public void grant(ServerPlayer player) {
        // The item string becomes a resource location that is resolved through the built-in item
        // registry.
        Item itemType = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(item));
        // Only a non-null lookup result gets a stack; otherwise grant gives nothing and reports
        // nothing.
        if (itemType != null) {
            ItemStack stack = new ItemStack(itemType, count);

            // Apply NBT if specified
            if (nbt != null) {
                stack.m_41751_(nbt.m_6426_());
            }

            if (!player.m_150109_().m_36054_(stack)) {
                // Inventory full, drop item
                player.m_36176_(stack, false);
            }
        }
    }

    @Override
    public String getDisplayString() {
        // E.g. count 3 of "minecraft:diamond" shows as "3x minecraft:diamond".
        String display = count + "x " + item;
        if (nbt != null && !nbt.m_128456_()) {
            display += " (with NBT)";
        }
        return display;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        json.addProperty("item", item);
        json.addProperty("count", count);
        if (nbt != null) {
            // NBT is stored as the tag's string form, the same text fromJson hands to TagParser,
            // so a saved tag reloads as a tag.
            json.addProperty("nbt", nbt.toString());
        }
        return json;
    }

    public static ItemReward fromJson(JsonObject json) {
        String item = json.get("item").getAsString();
        int count = json.get("count").getAsInt();

        ItemReward reward = new ItemReward(item, count);

        if (json.has("nbt")) {
            // A string TagParser rejects is dropped, leaving nbt null so the reward still loads
            // and grants the plain item.
            try {
                CompoundTag nbt = TagParser.m_129359_(json.get("nbt").getAsString());
                reward.setNbt(nbt);
            } catch (Exception e) {
                // Invalid NBT, ignore
            }
        }

        return reward;
    }
}
