// Stand-in for Minecraft's StatType (Minecraft is the host; not served by any reachable registry).
package net.minecraft.stats;

public class StatType<T> {
    private final String name;
    public StatType(String name) { this.name = name; }
    public String name() { return name; }
    /** get(value) */
    public Stat<T> m_12902_(T a0) { return new Stat<>(this, a0); }
}
