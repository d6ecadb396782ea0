package org.braretec.questory.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Wrapper class for Component that also contains extracted image elements.
 */
public class FormattedTextWithImages {
    private final Component textComponent;
    private final List<ImageElement> images;

    public FormattedTextWithImages(Component textComponent, List<ImageElement> images) {
        this.textComponent = textComponent;
        // A null list becomes an empty one, so getImages never returns null. A non-null list is
        // stored as passed, so later changes by the caller show through.
        this.images = images != null ? images : new ArrayList<>();
    }

    public Component getTextComponent() {
        return textComponent;
    }

    public List<ImageElement> getImages() {
        return images;
    }

    public boolean hasImages() {
        return !images.isEmpty();
    }

    /**
     * Represents an image element to be rendered.
     */
    public static class ImageElement {
        private final String path; // image path or resource id
        private final int width;
        private final int height;
        private final String align; // left, center, right
        private final int lineIndex; // Which line this image should be placed near

        public ImageElement(String path, int width, int height, String align, int lineIndex) {
            this.path = path;
            this.width = width;
            this.height = height;
            // A null align defaults to "center".
            this.align = align != null ? align : "center";
            this.lineIndex = lineIndex;
        }

        public String getPath() {
            return path;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public String getAlign() {
            return align;
        }

        public int getLineIndex() {
            return lineIndex;
        }

        public ResourceLocation getResourceLocation() {
            // Returns null when path is null or the ResourceLocation constructor rejects it, so
            // callers must check.
            try {
                // If path already has a namespace, parse it directly
                if (path.contains(":")) {
                    return new ResourceLocation(path);
                }
                // Otherwise default to the minecraft namespace
                return new ResourceLocation("minecraft", path);
            } catch (Exception e) {
                return null;
            }
        }
    }
}
