/*
 * Shows the manager's auto-save entries newest first in a scrollable, clipped list with one
 * 40-pixel row per entry. The list is fetched in the constructor and again by Refresh. m_88315_
 * clamps the shared scroll index against the current list and screen height every frame before
 * drawing rows with renderEntry, and m_6050_ moves that index one entry per wheel step using the
 * same list geometry. Clear All only posts a notice, and Close returns to the parent screen.
 */
package org.braretec.questory.client.gui.editor;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Screen for viewing auto-save history
 */
public class AutoSaveHistoryScreen extends Screen {

    private final Screen parent;
    private final AutoSaveManager autoSaveManager;
    /**
     * Held in the order refreshHistory leaves it; drawing and scrolling both index straight into
     * it.
     */
    private List<AutoSaveManager.AutoSaveEntry> history;

    /**
     * Index of the first drawn entry; it can go stale after Refresh or a resize and is clamped
     * again in m_88315_.
     */
    private int scroll = 0;
    private Button refreshBtn;
    private Button clearBtn;
    private Button closeBtn;

    private static final int ENTRY_HEIGHT = 40;
    private static final int PADDING = 10;

    public AutoSaveHistoryScreen(Screen parent) {
        super(Component.m_237113_("Auto-Save History"));
        this.parent = parent;
        this.autoSaveManager = AutoSaveManager.getInstance();
        this.refreshHistory();
    }

    /**
     * Collections.reverse works in place on the list object that getAutoSaveHistory returns.
     */
    private void refreshHistory() {
        this.history = autoSaveManager.getAutoSaveHistory();
        Collections.reverse(this.history); // Most recent first
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        int btnY = this.f_96544_ - 35;
        int btnWidth = 80;
        int btnSpacing = 10;
        int centerX = this.f_96543_ / 2;

        // Three 80-wide buttons with 10-pixel gaps, centred as a group at x = centerX - 130,
        // centerX - 40 and centerX + 50.
        refreshBtn = this.m_142416_(
            Button.m_253074_(Component.m_237113_("Refresh"), b -> {
                refreshHistory();
                // Back to the top so the first entry of the reloaded list is visible.
                scroll = 0;
            }).m_252987_(centerX - btnWidth - btnSpacing - btnWidth / 2, btnY, btnWidth, 20).m_253136_()
        );

        clearBtn = this.m_142416_(
            Button.m_253074_(Component.m_237113_("Clear All"), b -> {
                // Does not clear; only tells the user that history is pruned automatically
                if (f_96541_ != null && f_96541_.f_91074_ != null) {
                    f_96541_.f_91074_.m_213846_(
                        Component.m_237113_("§eHistory is automatically pruned to 100 entries")
                    );
                }
            }).m_252987_(centerX - btnWidth / 2, btnY, btnWidth, 20).m_253136_()
        );

        closeBtn = this.m_142416_(
            Button.m_253074_(Component.m_237113_("Close"), b -> m_7379_())
                .m_252987_(centerX + btnWidth / 2 + btnSpacing, btnY, btnWidth, 20).m_253136_()
        );
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);

