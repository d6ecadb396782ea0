// Stand-in for Minecraft's KeyMapping (Minecraft is the host; not served by any reachable registry).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.*;
import net.minecraft.network.chat.Component;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private static final Map<String, List<KeyMapping>> MAP = new HashMap<>();
    private final String name, category;
    private final InputConstants.Type type;
    private final int key;
    private boolean isDown;
    private int clickCount;
    public KeyMapping(String a0, InputConstants.Type a1, int a2, String a3) {
        name = a0; type = a1; key = a2; category = a3;
        ALL.put(a0, this); MAP.computeIfAbsent(a1 + ":" + a2, k -> new ArrayList<>()).add(this);
    }
    /** matchesMouse(button). */
    public boolean m_90830_(int a0) { return type == InputConstants.Type.MOUSE && key == a0; }
    /** matches(keyCode, scanCode). */
    public boolean m_90832_(int a0, int a1) { return type == InputConstants.Type.KEYSYM && key == a0; }
    /** consumeClick: one queued press per call. */
    public boolean m_90859_() { if (clickCount == 0) return false; --clickCount; return true; }
    /** isDown. */
    public boolean m_90857_() { return isDown; }
    /** getTranslatedKeyMessage: the bound key's display name. */
    public Component m_90863_() { return Component.m_237113_(keyName(type, key)); }
    public String getName() { return name; }
    public String getCategory() { return category; }
    public int getKey() { return key; }

    static String keyName(InputConstants.Type type, int key) {
        // Names come from this fixed table, and other keys give a raw key.keyboard text; Minecraft
        // asks GLFW and the language files for the name.
        if (type == InputConstants.Type.MOUSE) return switch (key) { case 0 -> "Left Button"; case 1 -> "Right Button"; case 2 -> "Middle Button"; default -> "Button " + (key + 1); };
        if (key > 32 && key < 97) return String.valueOf((char) key);
        return switch (key) { case 32 -> "Space"; case 256 -> "Escape"; case 257 -> "Enter"; case 258 -> "Tab"; case 259 -> "Backspace";
            case 340 -> "Left Shift"; case 341 -> "Left Control"; case 342 -> "Left Alt"; default -> "key.keyboard." + key; };
    }
    /** Host (KeyMapping.click): the key went down while no screen was open; the first mapping bound to it counts a click. */
    public static void click(InputConstants.Type type, int key) { List<KeyMapping> l = MAP.get(type + ":" + key); if (l != null) l.get(0).clickCount++; }
    public static void click(int keyCode) { click(InputConstants.Type.KEYSYM, keyCode); }
    /** Host (KeyMapping.set): held state of every mapping bound to the key. */
    public static void set(InputConstants.Type type, int key, boolean down) { for (KeyMapping m : MAP.getOrDefault(type + ":" + key, List.of())) m.isDown = down; }
    public static void set(int keyCode, boolean down) { set(InputConstants.Type.KEYSYM, keyCode, down); }
    /** releaseAll: done when a screen opens. */
    public static void releaseAll() { for (KeyMapping m : ALL.values()) { m.isDown = false; } }
    /** Host: every mapping created so far, by name. */
    public static Map<String, KeyMapping> all() { return Collections.unmodifiableMap(ALL); }
}
