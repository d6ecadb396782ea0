package org.braretec.questory.theme.property;

import java.util.Locale;

import org.braretec.questory.quest.Quest;

/** ARGB colour: "#RRGGBB" (opaque), "#AARRGGBB", "0xAARRGGBB", "rgb(r,g,b)", "rgba(r,g,b,a)" or a decimal int. */
public class ColorProperty extends ThemeProperty<Integer> {

    public ColorProperty(String name, int defaultValue) {
        super(name, defaultValue);
    }

    public int get() { return getValue(); }

    public int get(Quest quest) { return getValue(quest); }

    @Override
    public Integer parse(String raw) { return parseColor(raw); }

    /** Returns null for anything that is not a colour. */
    public static Integer parseColor(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        if (s.isEmpty()) return null;
        try {
            if (s.startsWith("#")) return hex(s.substring(1));
            if (s.startsWith("0x") || s.startsWith("0X")) return (int) Long.parseLong(s.substring(2), 16);
            String low = s.toLowerCase(Locale.ROOT);
            if ((low.startsWith("rgb(") || low.startsWith("rgba(")) && low.endsWith(")")) {
                String[] p = s.substring(s.indexOf('(') + 1, s.length() - 1).split(",");
                if (p.length < 3 || p.length > 4) return null;
                int r = channel(p[0]), g = channel(p[1]), b = channel(p[2]);
                int a = 255;
                if (p.length == 4) {
                    double d = Double.parseDouble(p[3].trim());
                    a = (int) Math.round(d <= 1.0 ? d * 255 : d);
                    a = Math.max(0, Math.min(255, a));
                }
                return (a << 24) | (r << 16) | (g << 8) | b;
            }
            if (s.matches("-?\\d+")) return (int) Long.parseLong(s);
        } catch (NumberFormatException ignored) {
        }
        return null;
    }

    private static Integer hex(String h) {
        if (!h.matches("[0-9a-fA-F]+")) return null;
        return switch (h.length()) {
            case 3 -> 0xFF000000 | (Integer.parseInt(h.substring(0, 1).repeat(2) + h.substring(1, 2).repeat(2) + h.substring(2).repeat(2), 16));
            case 6 -> 0xFF000000 | Integer.parseInt(h, 16);
            case 8 -> (int) Long.parseLong(h, 16);
            default -> null;
        };
    }

    private static int channel(String v) {
        return Math.max(0, Math.min(255, (int) Math.round(Double.parseDouble(v.trim()))));
    }
}
