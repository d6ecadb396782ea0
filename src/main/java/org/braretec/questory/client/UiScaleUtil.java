/*
 * Swaps the current screen for a warning popup when a screen opens under a large GUI scale,
 * handing the popup the original screen. Each context key warns at most once, because the static
 * set is only added to. Nothing happens without a player or window, or when the config suppresses
 * the warning.
 */
package org.braretec.questory.client;

import com.mojang.blaze3d.platform.Window;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.braretec.questory.client.gui.UiScalePopupScreen;

public final class UiScaleUtil {
    private static final Set<String> shownContexts = new HashSet<>();

    private UiScaleUtil() {}

    public static void warnIfEditorScaleNotOne(Screen screen, String contextKey) {
        try {
            if (screen == null) return;
            Minecraft mc = Minecraft.m_91087_();
            if (mc == null || mc.f_91074_ == null || mc.m_91268_() == null) return;
            if (org.braretec.questory.client.ClientConfig.isSuppressUiScaleEditorWarning()) return;

            // Avoid recursion if we are currently showing the popup
            if (screen.getClass().getName().endsWith("UiScalePopupScreen")) return;

            if (contextKey == null || contextKey.isEmpty()) {
                contextKey = screen.getClass().getSimpleName();
            }

            if (shownContexts.contains(contextKey)) return;

            Window window = mc.m_91268_();
            int scaledW = Math.max(1, window.m_85445_());
            int rawW = Math.max(1, window.m_85441_());
            // Ratio of rawW to scaledW, rounded: 1920 over 640 gives 3, which shows the popup,
            // while 1920 over 960 gives 2, which does not. Both widths are floored at 1 so the
            // division never hits zero.
            double scale = (double) rawW / (double) scaledW;
            int approx = (int) Math.round(scale);
            if (approx >= 3) {
                // The key is recorded before the popup opens, so this context is not warned again
                // even if opening fails.
                shownContexts.add(contextKey);
                mc.m_91152_(new UiScalePopupScreen(screen, contextKey));
            }
        } catch (Throwable ignored) {}
    }
}
