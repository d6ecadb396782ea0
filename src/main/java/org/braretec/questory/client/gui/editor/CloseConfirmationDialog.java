/*
 * Shows a modal panel listing entities with pending edits and offers three ways out. Save All and
 * the second Discard click run their callback and then switch to returnScreen. Cancel and key code
 * 256 run onCancel and switch back to parent. The layout method computes dialogX and dialogY, and
 * both the render method and the scroll handler derive the list rectangle from them, so layout
 * must run before either. listScroll is the only state the scroll handler shares with
 * renderEntityList, which clamps it again before using it.
 */
package org.braretec.questory.client.gui.editor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Modal dialog listing entities with unsaved changes.
 *
 * Provides Save All / Discard / Cancel actions.
 */
public class CloseConfirmationDialog extends Screen {
    private static final int DIALOG_WIDTH = 400;
    private static final int DIALOG_HEIGHT = 300;
    private static final int PADDING = 12;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_WIDTH = 90;

    /**
     * parent is reopened on Cancel or key 256; returnScreen is opened after Save All or a
     * confirmed Discard.
     */
    private final Screen parent;
    private final Screen returnScreen;

    private final List<UnsavedEntity> unsavedEntities;
    /**
     * Any callback may be null; each handler checks before running it and switches screens either
     * way.
     */
    private final Runnable onSaveAll;
    private final Runnable onDiscard;
    private final Runnable onCancel;

    private int dialogX;
    private int dialogY;
    private int listScroll = 0;

    /**
     * Armed by the first Discard click and only ever set to true here, so the Discard button keeps
     * its "Confirm?" label if layout runs again.
     */
    private boolean discardConfirmPending = false;

    /**
     * Row data for the list; lastModified is subtracted from System.currentTimeMillis(), so it
     * must be epoch milliseconds.
     */
    public static class UnsavedEntity {
        private final String displayName;
        private final String type;
        private final long lastModified;

        public UnsavedEntity(String displayName, String type, long lastModified) {
            this.displayName = displayName;
            this.type = type;
            this.lastModified = lastModified;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getType() {
            return type;
        }

        public long getLastModified() {
            return lastModified;
        }

        /**
         * Integer division keeps only the largest whole unit. For example, 3,725,000 ms is 3725 s,
         * then 62 min, then 1 h, giving "1h ago", while 59,000 ms gives "59s ago". A future
         * timestamp yields a negative seconds count.
         */
        public String getAgeString() {
            long ageMs = System.currentTimeMillis() - lastModified;
            long seconds = ageMs / 1000;
            long minutes = seconds / 60;
            long hours = minutes / 60;
            if (hours > 0) return hours + "h ago";
            if (minutes > 0) return minutes + "m ago";
            return seconds + "s ago";
        }
    }

    public CloseConfirmationDialog(Screen parent,
                                  Screen returnScreen,
                                  List<UnsavedEntity> unsavedEntities,
                                  Runnable onSaveAll,
                                  Runnable onDiscard,
                                  Runnable onCancel) {
        super(Component.m_237113_("Unsaved Changes"));
        this.parent = parent;
        this.returnScreen = returnScreen;
        // Copied so the rows shown stay fixed even if the caller's list changes later.
        this.unsavedEntities = new ArrayList<>(unsavedEntities);
        this.onSaveAll = onSaveAll;
        this.onDiscard = onDiscard;
        this.onCancel = onCancel;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // For example, an f_96543_ of 800 puts the left edge at (800 - 400) / 2 = 200.
        dialogX = (this.f_96543_ - DIALOG_WIDTH) / 2;
        dialogY = (this.f_96544_ - DIALOG_HEIGHT) / 2;

        // The button row sits PADDING above the bottom edge. Save All spans centerX - 188 to
        // centerX - 98, Discard is centered on centerX (±45), and Cancel starts at centerX + 49.
        int buttonY = dialogY + DIALOG_HEIGHT - PADDING - BUTTON_HEIGHT;
        int centerX = dialogX + DIALOG_WIDTH / 2;

        // Save All
        this.m_142416_(Button.m_253074_(Component.m_237113_("Save All"), button -> {
            if (onSaveAll != null) onSaveAll.run();
            if (this.f_96541_ != null) this.f_96541_.m_91152_(returnScreen);
        }).m_252987_(centerX - BUTTON_WIDTH - 4 - BUTTON_WIDTH - 4, buttonY, BUTTON_WIDTH, BUTTON_HEIGHT).m_253136_());

        // Discard (2-step confirmation)
        this.m_142416_(Button.m_253074_(Component.m_237113_(discardConfirmPending ? "§cConfirm?" : "Discard"), button -> {
            // The first click only arms the confirmation and relabels this same button in place;
            // no callback runs and the dialog stays open.
            if (!discardConfirmPending) {
                discardConfirmPending = true;
                button.m_93666_(Component.m_237113_("§cConfirm?"));
            } else {
                if (onDiscard != null) onDiscard.run();
                if (this.f_96541_ != null) this.f_96541_.m_91152_(returnScreen);
            }
        }).m_252987_(centerX - BUTTON_WIDTH / 2, buttonY, BUTTON_WIDTH, BUTTON_HEIGHT).m_253136_());

        // Cancel
        this.m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), button -> {
            if (onCancel != null) onCancel.run();
            // Cancel returns to parent, not returnScreen.
            if (this.f_96541_ != null) this.f_96541_.m_91152_(parent);
        }).m_252987_(centerX + BUTTON_WIDTH / 2 + 4, buttonY, BUTTON_WIDTH, BUTTON_HEIGHT).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Layers are drawn back to front, ending with the super call so the added buttons paint
        // over the panel.
        this.m_280273_(g);

