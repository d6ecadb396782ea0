// Stand-in for Minecraft's BlockState (Minecraft is the host; not served by any reachable registry).
package net.minecraft.world.level.block.state;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;

/**
 * No properties, and only minecraft:air counts as air, not cave_air as in Minecraft.
 */
public class BlockState {
    private final Block block;
    public BlockState(Block block) { this.block = block; }
    /** getBlock() */
    public Block m_60734_() { return block; }
    /** isAir() */
    public boolean m_60795_() { return BuiltInRegistries.BLOCKS.m_7981_(block).equals(BuiltInRegistries.mc("air")); }
}
