/*
 * Lists the entries of an unsaved-changes cache, newest first, lets the user select one, and hands
 * its entity id to a RecoveryCallback to recover or discard it. loadEntries builds a snapshot of
 * the cache at construction and again after each action, and both selectedIndex and scroll are
 * indexes into that snapshot, so the selection is cleared whenever it is rebuilt. Discard also
 * removes the entry from the cache here, while Recover leaves removal to the callback or cache.
 * The click and scroll handlers recompute the same list geometry as rendering, so all three must
 * change together.
 */
package org.braretec.questory.client.gui.editor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Recovery screen that shows all items with unsaved changes.
 * Generic screen that works with any entity type.
 *
 * Uses a callback interface to handle recovery actions.
 */
public class UnsavedChangesRecoveryScreen extends Screen {
    private final Screen parent;
    private final UnsavedChangesCache<?> cache;
    private final String editorType;
    private final RecoveryCallback callback;

    /**
     * Snapshot of the cache, sorted newest first; all indexes below refer to this list, not to the
     * cache.
     */
    private List<CacheEntryDisplay> entries;
    /**
     * -1 means nothing is selected; Recover and Discard are enabled only while this index lies
     * inside entries.
     */
    private int selectedIndex = -1;
    /**
     * Index of the first visible entry, clamped in the render method whenever the list or screen
     * size changes.
     */
    private int scroll = 0;
    private Button recoverBtn;
    private Button discardBtn;
    private Button closeBtn;

    /**
     * Row stride in pixels; each row is drawn 5 pixels shorter, leaving a gap between rows.
     */
    private static final int ENTRY_HEIGHT = 50;
    private static final int PADDING = 10;

    /**
     * Callback interface for handling recovery actions.
     */
    public interface RecoveryCallback {
        /**
         * Called when user wants to recover a cache entry.
         * @param entityId The entity ID to recover
         */
        void onRecover(String entityId);

        /**
         * Called when user wants to discard a cache entry.
         * @param entityId The entity ID to discard
         */
        void onDiscard(String entityId);
    }

    private static class CacheEntryDisplay {
        final String entityId;
        final String displayName;
        final long timestamp;
        /**
         * Only its size is displayed, as the changed-field count.
         */
        final Set<String> changedFields;

        CacheEntryDisplay(String entityId, String displayName, long timestamp, Set<String> changedFields) {
            this.entityId = entityId;
            this.displayName = displayName;
            this.timestamp = timestamp;
            this.changedFields = changedFields;
        }

        String getAgeString() {
            // Integer division truncates each unit and the largest non-zero unit wins, e.g.
            // 5,400,000 ms gives 5400 s, 90 min, 1 h, 0 d, shown as "1h ago".
            long ageMs = System.currentTimeMillis() - timestamp;
            long seconds = ageMs / 1000;
            long minutes = seconds / 60;
            long hours = minutes / 60;
            long days = hours / 24;

            if (days > 0) return days + "d ago";
            if (hours > 0) return hours + "h ago";
            if (minutes > 0) return minutes + "m ago";
            return seconds + "s ago";
        }
    }

    public UnsavedChangesRecoveryScreen(Screen parent, UnsavedChangesCache<?> cache, String editorType, RecoveryCallback callback) {
        super(Component.m_237113_("Recover Unsaved Changes - " + editorType));
        this.parent = parent;
        this.cache = cache;
        this.editorType = editorType;
        this.callback = callback;
        // Loading here makes entries non-null before the first render or input event.
        loadEntries();
    }

    private void loadEntries() {
        entries = new ArrayList<>();
        // Each cache key becomes the entity id handed to the callback and shown on the row.
        for (var entry : cache.getAllEntries()) {
            entries.add(new CacheEntryDisplay(
                entry.getKey(),
                entry.getValue().getDisplayName(),
                entry.getValue().getTimestamp(),
                entry.getValue().getChangedFields().keySet()
            ));
        }
        // Descending by timestamp, so the most recently changed entity is row 0.
        entries.sort((a, b) -> Long.compare(b.timestamp, a.timestamp)); // Most recent first
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Bottom buttons
        int btnY = this.f_96544_ - 35;
        // With width 90 and spacing 10 the buttons start at centerX-145, centerX-45 and
        // centerX+55, a centred row with 10-pixel gaps.
        int btnWidth = 90;
        int btnSpacing = 10;
        int centerX = this.f_96543_ / 2;

        // Recover button
        this.recoverBtn = m_142416_(Button.m_253074_(Component.m_237113_("§aRecover"), b -> {
            // The bounds check guards against an index left from an earlier, longer snapshot.
            if (selectedIndex >= 0 && selectedIndex < entries.size()) {
                CacheEntryDisplay entry = entries.get(selectedIndex);
                if (callback != null) {
                    callback.onRecover(entry.entityId);
                }
                // Show notification
                if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
                    this.f_96541_.f_91074_.m_213846_(Component.m_237113_("§aRecovered: " + entry.displayName));
                }
                // Reload entries and reset selection
                loadEntries();
                // Reloading can shift rows, so the old index could point at a different entity and
                // is cleared.
                selectedIndex = -1;
                updateButtons();
            }
        }).m_252987_(centerX - btnWidth - btnSpacing - (btnWidth / 2), btnY, btnWidth, 20).m_253136_());

