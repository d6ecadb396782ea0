/*
 * Turns the current time into sine-based pulse factors and line offsets. The pulse scales a
 * colour's RGB channels through scale, which the quest-button outline also uses for its hover
 * boost.
 */
package org.braretec.questory.client.rendering;

import org.braretec.questory.theme.property.ThemeProperties;

/**
 * Time-based animation values for the quest map (pulsing hover/selection, moving dependency lines).
 * Everything is derived from the wall clock, so callers need no state.
 */
public class AnimationHelper {
    protected AnimationHelper() { }

    /** Alpha swinging between min and max; speed is in radians per millisecond. */
    public static int getPulsingAlpha(int min, int max, double speed) {
        // s runs over [0,1], with one full swing every 2π/speed ms. Example: min 100 and max 200
        // give 150 when the sine is zero.
        double s = (Math.sin(System.currentTimeMillis() * speed) + 1.0) / 2.0;
        return (int) Math.round(min + (max - min) * s);
    }

    /** The colour with its brightness pulsing between 60% and 100%; alpha is kept. */
    public static int getPulsingColor(int argb) {
        // At 0.005 rad/ms, one pulse lasts about 1.26 s.
        double s = (Math.sin(System.currentTimeMillis() * 0.005) + 1.0) / 2.0;
        return scale(argb, 0.6 + 0.4 * s);
    }

    static int scale(int argb, double f) {
        int a = (argb >>> 24) & 0xFF;
        // Each channel is multiplied and capped at 255, so factors above 1 saturate. Example:
        // channel 0x80 times 0.6 gives 77.
        int r = (int) Math.min(255, Math.round(((argb >> 16) & 0xFF) * f));
        int g = (int) Math.min(255, Math.round(((argb >> 8) & 0xFF) * f));
        int b = (int) Math.min(255, Math.round((argb & 0xFF) * f));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    public static class DependencyLineAnimation {
        protected DependencyLineAnimation() { }

        /**
         * Offset in [0, 1) along a line; speed is in line cycles per millisecond. Highlighted
         * (selected) lines run the other way, from the quest towards its dependencies.
         */
        public static float getLineOffset(boolean selected, double speed) {
            double t = (System.currentTimeMillis() * speed) % 1.0;
            if (selected) t = -t;
            // Normalises into [0,1). Example: t of 0.25 on a selected line gives -0.25, then 0.75.
            return (float) (((t % 1.0) + 1.0) % 1.0);
        }

        /** Completed lines keep their colour; highlighted ones pulse. */
        public static int getAnimatedLineColor(int argb, boolean completed, boolean highlighted) {
            if (completed || !highlighted) return argb;
            return getPulsingColor(argb);
        }
    }

    public static class QuestButtonAnimation {
        protected QuestButtonAnimation() { }

        /** Outline of a selected quest: the theme's selection colour, pulsing; brighter on hover. */
        public static int getOutlineColor(boolean selected, boolean hovered) {
            int base;
            try {
                base = selected ? ThemeProperties.QUEST_SELECTED_COLOR.get() : 0xFFFFFFFF;
            } catch (Throwable t) {
                base = 0xFFFFFF55;
            }
            int c = getPulsingColor(base);
            // Hover multiplies by 1.2, and channels already at 255 stay there.
            return hovered ? scale(c, 1.2) : c;
        }
    }
}
