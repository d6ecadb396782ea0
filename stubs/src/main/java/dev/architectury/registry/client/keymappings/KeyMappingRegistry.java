// Stand-in for Architectury's KeyMappingRegistry (not served by any reachable registry).
package dev.architectury.registry.client.keymappings;

import java.util.*;
import net.minecraft.client.KeyMapping;

public final class KeyMappingRegistry {
    /**
     * register only appends here, where Architectury passes the mapping to the loader so it shows
     * among the controls.
     */
    private static final List<KeyMapping> REGISTERED = new ArrayList<>();
    /** register: the mapping joins the game's controls. */
    public static void register(KeyMapping a0) { REGISTERED.add(a0); }
    /** Host: the mappings registered so far. */
    public static List<KeyMapping> registered() { return Collections.unmodifiableList(REGISTERED); }
    private KeyMappingRegistry() { }
}
