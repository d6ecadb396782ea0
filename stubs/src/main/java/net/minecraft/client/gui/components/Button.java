// Stand-in for Minecraft's Button (Minecraft is the host; not served by any reachable registry).
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Button extends AbstractButton {
    protected final Button.OnPress onPress;
    /**
     * Takes no narration supplier, unlike the game's constructor, which also needs one.
     */
    protected Button(int x, int y, int width, int height, Component message, Button.OnPress onPress) { super(x, y, width, height, message); this.onPress = onPress; }
    /** builder(message, onPress). */
    public static Button.Builder m_253074_(Component a0, Button.OnPress a1) { return new Builder(a0, a1); }
    public void m_5691_() { onPress.m_93750_(this); }
    public static class Builder {
        private final Component message;
        private final Button.OnPress onPress;
        private int x, y, width = 150, height = 20;
        Builder(Component message, Button.OnPress onPress) { this.message = message; this.onPress = onPress; }
        /** bounds(x, y, w, h). */
        public Button.Builder m_252987_(int a0, int a1, int a2, int a3) { x = a0; y = a1; width = a2; height = a3; return this; }
        /** build. */
        public Button m_253136_() { return new Button(x, y, width, height, message, onPress); }
    }
    public static interface OnPress {
        void m_93750_(Button button);
    }
}
