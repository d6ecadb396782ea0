// Stand-in for Minecraft's LootTable (Minecraft is the host; not served by any reachable registry).
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.*;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** A data pack loot table in its plainest form: pools with rolls, item entries with weight and count (set_count). */
public class LootTable {
    public static final LootTable f_79105_ = new LootTable(new JsonObject()); // EMPTY
    private static final Random RANDOM = new Random();
    private final JsonObject json;
    public LootTable(JsonObject json) { this.json = json; }
    /** getRandomItems(params): each pool rolls its rolls times; a roll picks an entry by weight and gives its count. */
    public List<ItemStack> m_287195_(LootParams a0) {
        List<ItemStack> out = new ArrayList<>();
        if (!json.has("pools")) return out;
        for (JsonElement p : json.getAsJsonArray("pools")) {
            JsonObject pool = p.getAsJsonObject();
            List<JsonObject> entries = new ArrayList<>();
            int total = 0;
            for (JsonElement e : pool.getAsJsonArray("entries")) { entries.add(e.getAsJsonObject()); total += weight(e.getAsJsonObject()); }
            for (int r = number(pool.get("rolls")); r > 0 && total > 0; r--) {
                int pick = RANDOM.nextInt(total);
                JsonObject entry = entries.get(0);
                for (JsonObject e : entries) { entry = e; if ((pick -= weight(e)) < 0) break; }
                // A roll that lands on a tag, nested table or other non-item entry gives nothing
                // here, where Minecraft expands it. Conditions, bonus rolls and all functions but
                // set_count are ignored.
                if (!"minecraft:item".equals(entry.get("type").getAsString())) continue;
                int count = 1;
                if (entry.has("functions")) for (JsonElement f : entry.getAsJsonArray("functions"))
                    if ("minecraft:set_count".equals(f.getAsJsonObject().get("function").getAsString())) count = number(f.getAsJsonObject().get("count"));
                // Counts above the stack size are not split as in Minecraft.
                out.add(new ItemStack(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(entry.get("name").getAsString())), count));
            }
        }
        return out;
    }
    private static int weight(JsonObject entry) { return entry.has("weight") ? entry.get("weight").getAsInt() : 1; }
    /** A number provider: a constant or a uniform {min, max}. */
    private static int number(JsonElement e) {
        if (e.isJsonPrimitive()) return e.getAsInt();
        int min = e.getAsJsonObject().get("min").getAsInt(), max = e.getAsJsonObject().get("max").getAsInt();
        return min + RANDOM.nextInt(max - min + 1);
    }
}