        // 0x80000000 is black at half alpha, dimming everything behind the dialog.
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x80000000);

        // Background
        g.m_280509_(dialogX, dialogY, dialogX + DIALOG_WIDTH, dialogY + DIALOG_HEIGHT, 0xF0101010);

        // Border
        g.m_280509_(dialogX, dialogY, dialogX + DIALOG_WIDTH, dialogY + 2, 0xFFFFAA00);
        g.m_280509_(dialogX, dialogY, dialogX + 2, dialogY + DIALOG_HEIGHT, 0xFF888888);
        g.m_280509_(dialogX + DIALOG_WIDTH - 2, dialogY, dialogX + DIALOG_WIDTH, dialogY + DIALOG_HEIGHT, 0xFF888888);
        g.m_280509_(dialogX, dialogY + DIALOG_HEIGHT - 2, dialogX + DIALOG_WIDTH, dialogY + DIALOG_HEIGHT, 0xFF888888);

        int contentY = dialogY + PADDING;

        // Title
        g.m_280653_(this.f_96547_, this.f_96539_, dialogX + DIALOG_WIDTH / 2, contentY, 0xFFFFFFFF);
        // Each text line advances contentY by 16, so the list starts 44 pixels below dialogY. The
        // scroll handler hard-codes the same offset as PADDING + 32, so both must change together.
        contentY += 16;

        // Summary text
        String warningText = "You have " + unsavedEntities.size() + " unsaved " +
            (unsavedEntities.size() == 1 ? "change" : "changes") + ":";
        // A count of exactly 1 gives "change"; 0 or more than 1 give "changes".
        g.m_280488_(this.f_96547_, warningText, dialogX + PADDING, contentY, 0xFFCCCCCC);
        contentY += 16;

        // List area
        int listY = contentY;
        // With the fixed sizes this is 300 - 44 - 12 - 20 - 12 - 4 = 208 pixels, room for 11 rows
        // of 18.
        int listHeight = DIALOG_HEIGHT - (listY - dialogY) - PADDING - BUTTON_HEIGHT - PADDING - 4;
        int listX = dialogX + PADDING;
        int listW = DIALOG_WIDTH - PADDING * 2;

        // List background
        g.m_280509_(listX, listY, listX + listW, listY + listHeight, 0xFF1A1A1A);

        // Render list
        renderEntityList(g, listX, listY, listW, listHeight, mouseX, mouseY);

        // Action prompt
        int warningY = dialogY + DIALOG_HEIGHT - PADDING - BUTTON_HEIGHT - PADDING - 12;
        // The prompt is drawn at dialogY + 300 - 12 - 20 - 12 - 12 = dialogY + 244.
        String warning = "§eChoose an action:";
        g.m_280137_(this.f_96547_, warning, dialogX + DIALOG_WIDTH / 2, warningY, 0xFFFFFFFF);

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /**
     * Draws only the visible window of rows inside the clip rectangle, then a scrollbar drawn
     * after the clip ends when rows overflow.
     */
    private void renderEntityList(GuiGraphics g, int x, int y, int w, int h, int mouseX, int mouseY) {
        // With no entries nothing is drawn, not even the scrollbar.
        if (unsavedEntities.isEmpty()) {
            return;
        }

        // Enable scissor for clipping
        g.m_280588_(x, y, x + w, y + h);

        // The 18-pixel row height is repeated in the scroll handler and must stay equal to it.
        int itemHeight = 18;
        int visibleItems = h / itemHeight;
        // Clamps the stored scroll again. With 15 entries and 11 visible rows, a listScroll of 7
        // becomes min(7, 4) = 4, showing indices 4 to 14. When there are fewer entries than rows,
        // the upper bound is negative and max pins it to 0.
        int startIdx = Math.max(0, Math.min(listScroll, unsavedEntities.size() - visibleItems));
        int endIdx = Math.min(unsavedEntities.size(), startIdx + visibleItems);

        int itemY = y + 4;
        for (int i = startIdx; i < endIdx; i++) {
            UnsavedEntity entity = unsavedEntities.get(i);

            // Bullet point
            g.m_280488_(this.f_96547_, "•", x + 4, itemY, 0xFFFFAA00);

            // Entity name
            String label = entity.getDisplayName();
            // A type prefix is added only when the type is non-null and non-empty; type "X" and
            // name "Y" give "X: Y".
            if (entity.getType() != null && !entity.getType().isEmpty()) {
                label = entity.getType() + ": " + label;
            }

            // Truncate if too long
            int maxWidth = w - 60;
            // maxWidth is 376 - 60 = 316 for this list, leaving room for the age column. A wider
            // label is replaced by m_92834_ with 296, followed by "...".
            if (this.f_96547_.m_92895_(label) > maxWidth) {
                label = this.f_96547_.m_92834_(label, maxWidth - 20) + "...";
            }

            g.m_280488_(this.f_96547_, label, x + 16, itemY, 0xFFFFFFFF);

            // Age text on right
            String age = entity.getAgeString();
            // The age text is right-aligned 8 pixels inside the list's right edge.
            int ageX = x + w - this.f_96547_.m_92895_(age) - 8;
            g.m_280488_(this.f_96547_, age, ageX, itemY, 0xFF888888);

            itemY += itemHeight;
        }

        g.m_280618_();

        // Scrollbar if needed
        if (unsavedEntities.size() > visibleItems) {
            // The thumb height is proportional to the visible share, with a minimum of 20. For
            // example, 11 of 22 entries over 208 pixels gives 104, and startIdx 11 puts the top at
            // y + (208 - 104) * 11 / 11 = y + 104.
            int scrollBarH = Math.max(20, (visibleItems * h) / unsavedEntities.size());
            int scrollBarY = y + ((h - scrollBarH) * startIdx) / Math.max(1, unsavedEntities.size() - visibleItems);
            g.m_280509_(x + w - 4, scrollBarY, x + w - 2, scrollBarY + scrollBarH, 0xFF888888);
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Rebuilds the same list rectangle as the render method from dialogY, because no list
        // bounds are stored.
        int listY = dialogY + PADDING + 32;
        int listHeight = DIALOG_HEIGHT - (listY - dialogY) - PADDING - BUTTON_HEIGHT - PADDING - 4;
        int listX = dialogX + PADDING;
        int listW = DIALOG_WIDTH - PADDING * 2;

        if (mouseX >= listX && mouseX <= listX + listW && mouseY >= listY && mouseY <= listY + listHeight) {
            int itemHeight = 18;
            int visibleItems = listHeight / itemHeight;
            int maxScroll = Math.max(0, unsavedEntities.size() - visibleItems);
            // Each wheel event moves one row whatever its size. A positive delta decreases
            // listScroll, and the result is clamped to 0 through size - visibleItems. The event is
            // consumed anywhere inside the list, even when the scroll cannot move.
            listScroll = Math.max(0, Math.min(maxScroll, listScroll - (int)Math.signum(delta)));
            return true;
        }

        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Behaves exactly like the Cancel button and returns true without passing the key to
        // super.
        if (keyCode == 256) { // ESC
            if (onCancel != null) onCancel.run();
            if (this.f_96541_ != null) this.f_96541_.m_91152_(parent);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() {
        return true;
    }
}
