// Stand-in for Minecraft's Registry (Minecraft is the host; not served by any reachable registry).
package net.minecraft.core;

import java.util.*;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    /** get(ResourceKey) */
    default T m_6246_(ResourceKey<T> a0) { return a0 == null ? null : m_7745_(a0.m_135782_()); }
    /** getKey(value) */
    ResourceLocation m_7981_(T a0);
    /** get(ResourceLocation) */
    T m_7745_(ResourceLocation a0);
    /** keySet() */
    Set<ResourceLocation> m_6566_();
    /** containsKey(ResourceLocation) */
    boolean m_7804_(ResourceLocation a0);
}
