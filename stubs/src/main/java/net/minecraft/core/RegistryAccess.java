// Stand-in for Minecraft's RegistryAccess (Minecraft is the host; not served by any reachable registry).
package net.minecraft.core;

import java.util.*;
import net.minecraft.resources.ResourceKey;

public class RegistryAccess {
    private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();
    public <T> void add(ResourceKey<? extends Registry<T>> key, Registry<T> registry) { registries.put(key, registry); }
    /** registryOrThrow(key) */
    @SuppressWarnings("unchecked")
    public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> a0) {
        Registry<?> r = registries.get(a0);
        if (r == null) throw new IllegalStateException("Missing registry: " + a0);
        return (Registry<E>) r;
    }
}
