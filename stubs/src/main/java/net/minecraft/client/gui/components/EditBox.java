// Stand-in for Minecraft's EditBox (Minecraft is the host; not served by any reachable registry): a one-line text field.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Typing at the cursor, Backspace/Delete, Left/Right/Home/End (with Shift to select), Ctrl+A; filter, length limit and responder. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32, cursor, anchor, textColor = 0xE0E0E0;
    private boolean bordered = true, editable = true;
    private Consumer<String> responder;
    private Predicate<String> filter = s -> true;
    private Component hint;

    public EditBox(Font a0, int a1, int a2, int a3, int a4, Component a5) { super(a1, a2, a3, a4, a5); font = a0; }

    /** charTyped: a printable character replaces the selection. */
    public boolean m_5534_(char a0, int a1) {
        if (!f_93624_ || !m_93696_() || !editable || a0 < ' ' || a0 == 127 || a0 == '\u00a7') return false;
        replaceSelection(String.valueOf(a0));
        return true;
    }

    /** keyPressed. */
    public boolean m_7933_(int a0, int a1, int a2) {
        // Minecraft's EditBox refuses every key when the box is not editable; here a read-only box
        // still takes Ctrl+A and cursor moves. Copy, cut, paste and Ctrl word jumps are not
        // handled.
        if (!f_93624_ || !m_93696_()) return false;
        boolean shift = (KeyboardHandler.modifiers() & 1) != 0, ctrl = (KeyboardHandler.modifiers() & 2) != 0;
        switch (a0) {
            case 65: if (!ctrl) return false; anchor = 0; cursor = value.length(); return true;
            case 259: case 261:
                if (!editable) return true;
                if (anchor == cursor) anchor = Math.max(0, Math.min(value.length(), cursor + (a0 == 259 ? -1 : 1)));
                replaceSelection("");
                return true;
            case 262: case 263: moveTo(cursor + (a0 == 262 ? 1 : -1), shift); return true;
            case 268: moveTo(0, shift); return true;
            case 269: moveTo(value.length(), shift); return true;
            default: return false;
        }
    }

    /**
     * A click sends the cursor to the end of the text, not to the character under the mouse as in
     * Minecraft.
     */
    @Override
    public void m_5716_(double mx, double my) { moveTo(value.length(), false); }

    /**
     * Only the text or the hint is drawn: no border, cursor, selection highlight or scrolling.
     */
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_() + (bordered ? 4 : 0), y = m_252907_() + (bordered ? (height - 8) / 2 : 0);
        if (value.isEmpty() && hint != null && !m_93696_()) g.m_280430_(font, hint, x, y, textColor);
        else g.m_280488_(font, value, x, y, editable ? textColor : 0x707070);
    }

    private void moveTo(int pos, boolean select) {
        cursor = Math.max(0, Math.min(value.length(), pos));
        if (!select) anchor = cursor;
    }

    private void replaceSelection(String text) {
        int from = Math.min(cursor, anchor), to = Math.max(cursor, anchor);
        text = text.substring(0, Math.max(0, Math.min(text.length(), maxLength - value.length() + (to - from))));
        String next = value.substring(0, from) + text + value.substring(to);
        if (!filter.test(next)) return;
        value = next;
        moveTo(from + text.length(), false);
        if (responder != null) responder.accept(value);
    }

    /** setHint. */
    public void m_257771_(Component a0) { hint = a0; }
    /** setValue: cut to the length limit, cursor to the end; refused by the filter. */
    public void m_94144_(String a0) {
        if (!filter.test(a0)) return;
        value = a0.length() > maxLength ? a0.substring(0, maxLength) : a0;
        moveTo(value.length(), false);
        if (responder != null) responder.accept(value);
    }
    /** setResponder. */
    public void m_94151_(Consumer<String> a0) { responder = a0; }
    /** setFilter. */
    public void m_94153_(Predicate<String> a0) { filter = a0; }
    /** getValue. */
    public String m_94155_() { return value; }
    /** setBordered. */
    public void m_94182_(boolean a0) { bordered = a0; }
    /** setEditable. */
    public void m_94186_(boolean a0) { editable = a0; }
    /** setVisible. */
    public void m_94194_(boolean a0) { f_93624_ = a0; }
    /** setMaxLength. */
    public void m_94199_(int a0) { maxLength = a0; if (value.length() > a0) m_94144_(value.substring(0, a0)); }
    /** setTextColor. */
    public void m_94202_(int a0) { textColor = a0; }
    /** Host: the cursor, the selected text, whether it can be edited. */
    public int getCursorPosition() { return cursor; }
    public String getHighlighted() { return value.substring(Math.min(cursor, anchor), Math.max(cursor, anchor)); }
    public boolean isEditable() { return editable; }
}
