// Stand-in for Minecraft's ResourceKey, a registry name plus a location, interned (Minecraft is not served by any reachable registry).
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;

public final class ResourceKey<T> {
    private static final Map<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();
    private final ResourceLocation registryName;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registryName, ResourceLocation location) { this.registryName = registryName; this.location = location; }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> create(ResourceLocation registryName, ResourceLocation location) {
        return (ResourceKey<T>) VALUES.computeIfAbsent(registryName + " / " + location, k -> new ResourceKey<>(registryName, location));
    }

    /** create(registryKey, location) */
    public static <T> ResourceKey<T> m_135785_(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation location) { return create(registryKey.location, location); }
    /** createRegistryKey(location): the key of a registry itself (in the root registry "minecraft:root"). */
    public static <T> ResourceKey<Registry<T>> m_135788_(ResourceLocation location) { return create(new ResourceLocation("root"), location); }
    /** location */
    public ResourceLocation m_135782_() { return location; }
    /** registry: the name of the registry this key belongs to */
    public ResourceLocation m_211136_() { return registryName; }
    @Override public String toString() { return "ResourceKey[" + registryName + " / " + location + "]"; }
}
