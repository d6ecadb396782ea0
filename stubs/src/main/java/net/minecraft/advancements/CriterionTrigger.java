// Stand-in for Minecraft's CriterionTrigger (Minecraft is the host; not served by any reachable registry).
package net.minecraft.advancements;

import java.util.Objects;
import net.minecraft.advancements.critereon.DeserializationContext;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.PlayerAdvancements;

public interface CriterionTrigger<T extends CriterionTriggerInstance> {
    /** getId() */
    ResourceLocation m_7295_();
    /** createInstance(json, context) */
    T m_5868_(com.google.gson.JsonObject a0, DeserializationContext a1);
    /** addPlayerListener / removePlayerListener / removePlayerListeners */
    void m_6467_(PlayerAdvancements a0, CriterionTrigger.Listener<T> a1);
    void m_6468_(PlayerAdvancements a0, CriterionTrigger.Listener<T> a1);
    void m_5656_(PlayerAdvancements a0);
    class Listener<T extends CriterionTriggerInstance> {
        private final T trigger;
        private final Advancement advancement;
        private final String criterion;
        public Listener(T a0, Advancement a1, String a2) { trigger = a0; advancement = a1; criterion = a2; }
        /** getTriggerInstance() */
        public T m_13685_() { return trigger; }
        /** run(advancements): awards the criterion. */
        public void m_13686_(PlayerAdvancements a0) { if (advancement != null) a0.m_135988_(advancement, criterion); }
        @Override public boolean equals(Object o) {
            return o instanceof Listener<?> l && Objects.equals(trigger, l.trigger) && Objects.equals(advancement, l.advancement) && Objects.equals(criterion, l.criterion);
        }
        @Override public int hashCode() { return Objects.hash(trigger, advancement, criterion); }
    }
}
