/*
 * Keeps a static, shared queue of at most three toasts, oldest first. The type helpers feed
 * show(), which replaces any identical message and type and evicts the oldest entries. render()
 * prunes expired toasts and draws the rest stacked downward from the top center. Alpha comes from
 * wall-clock time since creation, while the slide-in advances a fixed step per render call, so its
 * speed depends on how often render runs.
 */
package org.braretec.questory.client.gui.editor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.braretec.questory.client.gui.TextFormatter;

/**
 * Reusable notification/toast system for all editors.
 * Shows temporary success/error/warning messages with auto-fade.
 */
public class EditorNotification {

    public enum Type {
        SUCCESS(0x55FF55, 0x2A7F2A, "✓"),
        ERROR(0xFF5555, 0x7F2A2A, "✕"),
        WARNING(0xFFAA00, 0x7F5500, "⚠"),
        INFO(0x5555FF, 0x2A2A7F, "ℹ");

        /**
         * Plain RGB values; render ORs the toast alpha into the top byte. textColor also colors
         * the border and the icon.
         */
        final int textColor;
        final int bgColor;
        final String icon;

        Type(int textColor, int bgColor, String icon) {
            this.textColor = textColor;
            this.bgColor = bgColor;
            this.icon = icon;
        }
    }

    private static class Toast {
        final String message;
        final Type type;
        final long createdAt;
        final int duration;
        /**
         * Rises by 0.1 on each render call, so a toast is fully slid in after 10 calls.
         */
        float slideIn = 0.0f;

        Toast(String message, Type type, int duration) {
            this.message = message;
            this.type = type;
            this.createdAt = System.currentTimeMillis();
            this.duration = duration;
        }

        boolean isExpired() {
            return System.currentTimeMillis() - createdAt > duration;
        }

        /**
         * Ramps from 0 to 1 over the first 200 ms and from 1 to 0 over the last 300 ms. For a 4000
         * ms toast, alpha is 0.5 at 100 ms and again at 3850 ms. Past the duration the value goes
         * negative.
         */
        float getAlpha() {
            long elapsed = System.currentTimeMillis() - createdAt;
            if (elapsed < 200) {
                return elapsed / 200.0f; // Fade in
            } else if (elapsed > duration - 300) {
                return (duration - elapsed) / 300.0f; // Fade out
            }
            return 1.0f;
        }
    }

    /**
     * Static, so every editor shares one queue; index 0 is the oldest toast.
     */
    private static final List<Toast> toasts = new ArrayList<>();
    private static final int TOAST_WIDTH = 400;
    private static final int TOAST_HEIGHT = 32;
    private static final int PADDING = 8;
    private static final int DEFAULT_DURATION = 4000; // 4 seconds

    /**
     * Show a success notification
     */
    public static void success(String message) {
        show(message, Type.SUCCESS, DEFAULT_DURATION);
    }

    /**
     * Show an error notification
     */
    public static void error(String message) {
        // Errors stay 6000 ms instead of the 4000 ms default.
        show(message, Type.ERROR, 6000); // Longer for errors
    }

    /**
     * Show a warning notification
     */
    public static void warning(String message) {
        show(message, Type.WARNING, DEFAULT_DURATION);
    }

    /**
     * Show an info notification
     */
    public static void info(String message) {
        show(message, Type.INFO, DEFAULT_DURATION);
    }

    /**
     * Show a custom notification with specified type and duration
     */
    public static void show(String message, Type type, int durationMs) {
        // Remove duplicate messages
        toasts.removeIf(t -> t.message.equals(message) && t.type == type);

        // Limit to 3 toasts max
        while (toasts.size() >= 3) {
            // Showing the same message and type again drops the old toast and appends a fresh one
            // with a restarted timer. Evicting from the front down to 2 entries leaves at most 3
            // after the add.
            toasts.remove(0);
        }

        toasts.add(new Toast(message, type, durationMs));
    }

    /**
     * Render all active notifications
     */
    public static void render(GuiGraphics graphics, int screenWidth, int screenHeight) {
        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;

        // Clean up expired toasts
        toasts.removeIf(Toast::isExpired);

        // Returning here, before the pose push, keeps the push and pop paired.
        if (toasts.isEmpty()) return;

        // Translating by z 1000 lifts the toasts above other layers; the m_85849_ call at the end
        // undoes it.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0.0F, 0.0F, 1000.0F); // Ensure on top

        int yOffset = PADDING;

        for (Toast toast : toasts) {
            // Animate slide-in
            if (toast.slideIn < 1.0f) {
                toast.slideIn = Math.min(1.0f, toast.slideIn + 0.1f);
            }

            float alpha = toast.getAlpha();
            // A skipped toast does not advance yOffset, so the next one takes its slot.
            if (alpha <= 0) continue;

            // For example, an alpha of 0.5 gives 127, which is shifted into the top byte of each
            // ARGB colour.
            int alphaInt = (int)(alpha * 255);

            // Center horizontally
            int x = (screenWidth - TOAST_WIDTH) / 2;
            // The toast is lifted by up to 32 pixels while sliding in; at slideIn 0.3 it is drawn
            // (0.7 * 32) = 22 pixels higher.
            int y = yOffset;

            // Slide-in animation (slide down from top)
            y -= (int)((1.0f - toast.slideIn) * TOAST_HEIGHT);

            // Shadow
            graphics.m_280509_(x + 2, y + 2, x + TOAST_WIDTH + 2, y + TOAST_HEIGHT + 2,
                (alphaInt / 2) << 24); // Semi-transparent black

            // Background
            int bgColor = (alphaInt << 24) | toast.type.bgColor;
            int borderColor = (alphaInt << 24) | toast.type.textColor;
            // The border rectangle is one pixel larger on every side, and the background drawn
            // over it leaves a 1-pixel frame.
            graphics.m_280509_(x - 1, y - 1, x + TOAST_WIDTH + 1, y + TOAST_HEIGHT + 1, borderColor);
            graphics.m_280509_(x, y, x + TOAST_WIDTH, y + TOAST_HEIGHT, bgColor);

            // Icon
            int iconX = x + PADDING;
            int iconY = y + (TOAST_HEIGHT - font.f_92710_) / 2;
            int textColor = (alphaInt << 24) | toast.type.textColor;
            graphics.m_280056_(font, toast.type.icon, iconX, iconY, textColor, false);

            // Message
            int textX = iconX + font.m_92895_(toast.type.icon) + 6;
            // The text width is whatever the 400-pixel toast has left after the left padding,
            // icon, 6-pixel gap and right padding.
            int maxTextWidth = TOAST_WIDTH - (textX - x) - PADDING;

            // Truncate if too long
            Component formattedMessage = TextFormatter.parseToComponent(toast.message);
            String plainText = formattedMessage.getString();
            // Truncation works on the plain string, so a message that is too long loses any
            // formatting TextFormatter produced.
            if (font.m_92895_(plainText) > maxTextWidth) {
                plainText = font.m_92837_(plainText, maxTextWidth - 10, false) + "...";
                formattedMessage = Component.m_237113_(plainText);
            }

            int textY = y + (TOAST_HEIGHT - font.f_92710_) / 2;
            graphics.m_280614_(font, formattedMessage, textX, textY, (alphaInt << 24) | 0xFFFFFF, true);

            // Rows are 36 pixels apart: the first toast is at y 8, the second at 44, the third at
            // 80.
            yOffset += TOAST_HEIGHT + 4;
        }

        graphics.m_280168_().m_85849_();
    }

    /**
     * Clear all notifications
     */
    public static void clear() {
        toasts.clear();
    }

}
