// Stand-in for Minecraft's LootContextParamSet (Minecraft is the host; not served by any reachable registry).
package net.minecraft.world.level.storage.loot.parameters;

/**
 * Holds no required or allowed parameters.
 */
public class LootContextParamSet {
    public LootContextParamSet() { }
}
