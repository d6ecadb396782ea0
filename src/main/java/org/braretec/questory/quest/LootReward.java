/*
 * Rewards a player with the items rolled from a loot table named by id, and saves or loads that id
 * as JSON under loot_table. grant resolves the table on the player's server, builds loot
 * parameters with the player's position and the player as the acting entity, and adds each
 * resulting stack to the inventory or drops it.
 */
package org.braretec.questory.quest;

import com.google.gson.JsonObject;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

public class LootReward extends Reward {
    private String lootTable;

    public LootReward(String lootTable) {
        super("loot");
        this.lootTable = lootTable;
    }

    public String getLootTable() {
        return lootTable;
    }

    public void setLootTable(String lootTable) {
        this.lootTable = lootTable;
    }

    @Override
    public void grant(ServerPlayer player) {
        // Rolled like a chest opened at the player's position; an unknown or malformed table id gives nothing.
        ResourceLocation id = ResourceLocation.m_135820_(lootTable);
        // A malformed id string yields null here and grant stops before touching the server's loot
        // data.
        if (id == null) return;
        LootTable table = player.f_8924_.m_278653_().m_278676_(id);
        LootParams params = new LootParams.Builder(player.m_284548_())
            .m_287286_(LootContextParams.f_81460_, player.m_20182_())
            .m_287286_(LootContextParams.f_81455_, player)
            .m_287235_(LootContextParamSets.f_81411_);
        for (ItemStack stack : table.m_287195_(params)) {
            // Same as ItemReward: what does not fit is dropped at the player.
            if (!player.m_150109_().m_36054_(stack)) {
                player.m_36176_(stack, false);
            }
        }
    }

    @Override
    public String getDisplayString() {
        return "Loot from: " + lootTable;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", "loot");
        // The type is written as the literal loot rather than the inherited field, matching the
        // key Reward.fromJson dispatches on.
        json.addProperty("loot_table", lootTable);
        return json;
    }

    public static LootReward fromJson(JsonObject json) {
        // loot_table is required; without it get returns null and getAsString throws.
        String lootTable = json.get("loot_table").getAsString();
        return new LootReward(lootTable);
    }
}
