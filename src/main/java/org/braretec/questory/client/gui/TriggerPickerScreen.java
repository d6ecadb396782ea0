/*
 * Shows every known trigger id as a sorted string, filters the list by a case-insensitive
 * substring typed in the search box, and passes the clicked id to onSelect before returning to the
 * parent screen. The render, click, wheel and drag handlers each recompute the same 300x400 panel
 * geometry from the current size, so a layout change must be made in all of them. The list holds
 * 20 rows of 15 pixels, and scroll is the index of the first visible row. Pressing on the
 * scrollbar track sets draggingScrollbar, dragging moves scroll with the pointer, and releasing
 * clears it.
 */
package org.braretec.questory.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.braretec.questory.manager.TriggerListenerManager;

/**
 * Full-screen picker to choose a trigger id. Includes a search box, scrollable
 * list of known trigger ids (from TriggerListenerManager), and Cancel button.
 * On selection the provided callback is invoked with the chosen id.
 *
 * Panel dimensions: 300x400
 * Search box: at y=30 with height 20 (so covers y=30..50)
 * List: starts at y=60 and ends at y = panelY + panelH - 40 (so above Cancel at panelY + panelH - 28)
 */
public class TriggerPickerScreen extends Screen {

  private final Screen parent;
  private final Consumer<String> onSelect;
  /**
   * Built once in the constructor and used as the source for every filter, so triggers registered
   * after the screen opens do not appear.
   */
  private final List<String> allTriggers;
  private List<String> filteredTriggers;
  private EditBox searchBox;

  /**
   * First visible index into filteredTriggers; its upper bound is enforced only when the screen
   * renders.
   */
  private int scroll = 0;
  private boolean draggingScrollbar = false;

  public TriggerPickerScreen(Screen parent, Consumer<String> onSelect) {
    super(Component.m_237113_("Select Trigger"));
    this.parent = parent;
    this.onSelect = onSelect;
    this.allTriggers = TriggerListenerManager.getInstance().getKnownTriggerIds().stream()
      .map(ResourceLocation::toString)
      .sorted()
      .collect(Collectors.toList());
    this.filteredTriggers = new ArrayList<>(allTriggers);
  }

