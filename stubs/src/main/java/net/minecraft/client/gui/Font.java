// Stand-in for Minecraft's Font (Minecraft is the host; not served by any reachable registry).
package net.minecraft.client.gui;

import java.util.*;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Fixed glyph width: every character is 6 px wide (formatting codes take none), lines are 9 px high. */
public class Font {
    public static final int CHAR_WIDTH = 6;
    /** lineHeight. */
    public int f_92710_ = 9;
    public Font() { }
    /** width(FormattedCharSequence). */
    public int m_92724_(FormattedCharSequence a0) { return m_92895_(text(a0)); }
    /** plainSubstrByWidth(text, width): the longest head that fits. */
    public String m_92834_(String a0, int a1) { return m_92837_(a0, a1, false); }
    /** plainSubstrByWidth(text, width, tail): the longest head (or tail) that fits. */
    public String m_92837_(String a0, int a1, boolean a2) {
        int n = a0.length(), w = 0, i = 0;
        while (i < n) {
            int k = a2 ? n - 1 - i : i;
            char c = a0.charAt(k);
            if (!a2 && c == '\u00a7' && k + 1 < n) { i += 2; continue; }
            if (a2 && k > 0 && a0.charAt(k - 1) == '\u00a7') { i += 2; continue; }
            if (w + CHAR_WIDTH > a1) break;
            w += CHAR_WIDTH; i++;
        }
        i = Math.min(i, n);
        return a2 ? a0.substring(n - i) : a0.substring(0, i);
    }
    /** width(FormattedText). */
    public int m_92852_(Component a0) { return m_92895_(a0.getString()); }
    /** substrByWidth(FormattedText, width); the style is not kept. */
    public FormattedText m_92854_(Component a0, int a1) { return Component.m_237113_(m_92834_(a0.getString(), a1)); }
    /** width(String). */
    public int m_92895_(String a0) {
        // Bold text is no wider here, while Minecraft adds a pixel for each bold glyph.
        if (a0 == null) return 0;
        int w = 0;
        for (int i = 0; i < a0.length(); i++) {
            char c = a0.charAt(i);
            if (c == '\u00a7') { i++; continue; }
            if (!Character.isLowSurrogate(c)) w += CHAR_WIDTH;
        }
        return w;
    }
    /** split(FormattedText, width): word wrap at spaces (and at newlines); over-long words are broken; each character keeps its style. */
    public List<FormattedCharSequence> m_92923_(Component a0, int a1) {
        List<Style> styles = new ArrayList<>();
        a0.m_7532_().m_13731_((pos, style, cp) -> { for (int k = Character.charCount(cp); k > 0; k--) styles.add(style); return true; });
        String text = a0.getString();
        List<FormattedCharSequence> out = new ArrayList<>();
        int at = 0;
        for (String line : wrap(text, a1)) {
            out.add(sequence(line, styles.subList(at, at + line.length())));
            at += line.length();
            if (at < text.length() && (text.charAt(at) == ' ' || text.charAt(at) == '\n')) at++; // the space or newline the wrap dropped
        }
        return out;
    }
    /** Host: the lines split() gives, as plain strings. */
    public List<String> wrap(String text, int maxWidth) {
        List<String> out = new ArrayList<>();
        for (String rest : text.split("\n", -1)) {
            while (m_92895_(rest) > maxWidth) {
                int fit = Math.max(1, m_92834_(rest, maxWidth).length());
                int brk = rest.lastIndexOf(' ', fit);
                if (brk > 0) { out.add(rest.substring(0, brk)); rest = rest.substring(brk + 1); }
                else { out.add(rest.substring(0, fit)); rest = rest.substring(fit); }
            }
            out.add(rest);
        }
        return out;
    }
    /** Host: the characters of a sequence as a string. */
    public static String text(FormattedCharSequence seq) {
        StringBuilder sb = new StringBuilder();
        seq.m_13731_((pos, style, cp) -> { sb.appendCodePoint(cp); return true; });
        return sb.toString();
    }
    static FormattedCharSequence sequence(String s, List<Style> styles) {
        return new FormattedCharSequence() {
            @Override public boolean m_13731_(net.minecraft.util.FormattedCharSink sink) {
                for (int i = 0; i < s.length(); ) { int cp = s.codePointAt(i); if (!sink.m_6411_(i, styles.get(i), cp)) return false; i += Character.charCount(cp); }
                return true;
            }
            @Override public String toString() { return s; }
        };
    }
}
