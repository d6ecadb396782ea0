// Stand-in for Minecraft's Stat (Minecraft is the host; not served by any reachable registry).
package net.minecraft.stats;

public record Stat<T>(StatType<T> type, T value) {
    /** The stat's name, e.g. "minecraft:jump" for a custom stat, as the host keys its values. */
    public String name() { return type == Stats.f_12988_ ? String.valueOf(value) : type.name() + ":" + value; }
}
