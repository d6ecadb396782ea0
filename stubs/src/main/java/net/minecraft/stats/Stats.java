// Stand-in for Minecraft's Stats (Minecraft is the host; not served by any reachable registry).
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;

public class Stats {
    public static final StatType<ResourceLocation> f_12988_ = new StatType<>("minecraft:custom"); // CUSTOM
    protected Stats() { }
}
