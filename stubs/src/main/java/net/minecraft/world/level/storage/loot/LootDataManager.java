// Stand-in for Minecraft's LootDataManager (Minecraft is the host; not served by any reachable registry).
package net.minecraft.world.level.storage.loot;

import java.util.*;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Loot tables as fixed lists of stacks, registered by the host. */
public class LootDataManager {
    private final Map<ResourceLocation, LootTable> tables = new LinkedHashMap<>();
    public LootDataManager() { }
    /** Host: registers a loot table that always yields copies of these stacks. */
    public void register(ResourceLocation id, List<ItemStack> items) { tables.put(id, new LootTable(items)); }
    /** getLootTable(id): LootTable.EMPTY when unknown. */
    public LootTable m_278676_(ResourceLocation a0) { return tables.getOrDefault(a0, LootTable.f_79105_); }
}