        // Title
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 15, 0xFFFFFFFF);

        // Info line
        String info = String.format("§7Showing %d entries | Auto-Save Status: %s",
                                   history.size(), autoSaveManager.getStatusString());
        g.m_280137_(this.f_96547_, info, this.f_96543_ / 2, 30, 0xFFFFFFFF);

        int listTop = 50;
        int listBottom = this.f_96544_ - 50;
        int listHeight = listBottom - listTop;
        int listWidth = Math.min(700, this.f_96543_ - 40);
        int listX = this.f_96543_ / 2 - listWidth / 2;

        // Background
        g.m_280509_(listX, listTop, listX + listWidth, listBottom, 0xDD000000);

        // Clip to list area
        g.m_280588_(listX, listTop, listX + listWidth, listBottom);

        // Render entries
        int maxVisibleEntries = listHeight / ENTRY_HEIGHT;
        // With height 300 the list spans 50 to 250, so 200 / 40 = 5 rows fit; 12 entries give
        // maxScroll 7.
        int maxScroll = Math.max(0, history.size() - maxVisibleEntries);
        // Clamped every frame because Refresh can shrink the list and the visible row count
        // changes with window height.
        scroll = Math.max(0, Math.min(scroll, maxScroll));

        if (history.isEmpty()) {
            g.m_280137_(this.f_96547_, "§7No auto-save history yet",
                               this.f_96543_ / 2, listTop + 20, 0xFFFFFFFF);
        } else {
            int y = listTop + PADDING;
            // Draws one row past maxVisibleEntries; rows start 10 pixels down, so that extra row
            // (at 260 in the example) crosses listBottom and is cut off by the clip.
            for (int i = scroll; i < Math.min(scroll + maxVisibleEntries + 1, history.size()); i++) {
                AutoSaveManager.AutoSaveEntry entry = history.get(i);
                renderEntry(g, entry, listX + PADDING, y, listWidth - PADDING * 2, mouseX, mouseY);
                y += ENTRY_HEIGHT;
            }
        }

        // Closes the clip opened above, so the indicator at listTop - 15 and the widgets are not
        // cut to the list box.
        g.m_280618_();

        // Scroll indicator
        if (history.size() > maxVisibleEntries) {
            // Shown as 1-based positions: scroll 7 with 12 entries and 5 rows gives (8-12 of 12).
            String scrollInfo = String.format("§7(%d-%d of %d)",
                scroll + 1,
                Math.min(scroll + maxVisibleEntries, history.size()),
                history.size());
            g.m_280488_(this.f_96547_, scrollInfo,
                listX + listWidth - this.f_96547_.m_92895_(scrollInfo) - 5,
                listTop - 15, 0xFFAAAAAA);
        }

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private void renderEntry(GuiGraphics g, AutoSaveManager.AutoSaveEntry entry, int x, int y, int width, int mouseX, int mouseY) {
        // Entry background
        boolean hover = mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + ENTRY_HEIGHT - 5;
        int bgColor = hover ? 0x33FFFFFF : 0x22FFFFFF;
        g.m_280509_(x, y, x + width, y + ENTRY_HEIGHT - 5, bgColor);

        // Success/failure indicator
        String statusIcon = entry.isSuccess() ? "§a✓" : "§c✗";
        g.m_280488_(this.f_96547_, statusIcon, x + 5, y + 5, 0xFFFFFFFF);

        // Editor info
        String editorInfo = String.format("§f%s §7| §f%s", entry.getEditorId(), entry.getEntityId());
        g.m_280488_(this.f_96547_, editorInfo, x + 20, y + 5, 0xFFFFFFFF);

        // Timestamp
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, HH:mm:ss");
        String timestamp = sdf.format(new Date(entry.getTimestamp()));
        String timeInfo = String.format("§7%s (%s)", timestamp, entry.getAgeString());
        g.m_280488_(this.f_96547_, timeInfo, x + 20, y + 18, 0xFFFFFFFF);

        // Error message (if failed)
        if (!entry.isSuccess() && entry.getError() != null) {
            String error = "§c" + entry.getError();
            // Errors wider than width - 25 are cut to width - 40 and get three dots, leaving room
            // for the dots inside the row.
            if (this.f_96547_.m_92895_(error) > width - 25) {
                error = this.f_96547_.m_92834_(error, width - 40) + "...";
            }
            g.m_280488_(this.f_96547_, error, x + 20, y + 28, 0xFFFFFFFF);
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int listTop = 50;
        int listBottom = this.f_96544_ - 50;

        // Only the list's vertical band is tested, not its x range; scroll events outside it go to
        // the superclass.
        if (mouseY >= listTop && mouseY <= listBottom) {
            // Same row count as m_88315_, so wheel scrolling stops where the drawn list would
            // clamp it.
            int maxVisibleEntries = (listBottom - listTop) / ENTRY_HEIGHT;
            int maxScroll = Math.max(0, history.size() - maxVisibleEntries);

            // A positive delta moves one entry toward the top of the list; any other value moves
            // one entry down.
            if (delta > 0) {
                scroll = Math.max(0, scroll - 1);
            } else {
                scroll = Math.min(maxScroll, scroll + 1);
            }
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public void m_7379_() {
        // Switches back to the parent only when the client reference is set.
        if (f_96541_ != null) {
            f_96541_.m_91152_(parent);
        }
    }

    @Override
    public boolean m_7043_() {
        return true;
    }
}
