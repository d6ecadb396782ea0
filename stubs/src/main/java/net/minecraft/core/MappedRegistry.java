// Stand-in for Minecraft's MappedRegistry/DefaultedMappedRegistry (Minecraft is the host; not served by any reachable registry).
package net.minecraft.core;

import java.util.*;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Id to value registry with tags; with a default key it answers unknown ids with the default value, as a DefaultedRegistry. */
public class MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final Map<ResourceLocation, Holder.Reference<T>> holders = new HashMap<>();
    private final Map<ResourceLocation, Set<ResourceLocation>> tags = new HashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey) { this.key = key; this.defaultKey = defaultKey; }
    public ResourceKey<? extends Registry<T>> key() { return key; }

    /** Host: adds a value under an id and returns it. */
    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        // Registering an id again replaces the earlier value without error, while Minecraft's
        // registry rejects duplicates and refuses registration once frozen.
        byId.put(id, value);
        byValue.put(value, id);
        holders.put(id, new Holder.Reference<>(this, ResourceKey.m_135785_(key, id), value));
        return value;
    }
    /** Host: puts the given ids into a tag. */
    public synchronized void addToTag(ResourceLocation tag, ResourceLocation... ids) { tags.computeIfAbsent(tag, k -> new HashSet<>()).addAll(Arrays.asList(ids)); }
    public synchronized boolean isInTag(ResourceLocation tag, T value) {
        ResourceLocation id = byValue.get(value);
        return id != null && tags.getOrDefault(tag, Set.of()).contains(id);
    }
    public synchronized Holder.Reference<T> holder(T value) {
        ResourceLocation id = byValue.get(value);
        return id == null ? null : holders.get(id);
    }
    public synchronized ResourceLocation m_7981_(T value) { ResourceLocation id = byValue.get(value); return id != null ? id : defaultKey; }
    public synchronized T m_7745_(ResourceLocation id) {
        T v = id == null ? null : byId.get(id);
        return v != null || defaultKey == null ? v : byId.get(defaultKey);
    }
    public synchronized Set<ResourceLocation> m_6566_() { return Collections.unmodifiableSet(new LinkedHashSet<>(byId.keySet())); }
    public synchronized boolean m_7804_(ResourceLocation id) { return byId.containsKey(id); }
    public ResourceLocation m_122315_() { return defaultKey; }
    public synchronized Iterator<T> iterator() { return new ArrayList<>(byId.values()).iterator(); }
}
