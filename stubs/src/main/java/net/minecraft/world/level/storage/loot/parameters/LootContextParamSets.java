// Stand-in for Minecraft's LootContextParamSets (Minecraft is the host; not served by any reachable registry).
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParamSets {
    /**
     * Only CHEST is declared here.
     */
    public static final LootContextParamSet f_81411_ = new LootContextParamSet(); // CHEST
}