  @Override
  protected void m_7856_() {
    super.m_7856_();
    int panelW = 300; int panelH = 400;
    int panelX = this.f_96543_ / 2 - panelW / 2;
    int panelY = this.f_96544_ / 2 - panelH / 2;

    // search box (at top)
    searchBox = new EditBox(this.f_96547_, panelX + 10, panelY + 30, panelW - 20, 20, Component.m_237113_("Search"));
    // Refilters on every text change.
    searchBox.m_94151_(this::updateFilter);
    this.m_142416_(searchBox);

    // Cancel at bottom center
    int btnW = 80; int btnX = this.f_96543_ / 2 - btnW / 2; int btnY = panelY + panelH - 28;
    this.m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), b -> this.f_96541_.m_91152_(parent))
      .m_252987_(btnX, btnY, btnW, 20).m_253136_());
  }

  private void updateFilter(String query) {
    if (query.isBlank()) {
      filteredTriggers = new ArrayList<>(allTriggers);
    } else {
      String q = query.toLowerCase();
      filteredTriggers = allTriggers.stream().filter(t -> t.toLowerCase().contains(q)).collect(Collectors.toList());
    }
    // Resetting to the top keeps an old offset from pointing past a shorter result list.
    scroll = 0;
  }

  @Override
  public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
    this.m_280273_(g);
    int panelW = 300; int panelH = 400;
    int panelX = this.f_96543_ / 2 - panelW / 2;
    int panelY = this.f_96544_ / 2 - panelH / 2;

    // panel
    g.m_280509_(panelX, panelY, panelX + panelW, panelY + panelH, 0xE0101010);
    g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, panelY + 10, 0xFFFFFFFF);

    // Trigger list area
    int listY = panelY + 60;
    int listH = panelH - 100;
    int lineH = 15;
    // Enable scissoring so list items don't overflow the panel
    g.m_280588_(panelX, listY, panelX + panelW, listY + listH);

    int maxVisible = listH / lineH;
    // Clamps scroll to 0..size - 20; with 25 matches it ends between 0 and 5, and with 20 or fewer
    // matches it is forced to 0. This also catches wheel overshoot.
    scroll = Math.max(0, Math.min(scroll, Math.max(0, filteredTriggers.size() - maxVisible)));

    // The size - scroll bound keeps idx inside the list once scroll has been clamped.
    for (int i = 0; i < Math.min(maxVisible, filteredTriggers.size() - scroll); i++) {
      int idx = scroll + i;
      String t = filteredTriggers.get(idx);
      int ly = listY + i * lineH;
      boolean hover = mouseX >= panelX + 8 && mouseX <= panelX + panelW - 8 && mouseY >= ly && mouseY < ly + lineH;
      if (hover) g.m_280509_(panelX + 8, ly, panelX + panelW - 8, ly + lineH, 0xFF3A5A7A);
      g.m_280488_(this.f_96547_, t, panelX + 12, ly + 4, 0xFFFFFFFF);
    }

    // disable scissor to allow scrollbar drawing outside or to be visible
    g.m_280618_();

    // draw scrollbar if needed
    int total = filteredTriggers.size();
    if (total > maxVisible) {
      int barW = 6;
      int trackX = panelX + panelW - 8 - barW; // small padding from the right edge
      int trackY = listY;
      int trackH = listH;
      // track background
      g.m_280509_(trackX, trackY, trackX + barW, trackY + trackH, 0x40222222);
      // thumb
      int thumbH = Math.max(12, (int)((float)trackH * (float)maxVisible / (float)total));
      int maxScroll = total - maxVisible;
      int thumbMax = trackH - thumbH;
      // The thumb offset is scroll's fraction of maxScroll times the free track; with 100 matches
      // and scroll 40, it sits 40 / 80 * 240 = 120 pixels down.
      int thumbY = trackY + (maxScroll == 0 ? 0 : (int)((float)scroll / (float)maxScroll * thumbMax));
      int thumbColor = draggingScrollbar ? 0xFF6AA6D1 : 0xFF888888;
      g.m_280509_(trackX + 1, thumbY, trackX + barW - 1, thumbY + thumbH, thumbColor);
    }

    super.m_88315_(g, mouseX, mouseY, partialTicks);
  }

  @Override
  public boolean m_6375_(double mouseX, double mouseY, int button) {
    int panelW = 300; int panelH = 400;
    int panelX = this.f_96543_ / 2 - panelW / 2;
    int panelY = this.f_96544_ / 2 - panelH / 2;
    int listY = panelY + 60; int listH = panelH - 100; int lineH = 15;
    int maxVisible = listH / lineH;
    // check scrollbar click first, since the track lies inside the list area
    int barW = 6;
    int trackX = panelX + panelW - 8 - barW;
    // The track lies inside the list's horizontal range, so it is tested first; otherwise a click
    // on it would select a row.
    if (mouseX >= trackX && mouseX <= trackX + barW && mouseY >= listY && mouseY < listY + listH) {
      int total = filteredTriggers.size();
      if (total > maxVisible) {
        int thumbH = Math.max(12, (int)((float)listH * (float)maxVisible / (float)total));
        int thumbMax = listH - thumbH;
        // compute thumb center based on mouseY
        double rel = (mouseY - listY - thumbH / 2.0) / Math.max(1, thumbMax);
        rel = Math.max(0.0, Math.min(1.0, rel));
        int maxScroll = total - maxVisible;
        scroll = (int)Math.round(rel * maxScroll);
        draggingScrollbar = true;
        return true;
      }
    }
    // check list clicks
    if (mouseX >= panelX + 8 && mouseX <= panelX + panelW - 8 && mouseY >= listY && mouseY < listY + listH) {
      // Row index is the pointer's offset inside the list divided by 15, plus scroll; clicks below
      // the last match fall out of range and go to the parent class.
      int idx = scroll + ((int)mouseY - listY) / lineH;
      if (idx >= 0 && idx < filteredTriggers.size()) {
        onSelect.accept(filteredTriggers.get(idx));
        // The callback runs before the parent screen is restored.
        this.f_96541_.m_91152_(parent);
        return true;
      }
    }
    return super.m_6375_(mouseX, mouseY, button);
  }

  @Override
  public boolean m_6050_(double mouseX, double mouseY, double delta) {
    int panelW = 300; int panelH = 400;
    int panelX = this.f_96543_ / 2 - panelW / 2;
    int panelY = this.f_96544_ / 2 - panelH / 2;
    if (mouseX >= panelX && mouseX <= panelX + panelW && mouseY >= panelY && mouseY <= panelY + panelH) {
      // Moves one row per wheel event whatever the size of delta; only the lower bound applies
      // here, and the next render applies the upper one.
      scroll = (int)Math.max(0, scroll - Math.signum(delta));
      return true;
    }
    // Wheel events outside the panel return false without reaching the parent class.
    return false;
  }

  @Override
  public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
    if (!draggingScrollbar) return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    int panelW = 300; int panelH = 400;
    int panelX = this.f_96543_ / 2 - panelW / 2;
    int panelY = this.f_96544_ / 2 - panelH / 2;
    int listY = panelY + 60; int listH = panelH - 100; int lineH = 15;
    int maxVisible = Math.max(1, listH / lineH);
    int total = filteredTriggers.size();
    if (total > maxVisible) {
      int thumbH = Math.max(12, (int)((float)listH * (float)maxVisible / (float)total));
      int thumbMax = listH - thumbH;
      // Uses the same mapping as the press handler, so dragging keeps the thumb centred under the
      // pointer.
      double rel = (mouseY - listY - thumbH / 2.0) / Math.max(1, thumbMax);
      rel = Math.max(0.0, Math.min(1.0, rel));
      int maxScroll = total - maxVisible;
      scroll = (int)Math.round(rel * maxScroll);
      return true;
    }
    return false;
  }

  @Override
  public boolean m_6348_(double mouseX, double mouseY, int button) {
    // Ends a drag begun on the track and consumes the release; the next render also switches the
    // thumb back to its idle colour.
    if (draggingScrollbar) {
      draggingScrollbar = false;
      return true;
    }
    return super.m_6348_(mouseX, mouseY, button);
  }

  @Override
  public boolean m_7043_() { return false; }

  @Override
  public void m_7379_() { this.f_96541_.m_91152_(parent); }
}
