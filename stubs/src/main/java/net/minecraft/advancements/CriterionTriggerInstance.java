// Stand-in for Minecraft's CriterionTriggerInstance (Minecraft is the host; not served by any reachable registry).
package net.minecraft.advancements;

import net.minecraft.resources.ResourceLocation;

public interface CriterionTriggerInstance {
    /** getCriterion() */
    ResourceLocation m_7294_();
}
