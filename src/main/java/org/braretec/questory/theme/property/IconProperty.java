/*
 * Theme property holding an IconData, parsed once from the default text and anew from each
 * override text by parse. The no-argument accessors read get() without a quest and pick out the
 * path, the ResourceLocation, the colour, tile_size or padding, giving null when the value or the
 * modifier is missing or unreadable. IconData caches its resolved location, and toString writes
 * the text form that parse reads.
 */
package org.braretec.questory.theme.property;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.braretec.questory.quest.Quest;

/**
 * A texture or flat colour: "path; key=value; ...". The path is a texture ("ns:gui/x" gives
 * ns:textures/gui/x.png, no namespace means ftbquests, as in ThemeIconRenderer), "builtin", or
 * empty. Modifiers: color (tint or fill), tile_size, padding. A lone colour such as "#80000000" is
 * read as an empty path with that colour.
 */
public class IconProperty extends ThemeProperty<IconProperty.IconData> {

    public IconProperty(String name, String defaultValue) {
        super(name, IconData.parse(defaultValue));
    }

    public IconData get() { return getValue(); }

    public IconData get(Quest quest) { return getValue(quest); }

    @Override
    public IconData parse(String raw) { return raw == null ? null : IconData.parse(raw); }

    public String getTexturePath() {
        IconData d = get();
        return d == null ? null : d.path;
    }

    public ResourceLocation getResourceLocation() {
        IconData d = get();
        return d == null ? null : d.getResourceLocation();
    }

    public Integer getColorModifier() {
        IconData d = get();
        return d == null ? null : ColorProperty.parseColor(d.modifiers.get("color"));
    }

    /**
     * intModifier gives null for a missing or non-integer value, so "tile_size=16px" yields null.
     */
    public Integer getTileSize() {
        IconData d = get();
        return d == null ? null : d.intModifier("tile_size");
    }

    public Integer getPadding() {
        IconData d = get();
        return d == null ? null : d.intModifier("padding");
    }

    public static class IconData {
        public String path = "";
        public Map<String, String> modifiers = new LinkedHashMap<>();
        private transient ResourceLocation location;
        /**
         * Kept apart from location because null is also a valid resolved result; without this flag
         * a path that names no texture would be resolved again on every call.
         */
        private transient boolean locationResolved;

        protected IconData() { }

        public IconData(String path, Map<String, String> modifiers) {
            this.path = path == null ? "" : path;
            if (modifiers != null) this.modifiers.putAll(modifiers);
        }

        /** Never null; a blank text gives an empty icon. */
        public static IconData parse(String raw) {
            IconData d = new IconData();
            if (raw == null) return d;
            String[] parts = raw.split(";");
            for (int i = 0; i < parts.length; i++) {
                String p = parts[i].trim();
                if (p.isEmpty()) continue;
                int eq = p.indexOf('=');
                // Only the first part can be the path or a lone colour; a first part holding '='
                // becomes a modifier instead, so "color=#FFFFFFFF" leaves the path empty.
                if (i == 0 && eq < 0) {
                    // Only texts starting with "#", "0x" or "rgb" (in any case) are tried as
                    // colours; if parseColor gives null, the text becomes the path.
                    Integer c = p.startsWith("#") || p.startsWith("0x") || p.toLowerCase(Locale.ROOT).startsWith("rgb")
                            ? ColorProperty.parseColor(p) : null;
                    if (c != null) d.modifiers.put("color", String.format("#%08X", c));
                    else d.path = p;
                } else if (eq > 0) {
                    d.modifiers.put(p.substring(0, eq).trim().toLowerCase(Locale.ROOT), p.substring(eq + 1).trim());
                }
            }
            return d;
        }

        Integer intModifier(String key) {
            String v = modifiers.get(key);
            if (v == null) return null;
            try {
                return Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }

        /**
         * Resolved on the first call only; a later change to the public path field is not seen
         * here.
         */
        public ResourceLocation getResourceLocation() {
            if (!locationResolved) {
                location = toLocation(path);
                locationResolved = true;
            }
            return location;
        }

        private static ResourceLocation toLocation(String value) {
            if (value == null || value.isEmpty() || value.equals("builtin")) return null;
            if (value.startsWith("item:") || value.startsWith("tag:")) return null;
            String low = value.toLowerCase(Locale.ROOT);
            // Shapes match by case-insensitive prefix, so "Circle_small" and even "squares:gui/x"
            // give null.
            for (String shape : new String[]{"hollow_rectangle", "rectangle", "square", "filled_rectangle", "circle", "filled_circle"}) {
                if (low.startsWith(shape)) return null;
            }
            String namespace = "ftbquests";
            String p = value;
            // Split at the first colon: "ns:gui/x" gives ns:textures/gui/x.png, and "gui/x" gives
            // ftbquests:textures/gui/x.png.
            int colon = value.indexOf(':');
            if (colon >= 0) {
                namespace = value.substring(0, colon);
                p = value.substring(colon + 1);
            }
            if (!p.startsWith("textures/")) p = "textures/" + p;
            if (!p.endsWith(".png")) p += ".png";
            // ResourceLocation throws on characters it does not allow, such as the upper-case
            // namespace in "NS:gui/x"; that case gives null instead of an error.
            try {
                return new ResourceLocation(namespace, p);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public String toString() {
            if (path.isEmpty() && modifiers.size() == 1 && modifiers.containsKey("color")) return modifiers.get("color");
            StringBuilder sb = new StringBuilder(path);
            for (Map.Entry<String, String> e : modifiers.entrySet()) {
                // The separator follows only text already written, so an empty path with padding=2
                // gives "padding=2", which parse reads back as a modifier.
                if (sb.length() > 0) sb.append("; ");
                sb.append(e.getKey()).append('=').append(e.getValue());
            }
            return sb.toString();
        }
    }
}
