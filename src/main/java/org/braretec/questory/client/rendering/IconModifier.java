package org.braretec.questory.client.rendering;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Utility for applying visual modifications to icon rendering.
 * Supports color tinting, alpha blending, scaling, and texture tiling.
 */
public class IconModifier {

    private int colorTint = 0xFFFFFFFF;  // Default: no tint (white, full alpha)
    private float alpha = 1.0f;           // Default: fully opaque
    private float scaleX = 1.0f;          // Horizontal scale
    private float scaleY = 1.0f;          // Vertical scale
    private boolean tiled = false;        // Whether to tile the texture
    private int tileWidth = 16;           // Tile size for repeating
    private int tileHeight = 16;

    // --- Configuration Methods ---

    /**
     * Set the color tint (ARGB).
     *
     * @param color Color in ARGB format
     * @return this
     */
    public IconModifier withColor(int color) {
        this.colorTint = color;
        return this;
    }

    /**
     * Set the alpha (transparency).
     *
     * @param alpha Alpha from 0.0 (invisible) to 1.0 (opaque)
     * @return this
     */
    public IconModifier withAlpha(float alpha) {
        this.alpha = Math.max(0, Math.min(1, alpha));
        int alphaInt = (int) (this.alpha * 255);
        // Only the alpha byte of the tint is replaced. For example, 0.5 gives (int) 127.5 = 127,
        // which is 0x7F. A later withColor overwrites this byte again, while the alpha field keeps
        // the clamped value.
        this.colorTint = (colorTint & 0x00FFFFFF) | (alphaInt << 24);
        return this;
    }

    /**
     * Set the scale factor.
     *
     * @param scaleX Horizontal scale (1.0 = normal)
     * @param scaleY Vertical scale (1.0 = normal)
     * @return this
     */
    public IconModifier withScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        return this;
    }

    /**
     * Set uniform scale for both axes.
     */
    public IconModifier withScale(float scale) {
        return withScale(scale, scale);
    }

    /**
     * Enable texture tiling.
     *
     * @param tileWidth Width of each tile
     * @param tileHeight Height of each tile
     * @return this
     */
    public IconModifier withTiling(int tileWidth, int tileHeight) {
        this.tiled = true;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        return this;
    }

    // --- Application Methods ---

    /**
     * Apply transformations to the GuiGraphics before rendering.
     * WARNING: Caller must call restore() after rendering!
     *
     * @param g GuiGraphics context
     * @param x Target X position
     * @param y Target Y position
     * @param width Target width
     * @param height Target height
     */
    public void applyToGraphics(GuiGraphics g, int x, int y, int width, int height) {
        PoseStack pose = g.m_280168_();
        // This push is popped only by restore(), so every call needs exactly one matching restore.
        pose.m_85836_();

        // Apply scale around center
        if (scaleX != 1.0f || scaleY != 1.0f) {
            float centerX = x + width / 2f;
            float centerY = y + height / 2f;
            // Translate, scale, then translate back scales about the box center. With x=10 and
            // width=20, a scale of 2 maps 10 to 0 and 30 to 40.
            pose.m_252880_(centerX, centerY, 0);
            pose.m_85841_(scaleX, scaleY, 1.0f);
            pose.m_252880_(-centerX, -centerY, 0);
        }
    }

    /**
     * Restore the PoseStack after applying modifications.
     */
    public void restore(GuiGraphics g) {
        g.m_280168_().m_85849_();
    }

    /**
     * Render an icon with modifications applied.
     *
     * @param g GuiGraphics context
     * @param x X position
     * @param y Y position
     * @param width Icon width
     * @param height Icon height
     * @param renderCallback Lambda that renders the icon (uses modified x,y,width,height)
     */
    public void renderTiled(GuiGraphics g, int x, int y, int width, int height, RenderCallback renderCallback) {
        if (!tiled) {
            // No tiling - render once
            renderCallback.render(g, x, y, width, height, colorTint);
            return;
        }

        // Tiled rendering
        PoseStack pose = g.m_280168_();
        pose.m_85836_();

        // Calculate number of tiles needed
        int tilesX = (width + tileWidth - 1) / tileWidth;
        int tilesY = (height + tileHeight - 1) / tileHeight;

        // Render tiles
        for (int ty = 0; ty < tilesY; ty++) {
            for (int tx = 0; tx < tilesX; tx++) {
                int tileX = x + tx * tileWidth;
                int tileY = y + ty * tileHeight;
                // The last column is cut short, not scaled: 40 - 2 * 16 = 8 pixels wide. The
                // callback decides how to fill a partial tile.
                int tileW = Math.min(tileWidth, width - tx * tileWidth);
                int tileH = Math.min(tileHeight, height - ty * tileHeight);

                renderCallback.render(g, tileX, tileY, tileW, tileH, colorTint);
            }
        }

        pose.m_85849_();
    }

    /**
     * Functional interface for rendering callbacks.
     */
    @FunctionalInterface
    public interface RenderCallback {
        void render(GuiGraphics g, int x, int y, int width, int height, int colorTint);
    }

    // --- Getters ---

    public int getColor() {
        return colorTint;
    }

    public int getAlphaInt() {
        // The mask drops the sign bits that the arithmetic shift copies in, so 0x80FFFFFF gives
        // 0x80 rather than -128.
        return (colorTint >> 24) & 0xFF;
    }

    public int getRed() {
        return (colorTint >> 16) & 0xFF;
    }

    public int getGreen() {
        return (colorTint >> 8) & 0xFF;
    }

    public int getBlue() {
        return colorTint & 0xFF;
    }

    public IconModifier copy() {
        IconModifier copy = new IconModifier();
        copy.colorTint = this.colorTint;
        copy.alpha = this.alpha;
        copy.scaleX = this.scaleX;
        copy.scaleY = this.scaleY;
        copy.tiled = this.tiled;
        copy.tileWidth = this.tileWidth;
        copy.tileHeight = this.tileHeight;
        return copy;
    }

    // --- Static Helpers ---

    /**
     * Create an IconModifier with white tint (no change).
     */
    public static IconModifier white() {
        return new IconModifier().withColor(0xFFFFFFFF);
    }

    /**
     * Create an IconModifier with a specific alpha.
     */
    public static IconModifier withAlpha(int alpha0to255) {
        // An int argument picks this static overload even when it is called on an instance. It
        // then returns a new modifier and leaves that instance unchanged, so pass a float to
        // change an existing one.
        return new IconModifier().withAlpha(alpha0to255 / 255.0f);
    }

    /**
     * Create an IconModifier with a color tint.
     */
    public static IconModifier withColorAndAlpha(int rgb, int alpha0to255) {
        // rgb must have a zero top byte, because it is ORed in and any high bits would merge into
        // the alpha. Only colorTint changes here; the alpha field stays 1.0.
        return new IconModifier().withColor((alpha0to255 << 24) | rgb);
    }

    /**
     * Grayed-out icon.
     */
    public static IconModifier gray() {
        return new IconModifier().withColor(0xFF808080);
    }

    /**
     * Darkened icon.
     */
    public static IconModifier darkGray() {
        return new IconModifier().withColor(0xFF404040);
    }
}
