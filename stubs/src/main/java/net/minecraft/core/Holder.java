// Stand-in for Minecraft's Holder (Minecraft is the host; not served by any reachable registry).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    /** value() */
    T m_203334_();
    /** is(TagKey) */
    boolean m_203656_(TagKey<T> a0);
    class Reference<T> implements Holder<T> {
        private final MappedRegistry<T> registry;
        private final ResourceKey<T> key;
        private final T value;
        public Reference(MappedRegistry<T> registry, ResourceKey<T> key, T value) { this.registry = registry; this.key = key; this.value = value; }
        public T m_203334_() { return value; }
        public boolean m_203656_(TagKey<T> tag) { return registry.isInTag(tag.location(), value); }
        /** key() */
        public ResourceKey<T> m_205785_() { return key; }
    }
}
