/*
 * Lets the user browse every id in an entity registry, pick one, set icon transform values, or
 * build a timed sequence of frame strings, then passes the resulting icon string to a callback and
 * returns to the parent screen. The init method lays out a list column and a control column,
 * creates the widgets, loads and sorts the ids, and parses a seed of the form
 * entity:id;key=value;... back into the selection and the transform boxes. The render method
 * re-filters the list when the search text changes and draws the list and a live preview through
 * QuestIconRenderer. The click and scroll handlers share listScroll, filtered and selected with
 * rendering. applySelection builds either a rotate:interval|frame|... string from the frames or an
 * entity string through buildIconString.
 */
package org.braretec.questory.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class EntityPickerScreen extends Screen {

    /**
     * Restored by OK and by Cancel; only OK calls onOk first.
     */
    private final Screen parent;
    private final Consumer<String> onOk;
    /**
     * Never null because the constructor turns a null seed into an empty string; OK returns it
     * unchanged when nothing is selected outside sequence mode.
     */
    private final String initial;

    /**
     * Clamped to 8..128 by the constructor (for example 200 becomes 128 and 4 becomes 8) and used
     * only as the starting text of the icon size box.
     */
    private final int suggestedIconPx; // default px size for icon preview (matches graph icon)

    private EditBox searchBox;
    // Transform inputs
    private EditBox fitBox;
    private EditBox minBox;
    private EditBox maxBox;
    private EditBox spinBox;
    private EditBox bobBox;
    private EditBox bobSpeedBox;
    private EditBox iconSizeBox;

    /**
     * When true and frames is non-empty, OK and the preview use the frame list instead of the
     * selected entity.
     */
    private boolean seqMode = false;
    private Button seqToggleBtn;
    private EditBox intervalBox;
    private EditBox manualFrameBox;
    private Button addCurrentBtn;
    private Button addManualBtn;
    private Button removeFrameBtn;
    private Button upFrameBtn;
    private Button downFrameBtn;
    private Button clearFramesBtn;
    /**
     * Ordered frame strings: "+Current" appends entity:<selected id>, "+Add" appends the trimmed
     * manual text as typed, and OK and the preview join them in this order.
     */
    private java.util.List<String> frames = new java.util.ArrayList<>();
    private int framesScroll = 0;
    /**
     * Index into frames used by the delete, up and down buttons; -1 means no frame is selected,
     * and only the add buttons set it to a real index.
     */
    private int framesSel = -1;

    /**
     * all holds every registry id sorted by string, filtered holds those matching the search text,
     * and selected may stay set even when it is not in filtered.
     */
    private List<ResourceLocation> all = new ArrayList<>();
    private List<ResourceLocation> filtered = new ArrayList<>();
    private ResourceLocation selected = null;

    /**
     * Index in filtered of the top visible row, kept within 0 to filtered.size() minus
     * visibleRows().
     */
    private int listScroll = 0;
    /**
     * Starts as null so the first render always differs from the search text and runs
     * updateFiltered.
     */
    private String lastQuery = null;

    private static final int PAD = 12;
    private int listX, listY, listW, listH;
    private int rightX, rightY, rightW, rightH;

    public EntityPickerScreen(Screen parent, String seed, Consumer<String> onOk) {
        // Uses 42 px as the default icon size.
        this(parent, seed, onOk, 42);
    }

    public EntityPickerScreen(Screen parent, String seed, Consumer<String> onOk, int suggestedIconPx) {
        super(Component.m_237113_("Entity Browser"));
        this.parent = parent;
        this.onOk = onOk;
        this.initial = seed == null ? "" : seed;
        this.suggestedIconPx = Math.max(8, Math.min(128, suggestedIconPx));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Layout columns
        listX = PAD;
        listY = 48;
        // Example with a width of 400: listW = (400 - 36) * 0.55 = 200, so rightX = 12 + 200 + 12
        // = 224 and rightW = 400 - 224 - 12 = 164.
        listW = (int)((f_96543_ - PAD*3) * 0.55);
        // The 30 pixels left at the bottom keep the list clear of the OK and Cancel row at height
        // - 26.
        listH = f_96544_ - listY - PAD - 30;

        rightX = listX + listW + PAD;
        rightY = 36;
        rightW = f_96543_ - rightX - PAD;
        rightH = f_96544_ - rightY - PAD - 30;

        // Search box
        searchBox = new EditBox(f_96547_, listX, 18, listW, 18, Component.m_237113_("Search entities..."));
        searchBox.m_94199_(200);
        searchBox.m_94144_("");
        m_142416_(searchBox);

        // Buttons
        int by = f_96544_ - 26;
        m_142416_(Button.m_253074_(Component.m_237113_("OK"), b -> applySelection()).m_252987_(f_96543_/2 - 60, by, 56, 20).m_253136_());
        // Cancel switches back to the parent without calling onOk, so the caller keeps its old
        // value.
        m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), b -> f_96541_.m_91152_(parent)).m_252987_(f_96543_/2 + 4, by, 56, 20).m_253136_());

        // Icon size input (matches graph icon sizing)
        int fy = rightY + 100;
        iconSizeBox = new EditBox(f_96547_, rightX, fy, 60, 18, Component.m_237113_("icon px"));
        iconSizeBox.m_94144_(Integer.toString(suggestedIconPx));
        // Each hint call sits in a try block that ignores any Throwable, so the box is still added
        // if the call fails.
        try { iconSizeBox.m_257771_(Component.m_237113_("icon px")); } catch (Throwable ignored) {}
        m_142416_(iconSizeBox);
        // Quick size presets
        int presetX = rightX + 66;
        // The presets only overwrite the text; render reads and clamps the size every frame.
        m_142416_(Button.m_253074_(Component.m_237113_("32"), b -> iconSizeBox.m_94144_("32")).m_252987_(presetX, fy, 28, 18).m_253136_());
        presetX += 30;
        m_142416_(Button.m_253074_(Component.m_237113_("42"), b -> iconSizeBox.m_94144_("42")).m_252987_(presetX, fy, 28, 18).m_253136_());
        presetX += 30;
        m_142416_(Button.m_253074_(Component.m_237113_("64"), b -> iconSizeBox.m_94144_("64")).m_252987_(presetX, fy, 28, 18).m_253136_());

        // Transform controls (Fit/Min/Max, Spin/Bob/BobSpeed)
        fy += 22;
        // Each column is at least 60 wide; with rightW 164, 164 / 3 - 8 = 46 rises to 60, so the
        // three boxes span 192 pixels.
        int colW = Math.max(60, rightW/3 - 8);
        fitBox = new EditBox(f_96547_, rightX, fy, colW, 18, Component.m_237113_("fit"));
        minBox = new EditBox(f_96547_, rightX + colW + 6, fy, colW, 18, Component.m_237113_("min"));
        maxBox = new EditBox(f_96547_, rightX + (colW+6)*2, fy, colW, 18, Component.m_237113_("max"));
        try { fitBox.m_257771_(Component.m_237113_("0.1 - 2.0")); } catch (Throwable ignored) {}
        try { minBox.m_257771_(Component.m_237113_("min scale")); } catch (Throwable ignored) {}
        try { maxBox.m_257771_(Component.m_237113_("max scale")); } catch (Throwable ignored) {}
        fy += 22;
        spinBox = new EditBox(f_96547_, rightX, fy, colW, 18, Component.m_237113_("spin"));
        bobBox = new EditBox(f_96547_, rightX + colW + 6, fy, colW, 18, Component.m_237113_("bob"));
        bobSpeedBox = new EditBox(f_96547_, rightX + (colW+6)*2, fy, colW, 18, Component.m_237113_("bob_speed"));
        try { spinBox.m_257771_(Component.m_237113_("deg/tick")); } catch (Throwable ignored) {}
        try { bobBox.m_257771_(Component.m_237113_("px")); } catch (Throwable ignored) {}
        try { bobSpeedBox.m_257771_(Component.m_237113_("speed")); } catch (Throwable ignored) {}

        m_142416_(fitBox);
        m_142416_(minBox);
        m_142416_(maxBox);
        m_142416_(spinBox);
        m_142416_(bobBox);
        m_142416_(bobSpeedBox);

        // Sequence builder controls
        int seqY = fy + 22 + 22 + 72; // below presets
        seqToggleBtn = Button.m_253074_(Component.m_237113_("Sequence: Off"), b -> {
            seqMode = !seqMode;
            seqToggleBtn.m_93666_(Component.m_237113_(seqMode ? "Sequence: On" : "Sequence: Off"));
        }).m_252987_(rightX, seqY, 120, 18).m_253136_();
        m_142416_(seqToggleBtn);

        intervalBox = new EditBox(f_96547_, rightX + 126, seqY, 40, 18, Component.m_237113_("ticks"));
        intervalBox.m_94144_("20");
        try { intervalBox.m_257771_(Component.m_237113_("ticks")); } catch (Throwable ignored) {}
        m_142416_(intervalBox);

        manualFrameBox = new EditBox(f_96547_, rightX + 170, seqY, Math.max(60, rightW - 170 - 4), 18, Component.m_237113_("manual frame"));
        manualFrameBox.m_94144_("");
        m_142416_(manualFrameBox);

        int btnY = seqY + 22;
        // Does nothing without a selection; otherwise the new frame becomes the selected frame.
        addCurrentBtn = Button.m_253074_(Component.m_237113_("+Current"), b -> { if (selected != null) { frames.add("entity:" + selected.toString()); framesSel = frames.size() - 1; } })
                .m_252987_(rightX, btnY, 68, 18).m_253136_();
        // Empty text after trimming is ignored; anything else is stored without checks.
        addManualBtn = Button.m_253074_(Component.m_237113_("+Add"), b -> { String v = manualFrameBox.m_94155_().trim(); if (!v.isEmpty()) { frames.add(v); framesSel = frames.size() - 1; } })
                .m_252987_(rightX + 72, btnY, 48, 18).m_253136_();
        // Removing a frame clears framesSel, so a frame must be added again before up or down act.
        removeFrameBtn = Button.m_253074_(Component.m_237113_("-Del"), b -> { if (framesSel >= 0 && framesSel < frames.size()) { frames.remove(framesSel); framesSel = -1; } })
                .m_252987_(rightX + 124, btnY, 44, 18).m_253136_();
        // Moves the selected frame one place earlier by removing and reinserting it, and framesSel
        // follows it; the first frame cannot move up.
        upFrameBtn = Button.m_253074_(Component.m_237113_("Up"), b -> { if (framesSel > 0) { String s = frames.remove(framesSel); framesSel--; frames.add(framesSel, s); } })
                .m_252987_(rightX + 172, btnY, 36, 18).m_253136_();
        // The last frame cannot move down; otherwise the frame is reinserted one index later and
        // framesSel follows it.
        downFrameBtn = Button.m_253074_(Component.m_237113_("Down"), b -> { if (framesSel >= 0 && framesSel < frames.size()-1) { String s = frames.remove(framesSel); framesSel++; frames.add(framesSel, s); } })
                .m_252987_(rightX + 212, btnY, 44, 18).m_253136_();
        clearFramesBtn = Button.m_253074_(Component.m_237113_("Clear"), b -> { frames.clear(); framesSel = -1; })
                .m_252987_(rightX + 260, btnY, 48, 18).m_253136_();
        m_142416_(addCurrentBtn);
        m_142416_(addManualBtn);
        m_142416_(removeFrameBtn);
        m_142416_(upFrameBtn);
        m_142416_(downFrameBtn);
        m_142416_(clearFramesBtn);

        // Populate
        all = new ArrayList<>();
        // Rebuilds the id list on every init so the list matches the registry's current keys.
        for (ResourceLocation id : BuiltInRegistries.f_256780_.m_6566_()) {
            all.add(id);
        }
        // Sorting by the full string orders by namespace first, then path.
        all.sort(Comparator.comparing(ResourceLocation::toString));

        // Preselect if initial
        if (initial.startsWith("entity:")) {
            try {
                String raw = initial.substring("entity:".length()).trim();
                int semi = raw.indexOf(';');
                String idStr = semi >= 0 ? raw.substring(0, semi).trim() : raw;
                ResourceLocation sel = new ResourceLocation(idStr);
                // The id is selected only if the registry contains it; the transform boxes are
                // filled either way.
                if (BuiltInRegistries.f_256780_.m_7804_(sel)) selected = sel;

                // Parse transforms
                if (semi >= 0) {
                    String rest = raw.substring(semi+1);
                    Map<String,String> mods = new HashMap<>();
                    for (String part : rest.split(";")) {
                        String s = part.trim();
                        if (s.isEmpty()) continue;
                        int eq = s.indexOf('=');
                        // Parts without '=' or with an empty key, such as "=5", are skipped.
                        if (eq > 0) {
                            // Keys are lowercased so matching ignores case, and a repeated key
                            // keeps its last value.
                            mods.put(s.substring(0, eq).trim().toLowerCase(Locale.ROOT), s.substring(eq+1).trim());
                        }
                    }
                    // Keys missing from the seed leave their box empty, and buildIconString then
                    // omits them.
                    fitBox.m_94144_(mods.getOrDefault("fit", ""));
                    minBox.m_94144_(mods.getOrDefault("min", ""));
                    maxBox.m_94144_(mods.getOrDefault("max", ""));
                    spinBox.m_94144_(mods.getOrDefault("spin", ""));
                    bobBox.m_94144_(mods.getOrDefault("bob", ""));
                    bobSpeedBox.m_94144_(mods.getOrDefault("bob_speed", ""));
                }
            } catch (Exception ignored) {}
        }

        // Runs once with the empty search so the list shows every id right away.
        updateFiltered();
    }

    private void updateFiltered() {
        String q = searchBox == null ? "" : searchBox.m_94155_().trim().toLowerCase(Locale.ROOT);
        filtered = new ArrayList<>();
        for (ResourceLocation id : all) {
            // Matching is a case-insensitive substring test on the full id string, and an empty
            // query keeps every id.
            if (!q.isEmpty() && !id.toString().toLowerCase(Locale.ROOT).contains(q)) continue;
            filtered.add(id);
        }
        if (selected != null && !filtered.contains(selected)) {
            // selection is kept even when filtered out
        }
        // Clamp scroll
        listScroll = Math.max(0, Math.min(listScroll, Math.max(0, filtered.size() - visibleRows())));
    }

    private int visibleRows() {
        // Rows are 18 pixels tall, and at least one row is reported even for a very short list.
        return Math.max(1, listH / 18);
    }

    private void applySelection() {
        String result;
        // In sequence mode with no frames, OK falls back to the single-entity result.
        if (seqMode && !frames.isEmpty()) {
            int interval;
            // Text that is not a number gives 20 ticks, and values below 1 become 1.
            try { interval = Math.max(1, Integer.parseInt(intervalBox.m_94155_().trim())); } catch (Exception e) { interval = 20; }
            // Example: interval 20 with frames entity:minecraft:pig and entity:minecraft:cow gives
            // "rotate:20|entity:minecraft:pig|entity:minecraft:cow".
            StringBuilder sb = new StringBuilder("rotate:").append(interval).append('|');
            for (int i = 0; i < frames.size(); i++) {
                if (i>0) sb.append('|');
                sb.append(frames.get(i));
            }
            result = sb.toString();
        } else {
            result = selected != null ? buildIconString(selected) : initial;
        }
        onOk.accept(result);
        // The callback runs before switching back to the parent, so the parent sees the new value
        // when it returns.
        f_96541_.m_91152_(parent);
    }

    private String buildIconString(ResourceLocation id) {
        java.util.List<String> mods = new java.util.ArrayList<>();
        // Each box is trimmed and skipped when empty; values are copied as typed without range
        // checks.
        String fit = fitBox.m_94155_().trim();
        if (!fit.isEmpty()) mods.add("fit=" + fit);
        String min = minBox.m_94155_().trim();
        if (!min.isEmpty()) mods.add("min=" + min);
        String max = maxBox.m_94155_().trim();
        if (!max.isEmpty()) mods.add("max=" + max);
        String spin = spinBox.m_94155_().trim();
        if (!spin.isEmpty()) mods.add("spin=" + spin);
        String bob = bobBox.m_94155_().trim();
        if (!bob.isEmpty()) mods.add("bob=" + bob);
        String bobSp = bobSpeedBox.m_94155_().trim();
        if (!bobSp.isEmpty()) mods.add("bob_speed=" + bobSp);
        // With no values the result is just "entity:<id>"; otherwise, for example,
        // "entity:minecraft:pig; fit=1.2; spin=3", the same form init parses.
        if (mods.isEmpty()) return "entity:" + id.toString();
        StringBuilder sb = new StringBuilder("entity:").append(id.toString());
        sb.append("; ");
        for (int i=0;i<mods.size();i++) {
            if (i>0) sb.append("; ");
            sb.append(mods.get(i));
        }
        return sb.toString();
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Widgets get the click first, so buttons and boxes over the screen are never treated as
        // list clicks.
        if (super.m_6375_(mx, my, button)) return true;
        // Left list click for selection
        if (mx >= listX && mx <= listX + listW && my >= listY && my <= listY + listH) {
            // Example: with listScroll 5, a click 40 pixels below listY gives row 2 and selects
            // filtered entry 7.
            int row = (int)((my - listY) / 18);
            int idx = listScroll + row;
            if (idx >= 0 && idx < filtered.size()) {
                this.selected = filtered.get(idx);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        if (mx >= listX && mx <= listX + listW && my >= listY && my <= listY + listH) {
            // Each scroll event moves one row, up for a positive delta and down for a negative
            // one, clamped like updateFiltered.
            listScroll = Math.max(0, Math.min(listScroll - (int)Math.signum(delta), Math.max(0, filtered.size() - visibleRows())));
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partialTick) {
        this.m_280273_(g);
        g.m_280430_(this.f_96547_, this.f_96539_, PAD, 12, 0xFFFFFFFF);

        // Search
        if (searchBox != null) {
            // refresh filter live
            String q = searchBox.m_94155_();
            // Comparing with lastQuery limits re-filtering to frames where the search text
            // changed.
            if (q != null && !q.equals(lastQuery)) {
                lastQuery = q;
                updateFiltered();
            }
        }

        // Left list frame
        g.m_280509_(listX, listY, listX + listW, listY + listH, 0xE0101010);
        g.m_280588_(listX, listY, listX + listW, listY + listH);
        // Render list items
        int vis = visibleRows();
        // Stops at the visible row count or at the end of filtered, whichever comes first.
        for (int i=0; i<vis && (listScroll + i) < filtered.size(); i++) {
            ResourceLocation id = filtered.get(listScroll + i);
            int y = listY + i*18;
            boolean hover = (mx >= listX && mx <= listX+listW && my >= y && my < y+18);
            boolean sel = id.equals(selected);
            // The selection colour wins over the hover colour on the same row.
            if (sel) {
                g.m_280509_(listX, y, listX+listW, y+18, 0xFF3A5A7A);
            } else if (hover) {
                g.m_280509_(listX, y, listX+listW, y+18, 0xFF2A2A2A);
            }
            g.m_280488_(this.f_96547_, id.toString(), listX+6, y+5, 0xFFFFFFFF);
        }
        g.m_280618_();

        // Preview area (right)
        g.m_280488_(this.f_96547_, "Preview:", rightX, rightY, 0xFFAAAAFF);
        // The preview square is at most 96 pixels and 20 pixels smaller than the narrower side of
        // the right column.
        int pv = Math.min(96, Math.min(rightW, rightH) - 20);
        int px = rightX + (rightW - pv)/2;
        int py = rightY + 20;
        g.m_280509_(px-2, py-2, px+pv+2, py+pv+2, 0xFF404040);
        // Render icon with current settings
        if (seqMode && !frames.isEmpty()) {
            int iconSize;
            // Text that is not a number gives 42, and values are clamped to 8..128; the icon is
            // centred, so a 42 px icon in a 96 px square sits 27 pixels in.
            try { iconSize = Math.max(8, Math.min(128, Integer.parseInt(iconSizeBox.m_94155_().trim()))); } catch (Exception e) { iconSize = 42; }
            int ix = px + (pv - iconSize)/2;
            int iy = py + (pv - iconSize)/2;
            int interval;
            try { interval = Math.max(1, Integer.parseInt(intervalBox.m_94155_().trim())); } catch (Exception e) { interval = 20; }
            StringBuilder sb = new StringBuilder("rotate:").append(interval).append('|');
            for (int i=0;i<frames.size();i++) { if (i>0) sb.append('|'); sb.append(frames.get(i)); }
            // Builds the same rotate string as applySelection, so the preview shows what OK would
            // return.
            try { QuestIconRenderer.render(g, sb.toString(), ix, iy, iconSize, false, false); } catch (Throwable ignored) {}
        } else if (selected != null) {
            try {
                int iconSize;
                try { iconSize = Math.max(8, Math.min(128, Integer.parseInt(iconSizeBox.m_94155_().trim()))); } catch (Exception e) { iconSize = 42; }
                int ix = px + (pv - iconSize)/2;
                int iy = py + (pv - iconSize)/2;
                // Uses buildIconString, so the preview applies the same transform values OK would
                // return.
                QuestIconRenderer.render(g, buildIconString(selected), ix, iy, iconSize, false, false);
            } catch (Throwable ignored) {}
        }

        // Labels for controls
        int colW = Math.max(60, rightW/3 - 8);
        // The label positions come from rightY alone, not from the widget positions set in init.
        int row1Y = rightY + 72 + 12;
        g.m_280488_(this.f_96547_, "Fit  Min  Max", rightX, row1Y, 0xFFCCCCCC);
        int row2Y = row1Y + 22 + 22;
        g.m_280488_(this.f_96547_, "Spin  Bob  Bob Speed", rightX, row2Y, 0xFFCCCCCC);

        // Help text
        int helpY = row2Y + 26;
        g.m_280488_(this.f_96547_, "Help:", rightX, helpY, 0xFFAAAAFF);
        g.m_280488_(this.f_96547_, "- Icon px: matches graph icon size (node*0.65)", rightX, helpY + 12, 0xFF888888);

        // Render widgets (buttons etc.)
        super.m_88315_(g, mx, my, partialTick);
    }
}
