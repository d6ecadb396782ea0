/*
 * Draws themed icons into a GUI rectangle, either from an IconProperty or from raw IconData whose
 * path and string modifiers are parsed here. Both entry points inset the area by padding, then do
 * one of three things: fill it with a tint colour; tile or stretch a texture under a shader colour
 * that is reset to white afterwards; or, for a property whose path is "builtin", paint one of a
 * few hand-built shapes from filled rectangles. parseResource turns a path string into a texture
 * location and parseColor turns a colour string into a packed ARGB int. Both return null instead
 * of throwing, which callers treat as no texture or no tint. Nothing is kept between calls; the
 * only shared state touched is the global shader colour.
 */
package org.braretec.questory.client.rendering;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

import org.braretec.questory.theme.property.IconProperty;
import org.braretec.questory.theme.property.ThemeProperties;

public class ThemeIconRenderer {

    /**
     * Draws an IconProperty using GuiGraphics.
     *
     * @param g                    - GuiGraphics for rendering
     * @param iconProperty - The icon to draw
     * @param x, y, w, h           - Coordinates and size
     */
    public static void draw(GuiGraphics g, IconProperty iconProperty, int x, int y, int w, int h) {
        // A null property draws nothing.
        if (iconProperty == null) return;

        String path = iconProperty.getTexturePath();
        // The path "builtin" means the icon is a drawn shape, chosen in drawBuiltin by which
        // ThemeProperties constant this property is, not a texture.
        if ("builtin".equals(path)) {
            drawBuiltin(g, iconProperty, x, y, w, h);
            return;
        }

        ResourceLocation loc = iconProperty.getResourceLocation();
        if (loc == null) {
            // fallback: draw solid color if specified
            Integer tint = iconProperty.getColorModifier();
            if (tint != null) {
                int pad = iconProperty.getPadding() != null ? iconProperty.getPadding() : 0;
                // Padding insets every edge here, giving the same box as drawX..drawX+drawW in the
                // texture branch below.
                g.m_280509_(x + pad, y + pad, x + w - pad, y + h - pad, tint);
            }
            return;
        }

        // apply padding (inset drawing area)
        int pad = iconProperty.getPadding() != null ? iconProperty.getPadding() : 0;
        int drawX = x + pad;
        int drawY = y + pad;
        // Width and height shrink by padding on both sides and are clamped at zero; e.g. w=16,
        // pad=2 gives drawX=x+2 and drawW=12, while pad=10 gives drawW=0 so nothing is tiled.
        int drawW = Math.max(0, w - 2 * pad);
        int drawH = Math.max(0, h - 2 * pad);

        // tile size handling
        Integer tile = iconProperty.getTileSize();
        Integer tint = iconProperty.getColorModifier();

        // A null, zero or negative tile size falls through to stretching; requiring a positive
        // size also keeps the loop step below from being zero.
        if (tile != null && tile > 0) {
            // set shader color if tint present
            if (tint != null) {
                // The tint is packed ARGB with alpha in the top byte; e.g. 0x80FF0000 gives
                // a≈0.502, r=1, g=0, b=0.
                float a = ((tint >> 24) & 0xFF) / 255.0f;
                float r = ((tint >> 16) & 0xFF) / 255.0f;
                float gcol = ((tint >> 8) & 0xFF) / 255.0f;
                float b = (tint & 0xFF) / 255.0f;
                // The shader colour is global render state, so it is put back to opaque white
                // after drawing; without that every later draw would stay tinted.
                RenderSystem.setShaderColor(r, gcol, b, a);
            }

            // tile the texture
            for (int yy = 0; yy < drawH; yy += tile) {
                int th = Math.min(tile, drawH - yy);
                for (int xx = 0; xx < drawW; xx += tile) {
                    int tw = Math.min(tile, drawW - xx);
                    g.m_280163_(loc, drawX + xx, drawY + yy, 0, 0, tw, th, tile, tile);
                }
            }

            // reset shader color
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        } else {
            // no tiling: stretch single texture to fit
            if (tint != null) {
                float a = ((tint >> 24) & 0xFF) / 255.0f;
                float r = ((tint >> 16) & 0xFF) / 255.0f;
                float gcol = ((tint >> 8) & 0xFF) / 255.0f;
                float b = (tint & 0xFF) / 255.0f;
                RenderSystem.setShaderColor(r, gcol, b, a);
                // Passing drawW and drawH as both the drawn size and the texture size maps the
                // whole texture onto the padded box.
                g.m_280163_(loc, drawX, drawY, 0, 0, drawW, drawH, drawW, drawH);
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            } else {
                g.m_280163_(loc, drawX, drawY, 0, 0, drawW, drawH, drawW, drawH);
            }
        }
    }

