// Stand-in for Minecraft's Style (immutable text styling; Minecraft is not served by any reachable registry).
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;

/**
 * Minecraft's Style also carries an insertion text and a font. This stub has neither, so withers,
 * applyTo, equals and hashCode cover only colour, the five flags and the two events.
 */
public class Style {
    /** EMPTY */
    public static final Style f_131099_ = new Style(null, null, null, null, null, null, null, null);
    private final TextColor color;
    private final Boolean bold, italic, underlined, strikethrough, obfuscated;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color; this.bold = bold; this.italic = italic; this.underlined = underlined;
        this.strikethrough = strikethrough; this.obfuscated = obfuscated; this.clickEvent = clickEvent; this.hoverEvent = hoverEvent;
    }

    /** withColor(TextColor) */
    public Style m_131148_(TextColor c) { return new Style(c, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent); }
    /** withColor(ChatFormatting) */
    public Style m_131140_(ChatFormatting f) { return m_131148_(f == null ? null : TextColor.m_131270_(f)); }
    /** withColor(int rgb) */
    public Style m_178520_(int rgb) { return m_131148_(TextColor.m_131266_(rgb)); }
    /** withBold */
    public Style m_131136_(Boolean b) { return new Style(color, b, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent); }
    /** withItalic */
    public Style m_131155_(Boolean b) { return new Style(color, bold, b, underlined, strikethrough, obfuscated, clickEvent, hoverEvent); }
    /** withUnderlined */
    public Style m_131162_(Boolean b) { return new Style(color, bold, italic, b, strikethrough, obfuscated, clickEvent, hoverEvent); }
    /** withStrikethrough */
    public Style m_178522_(Boolean b) { return new Style(color, bold, italic, underlined, b, obfuscated, clickEvent, hoverEvent); }
    /** withObfuscated */
    public Style m_178524_(Boolean b) { return new Style(color, bold, italic, underlined, strikethrough, b, clickEvent, hoverEvent); }
    /** withClickEvent */
    public Style m_131142_(ClickEvent e) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, e, hoverEvent); }
    /** withHoverEvent */
    public Style m_131144_(HoverEvent e) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, e); }

    /** applyFormat: a colour sets the colour, a format sets its flag, RESET gives EMPTY. */
    public Style m_131157_(ChatFormatting f) {
        return switch (f) {
            case OBFUSCATED -> m_178524_(true);
            case BOLD -> m_131136_(true);
            case STRIKETHROUGH -> m_178522_(true);
            case UNDERLINE -> m_131162_(true);
            case ITALIC -> m_131155_(true);
            case RESET -> f_131099_;
            default -> m_131140_(f);
        };
    }
    /** applyFormats */
    public Style m_131152_(ChatFormatting... formats) {
        Style s = this;
        for (ChatFormatting f : formats) s = s.m_131157_(f);
        return s;
    }
    /** applyTo: this style over a parent style (unset values come from the parent). */
    public Style m_131146_(Style parent) {
        if (this == f_131099_) return parent;
        if (parent == f_131099_) return this;
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold, italic != null ? italic : parent.italic,
            underlined != null ? underlined : parent.underlined, strikethrough != null ? strikethrough : parent.strikethrough,
            obfuscated != null ? obfuscated : parent.obfuscated, clickEvent != null ? clickEvent : parent.clickEvent,
            hoverEvent != null ? hoverEvent : parent.hoverEvent);
    }

    /** getColor */
    public TextColor m_131135_() { return color; }
    /** isBold */
    public boolean m_131154_() { return bold == Boolean.TRUE; }
    /** isItalic */
    public boolean m_131161_() { return italic == Boolean.TRUE; }
    /** isUnderlined */
    public boolean m_131171_() { return underlined == Boolean.TRUE; }
    /** isStrikethrough */
    public boolean m_131168_() { return strikethrough == Boolean.TRUE; }
    /** isObfuscated */
    public boolean m_131176_() { return obfuscated == Boolean.TRUE; }
    /** getClickEvent */
    public ClickEvent m_131182_() { return clickEvent; }
    /** getHoverEvent */
    public HoverEvent m_131186_() { return hoverEvent; }
    /** isEmpty */
    public boolean m_131179_() { return this == f_131099_ || equals(f_131099_); }

    @Override public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold) && Objects.equals(italic, s.italic)
            && Objects.equals(underlined, s.underlined) && Objects.equals(strikethrough, s.strikethrough) && Objects.equals(obfuscated, s.obfuscated)
            && Objects.equals(clickEvent, s.clickEvent) && Objects.equals(hoverEvent, s.hoverEvent);
    }
    @Override public int hashCode() { return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent); }
    @Override public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined + ", strikethrough=" + strikethrough
            + ", obfuscated=" + obfuscated + ", clickEvent=" + clickEvent + ", hoverEvent=" + hoverEvent + "}";
    }
}
