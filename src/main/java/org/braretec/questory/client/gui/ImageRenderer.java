package org.braretec.questory.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders images (textures) in text content during quest description display
 */
public class ImageRenderer {
    
    /**
     * Render an image element at the specified position
     * 
     * @param graphics GuiGraphics for rendering
     * @param imageElement The ImageElement to render
     * @param x X position (start of text)
     * @param y Y position (line of image)
     * @param maxWidth Maximum width available for rendering
     * @return The height of the rendered image (0 if there is no texture or rendering failed)
     */
    public static int renderImage(GuiGraphics graphics, FormattedTextWithImages.ImageElement imageElement, 
                                  int x, int y, int maxWidth) {
        ResourceLocation texture = imageElement.getResourceLocation();
        // No texture means height 0, so renderAllImages adds neither height nor its 4-pixel gap
        // for this image.
        if (texture == null) {
            return 0;
        }
        
        int width = imageElement.getWidth();
        int height = imageElement.getHeight();
        
        int renderX = x;
        String align = imageElement.getAlign();
        
        // Any other align value, null included, stays left at x. Centering with maxWidth 200 and
        // width 80 gives renderX = x + 60. An image wider than maxWidth gets a negative offset and
        // starts left of x.
        if ("center".equals(align)) {
            renderX = x + (maxWidth - width) / 2;
        } else if ("right".equals(align)) {
            renderX = x + maxWidth - width;
        }
        
        // Any exception returns 0, which the caller treats like a missing texture.
        try {
            // Bind texture
            RenderSystem.setShaderTexture(0, texture);
            RenderSystem.enableBlend();
            
            // Render the texture
            graphics.m_280163_(texture, renderX, y, 0.0F, 0.0F, width, height, width, height);
            
            RenderSystem.disableBlend();
            
            return height;
        } catch (Exception e) {
            // Silently fail if texture can't be loaded
            return 0;
        }
    }
    
    /**
     * Render all images in a FormattedTextWithImages at their appropriate lines
     * 
     * @param graphics GuiGraphics for rendering
     * @param formatted FormattedTextWithImages containing image elements
     * @param x Starting X position
     * @param startY Starting Y position
     * @param maxWidth Maximum width available
     * @param lineHeight Height of each text line
     * @return Total additional height from images
     */
    public static int renderAllImages(GuiGraphics graphics, FormattedTextWithImages formatted,
                                     int x, int startY, int maxWidth, int lineHeight) {
        if (!formatted.hasImages()) {
            return 0;
        }
        
        int totalImageHeight = 0;
        int currentLine = 0;
        int currentY = startY;
        
        for (FormattedTextWithImages.ImageElement image : formatted.getImages()) {
            // Calculate Y position based on line index
            int imageY = startY + (image.getLineIndex() * lineHeight) + totalImageHeight;
            
            int imageHeight = renderImage(graphics, image, x, imageY, maxWidth);
            totalImageHeight += imageHeight;
            
            // Add spacing between images
            if (imageHeight > 0) {
                // The gap is added only after an image that drew, so skipped images leave no
                // space.
                totalImageHeight += 4;
            }
        }
        
        // The total includes the 4-pixel gap after the last drawn image.
        return totalImageHeight;
    }
}
