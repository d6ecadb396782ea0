// Stand-in for Minecraft's ServerAdvancementManager (Minecraft is the host; not served by any reachable registry).
package net.minecraft.server;

import java.util.*;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;

/** The server's advancements; the host may add more. */
public class ServerAdvancementManager {
    private final Map<ResourceLocation, Advancement> advancements = new LinkedHashMap<>();
    public ServerAdvancementManager() {
        // This fixed list of ten advancements is all there is here; Minecraft loads its
        // advancements from data packs.
        for (String id : new String[] { "story/root", "story/mine_stone", "story/upgrade_tools", "story/smelt_iron", "story/mine_diamond",
                "story/enter_the_nether", "adventure/root", "adventure/kill_a_mob", "husbandry/root", "end/root" })
            add(new Advancement(new ResourceLocation("minecraft", id)));
    }
    /** Host: adds an advancement. */
    public Advancement add(Advancement a) { advancements.put(a.m_138327_(), a); return a; }
    /** getAllAdvancements() */
    public Collection<Advancement> m_136028_() { return Collections.unmodifiableCollection(advancements.values()); }
    /** getAdvancement(id) */
    public Advancement m_136041_(ResourceLocation a0) { return advancements.get(a0); }
}
