// Stand-in for Minecraft's DefaultedRegistry (Minecraft is the host; not served by any reachable registry).
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface DefaultedRegistry<T> extends Registry<T> {
    /** getDefaultKey() */
    ResourceLocation m_122315_();
}
