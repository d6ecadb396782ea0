/*
 * Edits one ARGB int, color, that every control reads and writes. A palette click replaces the RGB
 * bits but keeps alpha. A press on a channel bar sets that channel's byte from the pointer x and
 * keeps following the pointer until release. Hex text that parses replaces the whole value.
 * Changes made by the palette or the bars go back into the hex field through setHex, while
 * updatingHex keeps that write from being parsed again. All positions derive from left and top, so
 * the drawing and hit-testing formulas must change together.
 */
package org.braretec.questory.client.gui;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.questory.theme.property.ColorProperty;

/**
 * Picks an ARGB colour: a palette, one bar per channel (click or drag) and a hex field. Done hands
 * the colour to the callback (which decides the next screen); Cancel and Escape return to the
 * parent unchanged.
 */
public class ColorPickerScreen extends Screen {
    private static final int[] PALETTE = {
        0xFF000000, 0xFF0000AA, 0xFF00AA00, 0xFF00AAAA, 0xFFAA0000, 0xFFAA00AA, 0xFFFFAA00, 0xFFAAAAAA,
        0xFF555555, 0xFF5555FF, 0xFF55FF55, 0xFF55FFFF, 0xFFFF5555, 0xFFFF55FF, 0xFFFFFF55, 0xFFFFFFFF
    };
    private static final String[] CHANNELS = {"A", "R", "G", "B"};
    private static final int BAR_W = 128, BAR_H = 10, CELL = 14;

    private final Screen parent;
    private final Consumer<Integer> callback;
    private int color;
    private EditBox hexBox;
    /**
     * True only while setHex writes the field, so the text responder skips that self-made change.
     */
    private boolean updatingHex;
    /**
     * Index of the bar being dragged (0 for A through 3 for B), or -1 when no drag is active.
     */
    private int draggingChannel = -1;
    private int left, top;

    public ColorPickerScreen(Screen parent, int color, Consumer<Integer> callback) {
        super(Component.m_237113_("Pick Colour"));
        this.parent = parent;
        this.color = color;
        this.callback = callback;
    }

