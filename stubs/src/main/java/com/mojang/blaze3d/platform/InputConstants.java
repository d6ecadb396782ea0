// Stand-in for Minecraft's InputConstants (Minecraft is the host; not served by any reachable registry).
package com.mojang.blaze3d.platform;

import java.util.*;

public class InputConstants {
    /**
     * isKeyDown ignores the window handle. Minecraft asks GLFW about that window's keys.
     */
    private static final Set<Integer> HELD = new HashSet<>();
    /** isKeyDown(window, key): answers from the keys the host holds down. */
    public static boolean m_84830_(long a0, int a1) { synchronized (HELD) { return HELD.contains(a1); } }
    /** Host: hold or release a key (GLFW code). */
    public static void setHeld(int key, boolean down) { synchronized (HELD) { if (down) HELD.add(key); else HELD.remove(key); } }
    protected InputConstants() { }
    public static enum Type {
        KEYSYM, MOUSE;
    }
}
