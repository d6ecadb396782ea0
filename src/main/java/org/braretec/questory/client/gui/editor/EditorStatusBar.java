package org.braretec.questory.client.gui.editor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

import org.braretec.questory.client.gui.TextFormatter;

/**
 * Status bar component for displaying editor messages at the bottom of the editor.
 * Supports single-line messages with formatting and expandable details section.
 */
public class EditorStatusBar {
    private String message;
    private EditorNotification.Type type;
    private List<String> details;
    private boolean expanded;
    private Button expandButton;

    private int x, y;
    private int width;
    private int height;

    private static final int BASE_HEIGHT = 24;
    private static final int DETAIL_LINE_HEIGHT = 12;
    private static final int PADDING = 6;

    public EditorStatusBar(int x, int y, int width) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = BASE_HEIGHT;
        this.details = new ArrayList<>();
        this.expanded = false;
    }

    /**
     * Set a success message.
     */
    public void setSuccess(String message) {
        this.message = message;
        this.type = EditorNotification.Type.SUCCESS;
        this.details.clear();
        // Success never carries details, so expansion is reset as well.
        this.expanded = false;
        updateHeight();
    }

    /**
     * Set an error message with optional details.
     */
    public void setError(String message, List<String> errorDetails) {
        this.message = message;
        this.type = EditorNotification.Type.ERROR;
        // The list is copied, so later changes to errorDetails do not reach the bar, and clearing
        // details never empties the caller's list.
        this.details = errorDetails != null ? new ArrayList<>(errorDetails) : new ArrayList<>();
        this.expanded = !this.details.isEmpty(); // Auto-expand if there are details
        updateHeight();
    }

    /**
     * Set a warning message with optional details.
     */
    public void setWarning(String message, List<String> warningDetails) {
        this.message = message;
        this.type = EditorNotification.Type.WARNING;
        this.details = warningDetails != null ? new ArrayList<>(warningDetails) : new ArrayList<>();
        // Unlike errors, warnings start collapsed even when details are present.
        this.expanded = false;
        updateHeight();
    }

    /**
     * Clear the status bar.
     */
    public void clear() {
        this.message = null;
        this.type = null;
        this.details.clear();
        this.expanded = false;
        updateHeight();
    }

    /**
     * Check if the status bar has content to display.
     */
    public boolean hasContent() {
        return message != null && !message.isEmpty();
    }

    /**
     * Toggle expansion of details section.
     */
    public void toggleExpand() {
        // A no-op without details, so the bar can never be expanded with nothing to show.
        if (!details.isEmpty()) {
            expanded = !expanded;
            updateHeight();
        }
    }

    /**
     * Set position of the status bar.
     */
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Get the current height of the status bar.
     */
    public int getHeight() {
        return height;
    }

    /**
     * Update the height based on content and expansion state.
     */
    private void updateHeight() {
        // Must run after any change to message, details or expanded. For example, three expanded
        // details give 24 + 3*12 + 6 = 66. No content gives 0, so the bar takes no space.
        if (!hasContent()) {
            height = 0;
        } else if (expanded && !details.isEmpty()) {
            // Base height + detail lines + padding
            height = BASE_HEIGHT + (details.size() * DETAIL_LINE_HEIGHT) + PADDING;
        } else {
            height = BASE_HEIGHT;
        }
    }

    /**
     * Render the status bar.
     */
    public void render(GuiGraphics graphics, Font font, int mouseX, int mouseY) {
        if (!hasContent()) {
            return;
        }

        // Background color based on type
        int bgColor = 0xFF000000 | (
            type == EditorNotification.Type.ERROR ? 0x3A1515 :
            type == EditorNotification.Type.WARNING ? 0x3A2A15 :
            type == EditorNotification.Type.SUCCESS ? 0x153A15 : 0x15153A
        );

        // OR-ing with 0xFF000000 sets the top (alpha) byte, so each colour is fully opaque
        // whatever the branch picks.
        int borderColor = 0xFF000000 | (
            type == EditorNotification.Type.ERROR ? 0x7F2A2A :
            type == EditorNotification.Type.WARNING ? 0x7F5500 :
            type == EditorNotification.Type.SUCCESS ? 0x2A7F2A : 0x2A2A7F
        );

        int textColor = 0xFF000000 | (
            type == EditorNotification.Type.ERROR ? 0xFF5555 :
            type == EditorNotification.Type.WARNING ? 0xFFAA00 :
            type == EditorNotification.Type.SUCCESS ? 0x55FF55 : 0x5555FF
        );

        // Draw background with border
        graphics.m_280509_(x, y, x + width, y + height, borderColor);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, bgColor);

        // Draw icon
        int iconX = x + PADDING;
        int iconY = y + (BASE_HEIGHT - font.f_92710_) / 2;
        // Every setter assigns message and type together, and clear() nulls both, so type is
        // non-null once hasContent() passes.
        graphics.m_280056_(font, type.icon, iconX, iconY, textColor, false);

        // Draw message
        int textX = iconX + font.m_92895_(type.icon) + PADDING;
        int maxTextWidth = width - (textX - x) - PADDING - 40; // Leave room for expand button/count
        Component formattedMessage = TextFormatter.parseToComponent(message);
        String plainText = formattedMessage.getString();

        // Truncate if too long
        if (font.m_92895_(plainText) > maxTextWidth) {
            // Cut 10 px under the limit to leave space for the appended dots.
            plainText = font.m_92837_(plainText, maxTextWidth - 10, false) + "...";
            // The shortened text is rebuilt as a plain component, so a truncated message loses the
            // formatting parsed from it.
            formattedMessage = Component.m_237113_(plainText);
        }

        graphics.m_280614_(font, formattedMessage, textX, iconY, 0xFFFFFFFF, true);

        // Draw expand/collapse button and count if has details
        if (!details.isEmpty()) {
            String expandIcon = expanded ? "▼" : "▶";
            int expandX = x + width - PADDING - font.m_92895_(expandIcon) - 4;
            graphics.m_280056_(font, expandIcon, expandX, iconY, 0xFFCCCCCC, false);

            // Draw count
            String countText = "(" + details.size() + ")";
            // The count sits to the left of the arrow, separated by PADDING.
            int countX = expandX - font.m_92895_(countText) - PADDING;
            graphics.m_280056_(font, countText, countX, iconY, 0xFFAAAAAA, false);
        }

        // Draw expanded details
        if (expanded && !details.isEmpty()) {
            // Details start 3 px below the header and step by DETAIL_LINE_HEIGHT, within the
            // height reserved by updateHeight().
            int detailY = y + BASE_HEIGHT + 3;
            int detailX = x + PADDING + 16; // Indent

            for (String detail : details) {
                Component formattedDetail = TextFormatter.parseToComponent(detail);
                String plainDetail = formattedDetail.getString();

                // Truncate if too long
                int maxDetailWidth = width - (detailX - x) - PADDING;
                if (font.m_92895_(plainDetail) > maxDetailWidth) {
                    plainDetail = font.m_92837_(plainDetail, maxDetailWidth - 10, false) + "...";
                    formattedDetail = Component.m_237113_(plainDetail);
                }

                graphics.m_280056_(font, "•", detailX - 10, detailY, 0xFF888888, false);
                graphics.m_280614_(font, formattedDetail, detailX, detailY, 0xFFCCCCCC, false);
                detailY += DETAIL_LINE_HEIGHT;
            }
        }
    }

    /**
     * Handle mouse clicks on the header row of the status bar.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!hasContent()) {
            return false;
        }

        // Check if clicked on expand area
        if (mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + BASE_HEIGHT) {
            // Only the BASE_HEIGHT header row gets here. Clicks on expanded detail lines, or
            // clicks when there are no details, return false and leave the click unconsumed.
            if (!details.isEmpty()) {
                toggleExpand();
                return true;
            }
        }

        return false;
    }
}
