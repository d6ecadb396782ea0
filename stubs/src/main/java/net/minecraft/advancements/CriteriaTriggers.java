// Stand-in for Minecraft's CriteriaTriggers (Minecraft is the host; not served by any reachable registry).
package net.minecraft.advancements;

import java.util.*;
import net.minecraft.advancements.critereon.SimpleCriterionTrigger;
import net.minecraft.resources.ResourceLocation;

public class CriteriaTriggers {
    private static final Map<ResourceLocation, CriterionTrigger<?>> CRITERIA = new LinkedHashMap<>();
    public static final SimpleCriterionTrigger INVENTORY_CHANGED = register("inventory_changed");
    public static final SimpleCriterionTrigger PLAYER_KILLED_ENTITY = register("player_killed_entity");
    public static final SimpleCriterionTrigger CONSUME_ITEM = register("consume_item");
    public static final SimpleCriterionTrigger PLACED_BLOCK = register("placed_block");
    public static final SimpleCriterionTrigger ENTER_BLOCK = register("enter_block");
    public static final SimpleCriterionTrigger LOCATION = register("location");
    public static final SimpleCriterionTrigger CHANGED_DIMENSION = register("changed_dimension");
    public static final SimpleCriterionTrigger BRED_ANIMALS = register("bred_animals");
    public static final SimpleCriterionTrigger RECIPE_UNLOCKED = register("recipe_unlocked");
    public static final SimpleCriterionTrigger TICK = register("tick");
    /**
     * Only these ten triggers exist here, and a repeated id silently replaces the earlier one;
     * Minecraft registers many more and throws on a duplicate id.
     */
    private static SimpleCriterionTrigger register(String path) {
        SimpleCriterionTrigger t = new SimpleCriterionTrigger(new ResourceLocation("minecraft", path));
        CRITERIA.put(t.m_7295_(), t);
        return t;
    }
    /** getCriterion(id) */
    public static CriterionTrigger<?> m_10594_(ResourceLocation a0) { return CRITERIA.get(a0); }
    protected CriteriaTriggers() { }
}
