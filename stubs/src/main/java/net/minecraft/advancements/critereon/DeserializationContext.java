// Stand-in for Minecraft's DeserializationContext (Minecraft is the host; not served by any reachable registry).
package net.minecraft.advancements.critereon;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootDataManager;

public class DeserializationContext {
    private final ResourceLocation id;
    private final LootDataManager lootData;
    public DeserializationContext(ResourceLocation a0, LootDataManager a1) { id = a0; lootData = a1; }
    /** getAdvancementId() */
    public ResourceLocation m_25873_() { return id; }
}
