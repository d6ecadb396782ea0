// Stand-in for Minecraft's Item (Minecraft is the host; not served by any reachable registry).
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;

public class Item {
    private final Block block;
    public Item() { this(null); }
    public Item(Block block) { this.block = block; }
    /** The block this item places, or null. */
    public Block block() { return block; }
    /** getMaxStackSize() */
    public int m_41459_() { return 64; }
    /** builtInRegistryHolder() */
    public Holder.Reference<Item> m_204114_() { return BuiltInRegistries.ITEMS.holder(this); }
    /**
     * Gives the full namespaced id, where Minecraft's Item.toString gives only the path.
     */
    @Override public String toString() { return String.valueOf(BuiltInRegistries.ITEMS.m_7981_(this)); }
}
