// Stand-in for Minecraft's Component, literal text only (Minecraft is not served by any reachable registry).
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.FormattedCharSink;

public interface Component extends FormattedText {
    /** The literal text of this component alone (host side; the real game keeps ComponentContents). */
    String getContentsText();
    /** getStyle */
    Style m_7383_();
    /** getSiblings */
    List<Component> m_7360_();

    /** The text of this component followed by that of its siblings, depth first. */
    @Override
    default String getString() {
        StringBuilder sb = new StringBuilder(getContentsText());
        for (Component sibling : m_7360_()) sb.append(sibling.getString());
        return sb.toString();
    }

    /** literal */
    static MutableComponent m_237113_(String text) { return new MutableComponent(text); }
    /** empty */
    static MutableComponent m_237119_() { return new MutableComponent(""); }
    /** copy: same text, style and (shared) siblings */
    default MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(getContentsText()).m_6270_(m_7383_());
        for (Component sibling : m_7360_()) copy.m_7220_(sibling);
        return copy;
    }
    /** plainCopy: same text, no style, no siblings */
    default MutableComponent m_6879_() { return new MutableComponent(getContentsText()); }

    /** getVisualOrderText: every code point with its resolved style (a child's style over its parent's). */
    default FormattedCharSequence m_7532_() { return sink -> accept(sink, Style.f_131099_, new int[1]); }

    /**
     * Each code point reaches the sink unchanged here, whereas Minecraft's visual order text goes
     * through StringDecomposer, which also reads § formatting codes in the text as style changes.
     */
    private boolean accept(FormattedCharSink sink, Style parent, int[] position) {
        Style style = m_7383_().m_131146_(parent);
        String text = getContentsText();
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (!sink.m_6411_(position[0]++, style, cp)) return false;
            i += Character.charCount(cp);
        }
        for (Component sibling : m_7360_()) if (!sibling.accept(sink, style, position)) return false;
        return true;
    }
}
