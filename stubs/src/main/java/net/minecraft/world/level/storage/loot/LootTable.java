// Stand-in for Minecraft's LootTable (Minecraft is the host; not served by any reachable registry).
package net.minecraft.world.level.storage.loot;

import java.util.*;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable f_79105_ = new LootTable(List.of()); // EMPTY
    private final List<ItemStack> items;
    public LootTable(List<ItemStack> items) { this.items = List.copyOf(items); }
    /** getRandomItems(params): copies of the table's stacks. */
    public List<ItemStack> m_287195_(LootParams a0) {
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack s : items) out.add(s.m_41777_());
        return out;
    }
}