        // Discard button
        this.discardBtn = m_142416_(Button.m_253074_(Component.m_237113_("§cDiscard"), b -> {
            if (selectedIndex >= 0 && selectedIndex < entries.size()) {
                CacheEntryDisplay entry = entries.get(selectedIndex);
                if (callback != null) {
                    // The callback runs before this screen removes the entry from the cache below.
                    callback.onDiscard(entry.entityId);
                }
                // Show notification
                if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
                    this.f_96541_.f_91074_.m_213846_(Component.m_237113_("§cDiscarded: " + entry.displayName));
                }
                // Clear from cache
                cache.remove(entry.entityId);
                // Reload entries and reset selection
                loadEntries();
                selectedIndex = -1;
                updateButtons();
            }
        }).m_252987_(centerX - (btnWidth / 2), btnY, btnWidth, 20).m_253136_());

        // Close button
        this.closeBtn = m_142416_(Button.m_253074_(Component.m_237113_("Close"), b -> m_7379_())
            .m_252987_(centerX + (btnWidth / 2) + btnSpacing, btnY, btnWidth, 20).m_253136_());

        // Buttons start disabled unless a valid selection survives a re-init, such as a resize.
        updateButtons();
    }

    private void updateButtons() {
        boolean hasSelection = selectedIndex >= 0 && selectedIndex < entries.size();
        if (recoverBtn != null) {
            recoverBtn.f_93623_ = hasSelection;
        }
        if (discardBtn != null) {
            discardBtn.f_93623_ = hasSelection;
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g); // Background
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 15, 0xFFFFFFFF);

        // Instructions
        String info = entries.isEmpty()
            ? "§7No unsaved changes to recover"
            : String.format("§7%d %s(s) with unsaved changes", entries.size(), editorType);
        g.m_280137_(this.f_96547_, info, this.f_96543_ / 2, 30, 0xFFFFFFFF);

        if (!entries.isEmpty()) {
            g.m_280137_(this.f_96547_, "§7Click an entry to select it, then use Recover or Discard", this.f_96543_ / 2, 42, 0xFFAAAAAA);
        }

        // Draw entries list
        int listTop = 60;
        // List geometry (top 60, bottom 50 above the screen's lower edge, width capped at 750) is
        // repeated in the click and scroll handlers and must match them.
        int listBottom = this.f_96544_ - 50;
        int listHeight = listBottom - listTop;
        int listWidth = Math.min(750, this.f_96543_ - 40);
        int listX = this.f_96543_ / 2 - listWidth / 2;

        g.m_280509_(listX, listTop, listX + listWidth, listBottom, 0xDD000000);
        // Drawing is clipped to the list box so partially visible rows are cut off.
        g.m_280588_(listX, listTop, listX + listWidth, listBottom);

        // E.g. a list 190 pixels tall fits 190 / 50 = 3 full rows.
        int maxVisibleEntries = listHeight / ENTRY_HEIGHT;
        // Clamping keeps scroll valid after entries shrink, e.g. a discard near the end of the
        // list.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, entries.size() - maxVisibleEntries)));

        if (entries.isEmpty()) {
            g.m_280137_(this.f_96547_, "§7All changes are saved!", this.f_96543_ / 2, listTop + listHeight / 2, 0xFFFFFFFF);
        } else {
            int y = listTop + PADDING;
            // One row beyond the full rows is drawn so a partial row fills the bottom; the clip
            // trims it.
            for (int i = scroll; i < Math.min(scroll + maxVisibleEntries + 1, entries.size()); i++) {
                CacheEntryDisplay entry = entries.get(i);
                boolean selected = (i == selectedIndex);
                // The hover test excludes the 5-pixel gap under each row.
                boolean hover = mouseX >= listX + PADDING && mouseX <= listX + listWidth - PADDING
                    && mouseY >= y && mouseY <= y + ENTRY_HEIGHT - 5;

                renderEntry(g, entry, listX + PADDING, y, listWidth - PADDING * 2, selected, hover);
                y += ENTRY_HEIGHT;
            }
        }

        g.m_280618_(); // Disable scissor

        // Scroll indicator
        if (entries.size() > maxVisibleEntries) {
            // The range is shown one-based, e.g. scroll 0 with 3 visible of 7 reads "(1-3 of 7)".
            String scrollInfo = String.format("§7(%d-%d of %d)",
                scroll + 1,
                Math.min(scroll + maxVisibleEntries, entries.size()),
                entries.size());
            g.m_280488_(this.f_96547_, scrollInfo, listX + listWidth - this.f_96547_.m_92895_(scrollInfo) - 5, listTop - 15, 0xFFAAAAAA);
        }

        // Called last so the buttons are drawn over the list.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private void renderEntry(GuiGraphics g, CacheEntryDisplay entry, int x, int y, int width, boolean selected, boolean hover) {
        // Background
        int bgColor = selected ? 0x664A90E2 : (hover ? 0x33FFFFFF : 0x22FFFFFF);
        g.m_280509_(x, y, x + width, y + ENTRY_HEIGHT - 5, bgColor);

        // Selection indicator
        if (selected) {
            g.m_280509_(x, y, x + 2, y + ENTRY_HEIGHT - 5, 0xFF4A90E2);
        }

        // Display name
        String name = entry.displayName;
        // Text wider than width-100 is cut to width-120 before "..." is added, leaving room for
        // the ellipsis.
        if (this.f_96547_.m_92895_(name) > width - 100) {
            name = this.f_96547_.m_92834_(name, width - 120) + "...";
        }
        g.m_280488_(this.f_96547_, "§f" + name, x + 10, y + 5, 0xFFFFFFFF);

        // Entity ID
        String id = "§7ID: " + entry.entityId;
        if (this.f_96547_.m_92895_(id) > width - 100) {
            id = this.f_96547_.m_92834_(id, width - 120) + "...";
        }
        g.m_280488_(this.f_96547_, id, x + 10, y + 17, 0xFFFFFFFF);

        // Changed fields count and time
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, HH:mm");
        // Formats with the default locale and time zone, next to the relative age.
        String timestamp = sdf.format(new Date(entry.timestamp));
        String meta = String.format("§e%d field(s) changed §7| %s (%s)",
            entry.changedFields.size(),
            timestamp,
            entry.getAgeString());
        g.m_280488_(this.f_96547_, meta, x + 10, y + 30, 0xFFFFFFFF);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Check if click is in the entry list
        int listTop = 60;
        int listBottom = this.f_96544_ - 50;
        int listWidth = Math.min(750, this.f_96543_ - 40);
        int listX = this.f_96543_ / 2 - listWidth / 2;

        if (mouseX >= listX + PADDING && mouseX <= listX + listWidth - PADDING
            && mouseY >= listTop && mouseY <= listBottom) {

            // E.g. a click at y 125 gives 125 - 60 - 10 = 55, row 1 after scroll; clicks in the
            // top padding give small negatives that truncate to row 0, and clicks in a row gap
            // select the row above.
            int relativeY = (int) mouseY - listTop - PADDING;
            int clickedIndex = scroll + relativeY / ENTRY_HEIGHT;

            // A click below the last entry selects nothing and falls through to the default
            // handling.
            if (clickedIndex >= 0 && clickedIndex < entries.size()) {
                selectedIndex = clickedIndex;
                updateButtons();
                return true;
            }
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int listTop = 60;
        int listBottom = this.f_96544_ - 50;

        if (mouseY >= listTop && mouseY <= listBottom) {
            // Uses the same visible-row count as rendering, so the scroll limit matches the drawn
            // rows.
            int maxVisibleEntries = (listBottom - listTop) / ENTRY_HEIGHT;
            int maxScroll = Math.max(0, entries.size() - maxVisibleEntries);

            // A positive delta moves up one entry per event and anything else moves down, each
            // bounded by 0 and maxScroll.
            if (delta > 0) {
                scroll = Math.max(0, scroll - 1);
            } else {
                scroll = Math.min(maxScroll, scroll + 1);
            }
            return true;
        }

        // Scrolling outside the list band goes to the default handling.
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public void m_7379_() {
        if (this.f_96541_ != null) {
            // Returns to the screen that opened this one, which the Close button also does.
            this.f_96541_.m_91152_(parent);
        }
    }

    @Override
    public boolean m_7043_() {
        return true; // Pause the game
    }
}
