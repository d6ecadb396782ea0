// Stand-in for Minecraft's LootContextParams (Minecraft is the host; not served by any reachable registry).
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class LootContextParams {
    /**
     * Declares only these two of Minecraft's loot context parameters.
     */
    public static final LootContextParam<Entity> f_81455_ = new LootContextParam<>(new ResourceLocation("minecraft", "this_entity"));
    public static final LootContextParam<Vec3> f_81460_ = new LootContextParam<>(new ResourceLocation("minecraft", "origin"));
}
