// Stand-in for Minecraft's BuiltInRegistries (Minecraft is the host; not served by any reachable registry).
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** Holds the items, blocks and entity types a quest may name; the host may register more through {@link MappedRegistry#register}. */
public class BuiltInRegistries {
    public static final MappedRegistry<Item> ITEMS = new MappedRegistry<>(Registries.f_256913_, mc("air"));
    public static final MappedRegistry<Block> BLOCKS = new MappedRegistry<>(Registries.f_256747_, mc("air"));
    public static final MappedRegistry<EntityType<?>> ENTITY_TYPES = new MappedRegistry<>(Registries.f_256939_, mc("pig"));
    public static final DefaultedRegistry<EntityType<?>> f_256780_ = ENTITY_TYPES;
    public static final DefaultedRegistry<Block> f_256975_ = BLOCKS;
    public static final DefaultedRegistry<Item> f_257033_ = ITEMS;

    private static final String[] BLOCK_IDS = { "air", "stone", "dirt", "grass_block", "cobblestone", "sand", "gravel", "oak_log", "birch_log",
        "spruce_log", "oak_planks", "birch_planks", "spruce_planks", "glass", "crafting_table", "furnace", "chest", "torch", "coal_ore", "iron_ore",
        "gold_ore", "diamond_ore", "obsidian", "water", "lava", "white_wool", "bedrock", "netherrack", "end_stone" };
    private static final String[] ITEM_IDS = { "diamond", "iron_ingot", "gold_ingot", "coal", "stick", "bread", "apple", "wheat", "emerald",
        "redstone", "string", "feather", "gunpowder", "bone", "rotten_flesh", "ender_pearl", "leather", "beef", "porkchop", "wooden_pickaxe",
        "stone_pickaxe", "iron_pickaxe", "diamond_pickaxe", "wooden_sword", "iron_sword", "diamond_sword", "bow", "arrow", "shield",
        "iron_helmet", "iron_chestplate", "iron_leggings", "iron_boots", "diamond_helmet", "experience_bottle", "book", "paper", "compass",
        "map", "bucket", "water_bucket", "egg", "cooked_beef", "nether_star", "written_book", "enchanted_book", "barrier" };
    private static final String[] ENTITY_IDS = { "pig", "cow", "sheep", "chicken", "zombie", "skeleton", "creeper", "spider", "enderman",
        "witch", "slime", "blaze", "ghast", "wither_skeleton", "villager", "iron_golem", "wolf", "horse", "ender_dragon", "wither", "item", "player" };

    static {
        // Only these ids exist, where Minecraft registers every vanilla block, item and entity
        // type; every block, water and lava included, also gets an item under the same id.
        for (String id : BLOCK_IDS) {
            Block b = BLOCKS.register(mc(id), new Block());
            ITEMS.register(mc(id), new Item(b));
        }
        for (String id : ITEM_IDS) ITEMS.register(mc(id), new Item());
        for (String id : ENTITY_IDS) ENTITY_TYPES.register(mc(id), new EntityType<>());
        // Tags hold only the ids listed here, far fewer than Minecraft's; the block registry gets
        // only the logs tag.
        ITEMS.addToTag(mc("logs"), mc("oak_log"), mc("birch_log"), mc("spruce_log"));
        ITEMS.addToTag(mc("planks"), mc("oak_planks"), mc("birch_planks"), mc("spruce_planks"));
        ITEMS.addToTag(mc("wool"), mc("white_wool"));
        BLOCKS.addToTag(mc("logs"), mc("oak_log"), mc("birch_log"), mc("spruce_log"));
    }
    public static ResourceLocation mc(String path) { return new ResourceLocation("minecraft", path); }
    protected BuiltInRegistries() { }
}
