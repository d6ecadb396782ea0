// Stand-in for Minecraft's ItemEntity (Minecraft is the host; not served by any reachable registry).
package net.minecraft.world.entity.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private final ItemStack item;
    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(BuiltInRegistries.ENTITY_TYPES.m_7745_(BuiltInRegistries.mc("item")), level);
        this.item = item;
        // Gives no random starting motion, which the game's constructor does.
        setPos(null, x, y, z);
    }
    /** getItem() */
    public ItemStack m_32055_() { return item; }
}
