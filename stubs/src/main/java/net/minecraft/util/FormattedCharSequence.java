// Stand-in for Minecraft's FormattedCharSequence (Minecraft is not served by any reachable registry).
package net.minecraft.util;

import java.util.List;
import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    /** accept: feeds each code point with its style to the sink; false when the sink stopped early. */
    boolean m_13731_(FormattedCharSink sink);

    /** forward(text, style) */
    static FormattedCharSequence m_13714_(String text, Style style) {
        return sink -> {
            // pos counts code points, whereas the game passes the char index, so the two differ
            // after any surrogate pair.
            for (int i = 0, pos = 0; i < text.length(); pos++) {
                int cp = text.codePointAt(i);
                if (!sink.m_6411_(pos, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    /** The parts one after another (host side). */
    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        return sink -> {
            for (FormattedCharSequence part : parts) if (!part.m_13731_(sink)) return false;
            return true;
        };
    }
}
