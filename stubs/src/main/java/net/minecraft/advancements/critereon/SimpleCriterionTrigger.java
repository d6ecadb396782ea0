// Stand-in for Minecraft's SimpleCriterionTrigger (Minecraft is the host; not served by any reachable registry).
package net.minecraft.advancements.critereon;

import com.google.gson.JsonObject;
import java.util.*;
import java.util.function.Predicate;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;

/** A trigger whose instances keep their JSON conditions; the host fires it for a player with a test on those conditions. */
public class SimpleCriterionTrigger implements CriterionTrigger<SimpleCriterionTrigger.Instance> {
    private final ResourceLocation id;
    private final Map<PlayerAdvancements, Set<Listener<Instance>>> players = new IdentityHashMap<>();
    public SimpleCriterionTrigger(ResourceLocation id) { this.id = id; }
    public ResourceLocation m_7295_() { return id; }
    /**
     * The conditions are kept as a copy of the raw JSON, empty for null, instead of being parsed
     * into typed conditions as Minecraft's triggers do.
     */
    public Instance m_5868_(JsonObject a0, DeserializationContext a1) { return new Instance(id, a0 == null ? new JsonObject() : a0.deepCopy()); }
    public synchronized void m_6467_(PlayerAdvancements a0, Listener<Instance> a1) { players.computeIfAbsent(a0, k -> new LinkedHashSet<>()).add(a1); }
    public synchronized void m_6468_(PlayerAdvancements a0, Listener<Instance> a1) {
        Set<Listener<Instance>> s = players.get(a0);
        if (s != null && s.remove(a1) && s.isEmpty()) players.remove(a0);
    }
    public synchronized void m_5656_(PlayerAdvancements a0) { players.remove(a0); }
    /** Host: the listeners registered for a player. */
    public synchronized List<Listener<Instance>> listeners(ServerPlayer player) { return new ArrayList<>(players.getOrDefault(player.m_8960_(), Set.of())); }
    /** Host: fires the trigger for a player; each listener whose conditions pass the test runs. */
    public void trigger(ServerPlayer player, Predicate<JsonObject> test) {
        // The test sees only the raw JSON and no player condition is checked, whereas Minecraft
        // also matches the instance's player predicate against the player.
        for (Listener<Instance> l : listeners(player)) if (test.test(l.m_13685_().conditions())) l.m_13686_(player.m_8960_());
    }
    public record Instance(ResourceLocation criterion, JsonObject conditions) implements CriterionTriggerInstance {
        public ResourceLocation m_7294_() { return criterion; }
    }
}
