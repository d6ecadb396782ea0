// Stand-in for Minecraft's Advancement (Minecraft is the host; not served by any reachable registry).
package net.minecraft.advancements;

import java.util.*;
import net.minecraft.resources.ResourceLocation;

public class Advancement {
    private final ResourceLocation id;
    private final List<String> criteria;
    /** An advancement with these criterion names (one named "done" when none are given). */
    public Advancement(ResourceLocation id, String... criteria) { this.id = id; this.criteria = criteria.length == 0 ? List.of("done") : List.of(criteria); }
    /** getId(): in the host's runtime names the id has only this name. */
    public ResourceLocation m_138327_() { return id; }
    /** getCriteria() names */
    public List<String> criteria() { return criteria; }
    @Override public String toString() { return "Advancement{id=" + id + ", criteria=" + criteria + "}"; }
}
