// Stand-in for Minecraft's KeyboardHandler (Minecraft is the host; not served by any reachable registry).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.screens.Screen;

public class KeyboardHandler {
    private final Minecraft minecraft;
    /**
     * Held in this field, not the system clipboard.
     */
    private String clipboard = "";
    public KeyboardHandler(Minecraft minecraft) { this.minecraft = minecraft; }
    /** getClipboard. */
    public String m_90876_() { return clipboard; }
    /** setClipboard. */
    public void m_90911_(String a0) { clipboard = a0 == null ? "" : a0; }
    /** Modifier bits (shift 1, control 2, alt 4) from the held keys. */
    public static int modifiers() {
        return (held(340) || held(344) ? 1 : 0) | (held(341) || held(345) ? 2 : 0) | (held(342) || held(346) ? 4 : 0);
    }
    private static boolean held(int k) { return InputConstants.m_84830_(0L, k); }
    /** Host (keyPress): a key goes down or up; an open screen gets it first; a key it does not use goes on to the key mappings. */
    public void keyPress(int key, boolean down) {
        int mods = modifiers();
        InputConstants.setHeld(key, down);
        Screen s = minecraft.f_91080_;
        if (s != null && (down ? s.m_7933_(key, 0, mods) : s.m_7920_(key, 0, mods))) return;
        // F1 is the only function key handled, toggling the hidden GUI; Minecraft also acts on F2,
        // F3 and others.
        if (down && key == 290 && s == null) minecraft.f_91066_.f_92063_ = !minecraft.f_91066_.f_92063_;
        KeyMapping.set(key, down);
        if (down) KeyMapping.click(key);
    }
    /** Host (charTyped): one typed character goes to the open screen. */
    public void charTyped(char c) { Screen s = minecraft.f_91080_; if (s != null) s.m_5534_(c, modifiers()); }
}