    /**
     * Overload that accepts the nested IconData (path + modifiers).
     */
    public static void draw(GuiGraphics g, IconProperty.IconData data, int x, int y, int w, int h) {
        if (data == null) return;

        // A null path counts as empty, and a missing or unparseable "color" modifier gives a null
        // tint.
        String path = data.path == null ? "" : data.path;
        String colorStr = data.modifiers != null ? data.modifiers.get("color") : null;
        Integer tint = parseColor(colorStr);

        int pad = 0;
        // A missing or non-numeric "padding" leaves pad at 0; a negative value is not rejected and
        // grows the box outward.
        try {
            if (data.modifiers != null && data.modifiers.get("padding") != null)
                pad = Integer.parseInt(data.modifiers.get("padding"));
        } catch (Exception ignored) {}

        int drawX = x + pad;
        int drawY = y + pad;
        int drawW = Math.max(0, w - 2 * pad);
        int drawH = Math.max(0, h - 2 * pad);

        // In this overload "builtin" does not reach drawBuiltin, since there is no IconProperty to
        // compare; it fills the padded box with the tint, or opaque grey 0xFF808080 when there is
        // none.
        if (path.equals("builtin")) {
            // simple fallback: draw colored rect
            int c = tint != null ? tint : 0xFF808080;
            g.m_280509_(drawX, drawY, drawX + drawW, drawY + drawH, c);
            return;
        }

        if (path.isEmpty()) {
            if (tint != null) g.m_280509_(drawX, drawY, drawX + drawW, drawY + drawH, tint);
            return;
        }

        // Item, tag and shape strings, and anything that fails to form a location, come back null
        // and fall to the tint fill.
        ResourceLocation loc = parseResource(path);
        if (loc == null) {
            // fallback color or nothing
            if (tint != null) g.m_280509_(drawX, drawY, drawX + drawW, drawY + drawH, tint);
            return;
        }

        Integer tile = null;
        // A missing or non-numeric "tile_size" leaves tile null, so the icon is stretched instead
        // of tiled.
        try {
            if (data.modifiers != null && data.modifiers.get("tile_size") != null)
                tile = Integer.parseInt(data.modifiers.get("tile_size"));
        } catch (Exception ignored) {}

        if (tile != null && tile > 0) {
            if (tint != null) {
                float a = ((tint >> 24) & 0xFF) / 255.0f;
                float r = ((tint >> 16) & 0xFF) / 255.0f;
                float gcol = ((tint >> 8) & 0xFF) / 255.0f;
                float b = (tint & 0xFF) / 255.0f;
                RenderSystem.setShaderColor(r, gcol, b, a);
            }
            for (int yy = 0; yy < drawH; yy += tile) {
                int th = Math.min(tile, drawH - yy);
                for (int xx = 0; xx < drawW; xx += tile) {
                    int tw = Math.min(tile, drawW - xx);
                    g.m_280163_(loc, drawX + xx, drawY + yy, 0, 0, tw, th, tile, tile);
                }
            }
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        } else {
            if (tint != null) {
                float a = ((tint >> 24) & 0xFF) / 255.0f;
                float r = ((tint >> 16) & 0xFF) / 255.0f;
                float gcol = ((tint >> 8) & 0xFF) / 255.0f;
                float b = (tint & 0xFF) / 255.0f;
                RenderSystem.setShaderColor(r, gcol, b, a);
                g.m_280163_(loc, drawX, drawY, 0, 0, drawW, drawH, drawW, drawH);
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            } else {
                g.m_280163_(loc, drawX, drawY, 0, 0, drawW, drawH, drawW, drawH);
            }
        }
    }

