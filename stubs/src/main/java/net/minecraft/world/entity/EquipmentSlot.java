// Stand-in for Minecraft's EquipmentSlot (Minecraft is the host; not served by any reachable registry).
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD;
}
