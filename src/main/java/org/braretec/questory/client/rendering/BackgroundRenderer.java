/*
 * Fills a rectangle with a configurable background: a solid color, a vertical gradient, a
 * stretched texture, a tiled texture or a scrolling texture. Each with* method switches the mode,
 * stores that mode's inputs and returns this so calls can be chained, and render dispatches on the
 * mode last set. The three texture modes fall back to the solid fill when no texture is set or
 * when drawing throws. tick advances the clock that only the scrolling mode reads, so it must be
 * called repeatedly for the texture to move. fromTheme builds a renderer from a colon-separated
 * string and returns the dark gradient for anything it cannot parse.
 */
package org.braretec.questory.client.rendering;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public class BackgroundRenderer {
    
    /**
     * Selects which private render method render calls; the enum does not hold any settings
     * itself.
     */
    public enum BackgroundType {
        SOLID,
        GRADIENT,
        TEXTURE,
        TILED,
        ANIMATED
    }
    
    /**
     * Each with* call overwrites the mode, so with chained calls only the last mode-setting call
     * is used.
     */
    private BackgroundType type;
    
    /**
     * color1 is the solid color and the gradient's top color; color2 is read only by the gradient,
     * and withSolidColor leaves it unchanged.
     */
    private int color1;
    private int color2;

    /**
     * Read only by the three texture modes; when it is null they draw the solid fill instead.
     */
    private ResourceLocation texture;

    private float scrollSpeedX = 0;
    private float scrollSpeedY = 0;
    /**
     * Advanced by tick only while the mode is ANIMATED, and multiplied by the scroll speeds in
     * renderAnimated.
     */
    private float animationTime = 0;

    /**
     * Shared by TILED and ANIMATED; withScrolling does not set it, so scrolling uses 16 or
     * whatever withTiledTexture stored earlier.
     */
    private int tileSize = 16;

    /**
     * Null means no tint; when set, it is an ARGB value applied as the shader color in the texture
     * modes only.
     */
    private Integer tintColor = null;
    
    /**
     * Starts as a solid black fill at alpha 0x80, which is roughly half opacity.
     */
    public BackgroundRenderer() {
        this.type = BackgroundType.SOLID;
        this.color1 = 0x80000000;
        this.color2 = 0x80000000;
    }

    public BackgroundRenderer withSolidColor(int color) {
        this.type = BackgroundType.SOLID;
        this.color1 = color;
        return this;
    }

    public BackgroundRenderer withGradient(int topColor, int bottomColor) {
        this.type = BackgroundType.GRADIENT;
        this.color1 = topColor;
        this.color2 = bottomColor;
        return this;
    }

    public BackgroundRenderer withTexture(ResourceLocation texture) {
        this.type = BackgroundType.TEXTURE;
        this.texture = texture;
        return this;
    }

    public BackgroundRenderer withTiledTexture(ResourceLocation texture, int tileSize) {
        this.type = BackgroundType.TILED;
        this.texture = texture;
        this.tileSize = tileSize;
        return this;
    }

    public BackgroundRenderer withScrolling(ResourceLocation texture, float speedX, float speedY) {
        this.type = BackgroundType.ANIMATED;
        this.texture = texture;
        this.scrollSpeedX = speedX;
        this.scrollSpeedY = speedY;
        return this;
    }

    /**
     * Unlike the with* methods for modes, this keeps the current mode, so it can be called before
     * or after them.
     */
    public BackgroundRenderer withTint(Integer argb) {
        this.tintColor = argb;
        return this;
    }

    /**
     * At 0.05 per call, the clock passes 1000 after roughly 20,000 calls and is then reset to 0.
     */
    public void tick() {
        if (type == BackgroundType.ANIMATED) {
            animationTime += 0.05f;
            if (animationTime > 1000) {
                animationTime = 0;
            }
        }
    }

    public void render(GuiGraphics graphics, int x, int y, int width, int height) {
        switch (type) {
            case SOLID -> renderSolid(graphics, x, y, width, height);
            case GRADIENT -> renderGradient(graphics, x, y, width, height);
            case TEXTURE -> renderTexture(graphics, x, y, width, height);
            case TILED -> renderTiled(graphics, x, y, width, height);
            case ANIMATED -> renderAnimated(graphics, x, y, width, height);
        }
    }

    private void renderSolid(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.m_280509_(x, y, x + width, y + height, color1);
    }

    private void renderGradient(GuiGraphics graphics, int x, int y, int width, int height) {
        // Draws one band per 4 rows, with a minimum of 2 bands; for example, height 40 gives 10
        // bands.
        int steps = Math.max(2, height / 4);

        for (int i = 0; i < steps; i++) {
            // Integer division makes each band's y2 equal the next band's y1, and the last band
            // end exactly at y+height, so the bands leave no gaps and do not overlap.
            int y1 = y + (i * height) / steps;
            int y2 = y + ((i + 1) * height) / steps;
            // t runs from 0 on the first band to 1 on the last, so those bands are exactly color1
            // and color2; with 10 bands, band 3 has t = 3/9 ≈ 0.333.
            float t = (float)i / (steps - 1);

            // Each channel, including alpha, is interpolated on its own. Going from 0xC0000000 to
            // 0xE0000000 at t ≈ 0.333, alpha is 192·0.667 + 224·0.333 ≈ 202.67, which truncates to
            // 202.
            int r = (int)((((color1 >> 16) & 0xFF) * (1 - t)) + (((color2 >> 16) & 0xFF) * t));
            int g = (int)((((color1 >> 8) & 0xFF) * (1 - t)) + (((color2 >> 8) & 0xFF) * t));
            int b = (int)(((color1 & 0xFF) * (1 - t)) + ((color2 & 0xFF) * t));
            int a = (int)((((color1 >> 24) & 0xFF) * (1 - t)) + (((color2 >> 24) & 0xFF) * t));

            // Masking each channel with 0xFF above keeps the sign bit of a high alpha out of the
            // other channels before they are packed back together.
            int color = (a << 24) | (r << 16) | (g << 8) | b;
            graphics.m_280509_(x, y1, x + width, y2, color);
        }
    }

    /**
     * Blending is enabled so that a texture with transparency, or a tint with alpha below 255,
     * shows the content underneath.
     */
    private void renderTexture(GuiGraphics graphics, int x, int y, int width, int height) {
        if (texture == null) {
            renderSolid(graphics, x, y, width, height);
            return;
        }

        try {
            RenderSystem.enableBlend();
            RenderSystem.setShaderTexture(0, texture);

            if (tintColor != null) {
                // The unsigned shift brings the alpha byte out as 0..255 even when the packed
                // value is negative; each channel is then scaled to 0..1 for the shader color.
                float a = ((tintColor >>> 24) & 0xFF) / 255.0f;
                float r = ((tintColor >>> 16) & 0xFF) / 255.0f;
                float g = ((tintColor >>> 8) & 0xFF) / 255.0f;
                float b = (tintColor & 0xFF) / 255.0f;
                RenderSystem.setShaderColor(r, g, b, a);
            }

            // The target width and height are passed both as the drawn size and as the texture
            // size.
            graphics.m_280163_(texture, x, y, 0, 0, width, height, width, height);

            if (tintColor != null) {
                // The shader color is render state shared with later drawing, so it is reset to
                // white after the draw.
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            }
            RenderSystem.disableBlend();
        } catch (Exception e) {
            renderSolid(graphics, x, y, width, height);
        }
    }

    private void renderTiled(GuiGraphics graphics, int x, int y, int width, int height) {
        if (texture == null) {
            renderSolid(graphics, x, y, width, height);
            return;
        }

        try {
            RenderSystem.enableBlend();
            RenderSystem.setShaderTexture(0, texture);

            if (tintColor != null) {
                float a = ((tintColor >>> 24) & 0xFF) / 255.0f;
                float r = ((tintColor >>> 16) & 0xFF) / 255.0f;
                float g = ((tintColor >>> 8) & 0xFF) / 255.0f;
                float b = (tintColor & 0xFF) / 255.0f;
                RenderSystem.setShaderColor(r, g, b, a);
            }

            // Ceiling division, so a partial tile covers the remainder. For example, width 40 with
            // tileSize 16 gives 3 columns.
            int tilesX = (width + tileSize - 1) / tileSize;
            int tilesY = (height + tileSize - 1) / tileSize;

            for (int ty = 0; ty < tilesY; ty++) {
                for (int tx = 0; tx < tilesX; tx++) {
                    int tileX = x + tx * tileSize;
                    int tileY = y + ty * tileSize;
                    // Clips the last row and column to the area; in the 40-wide example, the third
                    // column is 40 − 32 = 8 pixels wide.
                    int tileW = Math.min(tileSize, width - tx * tileSize);
                    int tileH = Math.min(tileSize, height - ty * tileSize);

                    // The texture size stays tileSize while the drawn size may be smaller, so a
                    // partial tile is drawn with a smaller width or height from texture
                    // coordinates 0,0.
                    graphics.m_280163_(texture, tileX, tileY, 0, 0, tileW, tileH, tileSize, tileSize);
                }
            }

            if (tintColor != null) {
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            }
            RenderSystem.disableBlend();
        } catch (Exception e) {
            renderSolid(graphics, x, y, width, height);
        }
    }

    private void renderAnimated(GuiGraphics graphics, int x, int y, int width, int height) {
        if (texture == null) {
            renderSolid(graphics, x, y, width, height);
            return;
        }

        try {
            RenderSystem.enableBlend();
            RenderSystem.setShaderTexture(0, texture);

            if (tintColor != null) {
                float a = ((tintColor >>> 24) & 0xFF) / 255.0f;
                float r = ((tintColor >>> 16) & 0xFF) / 255.0f;
                float g = ((tintColor >>> 8) & 0xFF) / 255.0f;
                float b = (tintColor & 0xFF) / 255.0f;
                RenderSystem.setShaderColor(r, g, b, a);
            }

            // The offset is wrapped into 0..tileSize, so a negative speed shifts tiles the other
            // way while the first tile still covers the leading edge.
            float offsetX = ((animationTime * scrollSpeedX) % tileSize + tileSize) % tileSize;
            float offsetY = ((animationTime * scrollSpeedY) % tileSize + tileSize) % tileSize;

            // Offsetting can uncover up to one tile at the right and bottom edges, so the count
            // covers the size plus one tile, plus one more; width 40 with tile 16 gives 56/16 + 1
            // = 4 columns, spanning 64 pixels. A tileSize of 0 throws ArithmeticException here,
            // and the catch then draws the solid fill.
            int tilesX = (width + tileSize) / tileSize + 1;
            int tilesY = (height + tileSize) / tileSize + 1;

            for (int ty = 0; ty < tilesY; ty++) {
                for (int tx = 0; tx < tilesX; tx++) {
                    // With animationTime 10 and speedX 3, offsetX is 30 mod 16 = 14, so the first
                    // column starts 14 pixels left of x. The int cast truncates the fraction.
                    int tileX = (int)(x + tx * tileSize - offsetX);
                    int tileY = (int)(y + ty * tileSize - offsetY);

                    // Only draw tiles that overlap the target area
                    if (tileX + tileSize >= x && tileX <= x + width &&
                        tileY + tileSize >= y && tileY <= y + height) {
                        // Tiles are drawn at full size, so they can extend past each edge of the
                        // area by up to one tile.
                        graphics.m_280163_(texture, tileX, tileY, 0, 0, tileSize, tileSize, tileSize, tileSize);
                    }
                }
            }

            if (tintColor != null) {
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            }
            RenderSystem.disableBlend();
        } catch (Exception e) {
            renderSolid(graphics, x, y, width, height);
        }
    }

    /**
     * Black from alpha 0xC0 at the top to alpha 0xE0 at the bottom; fromTheme also returns this on
     * any failure.
     */
    public static BackgroundRenderer darkGradient() {
        return new BackgroundRenderer().withGradient(0xC0000000, 0xE0000000);
    }
    
    public static BackgroundRenderer lightGradient() {
        return new BackgroundRenderer().withGradient(0x40FFFFFF, 0x60FFFFFF);
    }
    
    /**
     * A solid fill with alpha 0.
     */
    public static BackgroundRenderer transparent() {
        return new BackgroundRenderer().withSolidColor(0x00000000);
    }

    public static BackgroundRenderer solid(int color) {
        return new BackgroundRenderer().withSolidColor(color);
    }

    /**
     * Accepts "solid:C", "gradient:TOP:BOTTOM", "texture:LOC" and "tiled:LOC[:SIZE]"; the kind is
     * matched case-insensitively, and SIZE defaults to 16.
     */
    public static BackgroundRenderer fromTheme(String themeBackground) {
        if (themeBackground == null || themeBackground.isEmpty()) {
            return darkGradient();
        }

        // Splitting on every colon means only the second piece becomes the ResourceLocation. A
        // string of only colons, such as ":", splits to an empty array.
        String[] parts = themeBackground.split(":");
        if (parts.length == 0) {
            return darkGradient();
        }

        try {
            // An unknown kind, or a known kind with too few pieces, breaks out to the
            // dark-gradient return below.
            switch (parts[0].toLowerCase()) {
                case "solid":
                    if (parts.length >= 2) {
                        return solid(parseColor(parts[1]));
                    }
                    break;
                case "gradient":
                    if (parts.length >= 3) {
                        return new BackgroundRenderer().withGradient(
                            parseColor(parts[1]),
                            parseColor(parts[2])
                        );
                    }
                    break;
                case "texture":
                    if (parts.length >= 2) {
                        ResourceLocation loc = new ResourceLocation(parts[1]);
                        return new BackgroundRenderer().withTexture(loc);
                    }
                    break;
                case "tiled":
                    if (parts.length >= 2) {
                        ResourceLocation loc = new ResourceLocation(parts[1]);
                        // A non-numeric size throws NumberFormatException here, which the empty
                        // catch turns into the dark gradient.
                        int size = parts.length >= 3 ? Integer.parseInt(parts[2]) : 16;
                        BackgroundRenderer renderer = new BackgroundRenderer().withTiledTexture(loc, size);
                        return renderer;
                    }
                    break;
            }
        } catch (Exception e) {
        }

        return darkGradient();
    }

    /**
     * Takes hex with a 0x, 0X or # prefix, or with no prefix. Parsing as long lets 8-digit values
     * above Integer.MAX_VALUE, such as FF000000, parse, and the cast keeps their low 32 bits. A
     * 6-digit value such as #FF0000 gives 0x00FF0000, whose alpha byte is 0.
     */
    private static int parseColor(String colorStr) {
        if (colorStr.startsWith("0x") || colorStr.startsWith("0X")) {
            return (int) Long.parseLong(colorStr.substring(2), 16);
        }
        if (colorStr.startsWith("#")) {
            return (int) Long.parseLong(colorStr.substring(1), 16);
        }
        return (int) Long.parseLong(colorStr, 16);
    }
}