    /**
     * Turns a theme path into a texture location, returning null rather than throwing for inputs
     * that are not textures.
     */
    private static ResourceLocation parseResource(String value) {
        try {
            if (value == null || value.isEmpty()) return null;

            // Item or tag entries - not resource locations
            if (value.startsWith("item:") || value.startsWith("tag:")) return null;

            // Handle shape prefixes - not actual resources
            String lowerValue = value.toLowerCase();
            // Shape names are matched case-insensitively by prefix, so "Circle_small" is also
            // rejected.
            if (lowerValue.startsWith("hollow_rectangle") ||
                lowerValue.startsWith("rectangle") ||
                lowerValue.startsWith("square") ||
                lowerValue.startsWith("filled_rectangle") ||
                lowerValue.startsWith("circle") ||
                lowerValue.startsWith("filled_circle")) {
                return null;
            }

            String namespace = "minecraft";
            String path = value;
            if (value.contains(":")) {
                // The limit of 2 keeps later colons in the path: "mod:a:b" gives namespace "mod"
                // and path "a:b".
                String[] parts = value.split(":", 2);
                namespace = parts[0];
                path = parts[1];
            } else {
                namespace = "ftbquests";
            }

            // ensure the path sits under "textures/" and ends in ".png"
            if (!path.startsWith("textures/")) {
                // E.g. "mod:gui/star" becomes namespace "mod" with path "textures/gui/star.png"; a
                // value already starting with "textures/" and ending in ".png" is kept as is.
                path = "textures/" + path;
            }
            if (!path.endsWith(".png")) {
                path += ".png";
            }

            // Any exception, including one from the constructor rejecting characters in the
            // namespace or path, is caught below and yields null.
            return new ResourceLocation(namespace, path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Accepts only "#RRGGBB", "#AARRGGBB" and "0x" hex; anything else, including plain decimal or
     * bad hex digits, returns null.
     */
    private static Integer parseColor(String s) {
        if (s == null || s.isEmpty()) return null;
        try {
            s = s.trim();
            if (s.startsWith("#")) {
                String hex = s.substring(1);
                if (hex.length() == 6) {
                    // Six digits get alpha forced to opaque: "#FF8800" gives 0xFFFF8800.
                    int rgb = (int) Long.parseLong(hex, 16) & 0xFFFFFF;
                    return 0xFF000000 | rgb;
                } else if (hex.length() == 8) {
                    // Parsing as a long lets eight-digit values above 7FFFFFFF through; the cast
                    // keeps the low 32 bits, so "#80FF8800" gives 0x80FF8800 as a negative int.
                    return (int) Long.parseLong(hex, 16);
                } else return null;
            }
            // The 0x form adds no alpha, so "0xFF8800" yields a top (alpha) byte of 0.
            if (s.startsWith("0x") || s.startsWith("0X"))
                return (int) Long.parseLong(s.substring(2), 16);
        } catch (Exception ignored) {}
        return null;
    }

    private static void drawBuiltin(GuiGraphics g, IconProperty prop, int x, int y, int w, int h) {
        // Both colours are read on each call; out draws strokes and outlines, in draws inner
        // fills.
        int out = ThemeProperties.SYMBOL_OUT.get();
        int in = ThemeProperties.SYMBOL_IN.get();

        // Checkmark (checkboxes and general check)
        if (prop == ThemeProperties.CHECK_ICON) {
            // At 16x16, thick is max(2, 2)=2, so each stroke is two offset rectangles with a
            // single inner row.
            int thick = Math.max(2, Math.min(w, h) / 8);
            // outer check (darker)
            for (int i = 0; i < thick; i++) {
                g.m_280168_().m_85836_();
                g.m_280509_(x + w / 8, y + h / 2 + i, x + w / 2, y + h - h / 8 + i, out); // left part
                g.m_280168_().m_85849_();
            }
            for (int i = 0; i < Math.max(1, thick - 1); i++) {
                g.m_280509_(x + w / 8, y + h / 2 + i, x + w / 2 - thick / 2, y + h - h / 8 + i, in);
            }
            // right stroke
            for (int i = 0; i < thick; i++) {
                g.m_280509_(x + w / 2 - i, y + h - h / 8 - i, x + w - w / 8, y + h / 4 - i, out);
            }
            for (int i = 0; i < Math.max(1, thick - 1); i++) {
                g.m_280509_(x + w / 2, y + h - h / 8 - i, x + w - w / 8 - thick / 2, y + h / 4 - i, in);
            }
            return;
        }

        // Checkmark task active (emphasized tick)
        if (prop == ThemeProperties.CHECKMARK_TASK_ACTIVE) {
            // At 16x16, thick=2 with lx=x+2, ly=y+8, mx=x+8, my=y+14, rx=x+14, ry=y+4; each stroke
            // is an out rectangle with an in rectangle inset by thick on top.
            int thick = Math.max(1, Math.min(w, h) / 7);
            int lx = x + w / 8, ly = y + h / 2;
            int mx = x + w / 2, my = y + h - h / 6;
            int rx = x + w - w / 8, ry = y + h / 4;
            // draw thick stroke
            g.m_280509_(lx, ly, mx, my, out);
            g.m_280509_(lx + thick, ly + thick, mx, my, in);
            g.m_280509_(mx - thick, my - thick, rx, ry, out);
            g.m_280509_(mx, my - thick / 2, rx - thick, ry + thick / 2, in);
            return;
        }

        // Inactive checkbox outline
        if (prop == ThemeProperties.CHECKMARK_TASK_INACTIVE) {
            int thick = Math.max(1, Math.min(w, h) / 10);
            int cx = x + w / 2, cy = y + h / 2;
            // The half-side r has a floor of 3, so the square is at least 6 pixels wide; at 16x16,
            // r=5 and thick=1 give a 10-pixel outline centred in the box.
            int r = Math.max(3, Math.min(w, h) / 3);
            // square outline
            g.m_280509_(cx - r, cy - r, cx + r, cy - r + thick, out);
            g.m_280509_(cx - r, cy + r - thick, cx + r, cy + r, out);
            g.m_280509_(cx - r, cy - r, cx - r + thick, cy + r, out);
            g.m_280509_(cx + r - thick, cy - r, cx + r, cy + r, out);
            return;
        }

        // Lock icon (simple)
        if (prop == ThemeProperties.LOCK_ICON) {
            int thick = Math.max(2, Math.min(w, h) / 10);
            // body
            int bodyH = (int) (h * 0.55);
            int shackleH = h - bodyH;
            g.m_280509_(x + thick, y + shackleH, x + w - thick, y + h - thick, out);
            g.m_280509_(x + thick * 2, y + shackleH + thick, x + w - thick * 2, y + h - thick * 2, in);
            // shackle arc approximated with lines
            int sx = x + w / 4, ex = x + w - w / 4;
            int sy = y + thick, ey = y + shackleH;
            g.m_280509_(sx, sy, sx + thick, ey, out);
            g.m_280509_(ex - thick, sy, ex, ey, out);
            g.m_280509_(sx + thick, sy, ex - thick, sy + thick, out);
            return;
        }

        // Hidden / Eye icon
        if (prop == ThemeProperties.HIDDEN_ICON) {
            int cx = x + w / 2, cy = y + h / 2;
            // The radii have floors of 4 and 3; at 16x16, rx=5 and ry=5, so the outer band is 10
            // wide and spans cy-2 to cy+2, with the inner band inset 2 pixels horizontally.
            int rx = Math.max(4, w / 3), ry = Math.max(3, h / 3);
            // eye shape: two rects with pupil
            g.m_280509_(cx - rx, cy - ry / 2, cx + rx, cy + ry / 2, out);
            g.m_280509_(cx - rx + 2, cy - ry / 3, cx + rx - 2, cy + ry / 3, in);
            // pupil
            int pr = Math.max(2, Math.min(w, h) / 8);
            g.m_280509_(cx - pr, cy - pr, cx + pr, cy + pr, out);
            // stepped diagonal in the bottom-left corner
            int thick = Math.max(2, Math.min(w, h) / 10);
            g.m_280509_(x, y + h - thick, x + thick, y + h, out);
            g.m_280509_(x + thick, y + h - 2 * thick, x + 2 * thick, y + h - thick, out);
            g.m_280509_(x + 2 * thick, y + h - 3 * thick, x + 3 * thick, y + h - 2 * thick, out);
            return;
        }

        // generic square outline fallback
        int thick = Math.max(1, Math.min(w, h) / 12);
        int c = out;
        g.m_280509_(x, y, x + w, y + thick, c);
        g.m_280509_(x, y + h - thick, x + w, y + h, c);
        g.m_280509_(x, y, x + thick, y + h, c);
        g.m_280509_(x + w - thick, y, x + w, y + h, c);
    }
}
