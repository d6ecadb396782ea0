// Stand-in for Minecraft's Block (Minecraft is the host; not served by any reachable registry).
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    /**
     * One state per block here; Minecraft's blocks can have many.
     */
    private final BlockState defaultState = new BlockState(this);
    public Block() { }
    /** defaultBlockState() */
    public BlockState m_49966_() { return defaultState; }
    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCKS.m_7981_(this) + "}"; }
}
