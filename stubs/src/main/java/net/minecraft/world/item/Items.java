// Stand-in for Minecraft's Items (Minecraft is the host; not served by any reachable registry).
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;

public class Items {
    public static final Item f_41852_ = get("air"); // AIR
    /**
     * Declares only these few of Minecraft's vanilla item constants.
     */
    public static final Item DIAMOND = get("diamond"), IRON_INGOT = get("iron_ingot"), STONE = get("stone"), DIRT = get("dirt"),
        OAK_LOG = get("oak_log"), BREAD = get("bread"), APPLE = get("apple");
    private static Item get(String path) { return BuiltInRegistries.ITEMS.m_7745_(BuiltInRegistries.mc(path)); }
    protected Items() { }
}
