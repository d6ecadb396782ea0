// Stand-in for Minecraft's AdvancementProgress (Minecraft is the host; not served by any reachable registry).
package net.minecraft.advancements;

import java.util.*;

public class AdvancementProgress {
    private final Advancement advancement;
    private final Set<String> done = new LinkedHashSet<>();
    public AdvancementProgress(Advancement advancement) { this.advancement = advancement; }
    /** isDone() */
    public boolean m_8193_() { return done.containsAll(advancement.criteria()); }
    /** grantProgress(criterion) */
    public boolean m_8196_(String c) { return advancement.criteria().contains(c) && done.add(c); }
    /** getRemainingCriteria() */
    public Iterable<String> m_8219_() { List<String> l = new ArrayList<>(advancement.criteria()); l.removeAll(done); return l; }
    /** getCompletedCriteria() */
    public Iterable<String> m_8220_() { return new ArrayList<>(done); }
}