    @Override
    protected void m_7856_() {
        // left and top are recomputed here from f_96543_ and f_96544_, and every widget, swatch
        // and bar position below is an offset from them.
        left = this.f_96543_ / 2 - 110;
        top = this.f_96544_ / 2 - 80;
        hexBox = new EditBox(this.f_96547_, left + 60, top + 110, 90, 18, Component.m_237113_("Hex"));
        hexBox.m_94199_(10);
        setHex();
        hexBox.m_94151_(text -> {
            if (updatingHex) return;
            // Text that parseColor rejects (null) leaves color as it was, so a half-typed value
            // does not reset the colour.
            Integer c = ColorProperty.parseColor(text);
            if (c != null) color = c;
        });
        this.m_142416_(hexBox);
        this.m_142416_(Button.m_253074_(Component.m_237113_("Done"), b -> {
            // With a callback, only the callback runs and no screen change happens here; without
            // one, Done returns to parent just as Cancel does.
            if (callback != null) callback.accept(color);
            else if (this.f_96541_ != null) this.f_96541_.m_91152_(parent);
        }).m_252987_(left + 20, top + 136, 80, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), b -> this.m_7379_())
                .m_252987_(left + 120, top + 136, 80, 20).m_253136_());
    }

    private void setHex() {
        updatingHex = true;
        hexBox.m_94144_(String.format("#%08X", color));
        updatingHex = false;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        g.m_280509_(left - 6, top - 20, left + 226, top + 162, 0xE0202020);
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, top - 14, 0xFFFFFFFF);

        for (int i = 0; i < PALETTE.length; i++) {
            // Index i maps to column i % 8 and row i / 8 with a 16-pixel step, e.g. entry 9 sits
            // at left + 16, top + 16; the click handler repeats this formula.
            int x = left + (i % 8) * (CELL + 2), y = top + (i / 8) * (CELL + 2);
            g.m_280509_(x, y, x + CELL, y + CELL, PALETTE[i]);
        }
        // Preview over a checker so alpha shows
        int px = left + 140, py = top;
        for (int i = 0; i < 4; i++) for (int j = 0; j < 4; j++) {
            g.m_280509_(px + i * 16, py + j * 8, px + i * 16 + 16, py + j * 8 + 8, ((i + j) & 1) == 0 ? 0xFFCCCCCC : 0xFF888888);
        }
        g.m_280509_(px, py, px + 64, py + 30, color);

        for (int ch = 0; ch < 4; ch++) {
            int y = barY(ch);
            // shift selects the channel's byte: 24 for A, 16 for R, 8 for G, 0 for B.
            int shift = 24 - ch * 8;
            g.m_280488_(this.f_96547_, CHANNELS[ch], left, y + 1, 0xFFFFFFFF);
            for (int s = 0; s < BAR_W; s += 2) {
                // Strips are two pixels wide, 64 per bar; s = 126 gives 126 * 255 / 127 = 253, so
                // the last strip stops just short of 255.
                int v = s * 255 / (BAR_W - 1);
                // The alpha bar keeps the current RGB and sweeps alpha; the other bars replace
                // only their own byte and force alpha to 0xFF, so their gradient stays visible
                // even when color is transparent.
                int c = ch == 0 ? (v << 24) | (color & 0xFFFFFF) : (color & ~(0xFF << shift)) | (v << shift) | 0xFF000000;
                g.m_280509_(left + 12 + s, y, left + 14 + s, y + BAR_H, c);
            }
            int v = (color >>> shift) & 0xFF;
            int mx = left + 12 + v * (BAR_W - 1) / 255;
            g.m_280509_(mx - 1, y - 1, mx + 2, y + BAR_H + 1, 0xFFFFFFFF);
            g.m_280488_(this.f_96547_, String.valueOf(v), left + 16 + BAR_W, y + 1, 0xFFFFFFFF);
        }
        g.m_280488_(this.f_96547_, "Hex:", left, top + 115, 0xFFFFFFFF);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private int barY(int channel) {
        // Bars start at top + 38, below the two palette rows that end at top + 30, and repeat
        // every 17 pixels, so the 10-pixel bars never overlap.
        return top + 38 + channel * 17;
    }

    private int channelAt(double mx, double my) {
        for (int ch = 0; ch < 4; ch++) {
            int y = barY(ch);
            if (mx >= left + 10 && mx <= left + 14 + BAR_W && my >= y && my < y + BAR_H) return ch;
        }
        return -1;
    }

    private void setChannel(int ch, double mx) {
        // Example: mx = left + 76 gives round(64 * 255 / 127) = 129; mx = left + 10, inside the
        // hit area, gives -4, which is then clamped to 0.
        int v = (int) Math.round((mx - left - 12) * 255.0 / (BAR_W - 1));
        v = Math.max(0, Math.min(255, v));
        int shift = 24 - ch * 8;
        // Clears the channel's byte and ORs in v, e.g. 0x12345678 with R set to 0x80 becomes
        // 0x12805678; for alpha, v << 24 is negative as an int but the bits are right.
        color = (color & ~(0xFF << shift)) | (v << shift);
        setHex();
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        if (button == 0) {
            for (int i = 0; i < PALETTE.length; i++) {
                int x = left + (i % 8) * (CELL + 2), y = top + (i / 8) * (CELL + 2);
                if (mx >= x && mx < x + CELL && my >= y && my < y + CELL) {
                    // Keeps the current alpha and takes only the swatch's RGB, e.g. 0x80123456
                    // plus swatch 0xFF5555FF gives 0x805555FF.
                    color = (color & 0xFF000000) | (PALETTE[i] & 0xFFFFFF);
                    setHex();
                    return true;
                }
            }
            int ch = channelAt(mx, my);
            if (ch >= 0) {
                // Recording the channel lets later drag calls keep moving it even after the
                // pointer leaves the bar.
                draggingChannel = ch;
                setChannel(ch, mx);
                return true;
            }
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        if (draggingChannel >= 0) {
            setChannel(draggingChannel, mx);
            return true;
        }
        return super.m_7979_(mx, my, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        // Ends any bar drag on every release, whatever the button.
        draggingChannel = -1;
        return super.m_6348_(mx, my, button);
    }

    @Override
    public void m_7379_() {
        // Returns to parent without calling the callback, so the picked colour is discarded; the
        // Cancel button calls this too.
        if (this.f_96541_ != null) this.f_96541_.m_91152_(parent);
    }
}
