// Stand-in for Minecraft's NonNullList (Minecraft is the host; not served by any reachable registry).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;

/** A list of fixed size whose free slots hold a default value. */
public class NonNullList<E> extends ArrayList<E> {
    /** withSize(size, defaultValue) */
    public static <E> NonNullList<E> m_122780_(int size, E def) {
        // Can grow and holds nulls, unlike Minecraft's list.
        NonNullList<E> l = new NonNullList<>();
        l.addAll(Collections.nCopies(size, def));
        return l;
    }
}
