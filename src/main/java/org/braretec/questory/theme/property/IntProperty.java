/*
 * Turns theme file text into whole numbers for flags and counts, and returns them unboxed as int
 * through ThemeProperty's value lookup.
 */
package org.braretec.questory.theme.property;

import org.braretec.questory.quest.Quest;

/** Whole numbers and flags (1 = on). Accepts true/false and the "#0000000N" form the theme editor writes for ints. */
public class IntProperty extends ThemeProperty<Integer> {

    public IntProperty(String name, int defaultValue) {
        super(name, defaultValue);
    }

    public int get() { return getValue(); }

    public int get(Quest quest) { return getValue(quest); }

    @Override
    public Integer parse(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        if (s.equalsIgnoreCase("true")) return 1;
        if (s.equalsIgnoreCase("false")) return 0;
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            // Reached only when Integer.parseInt rejects the text, so values starting with "#",
            // "0x" or "0X" are handed to ColorProperty.parseColor.
            if (s.startsWith("#") || s.startsWith("0x") || s.startsWith("0X")) return ColorProperty.parseColor(s);
            try {
                double d = Double.parseDouble(s);
                // Decimals are truncated toward zero, so "2.9" gives 2 and "-2.9" gives -2, while
                // NaN and infinities give null, the invalid marker.
                return Double.isFinite(d) ? (int) d : null;
            } catch (NumberFormatException e2) {
                return null;
            }
        }
    }
}
