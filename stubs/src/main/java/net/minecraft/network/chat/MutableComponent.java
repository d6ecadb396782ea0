// Stand-in for Minecraft's MutableComponent, literal text only (Minecraft is not served by any reachable registry).
package net.minecraft.network.chat;

import java.util.*;
import java.util.function.*;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    /**
     * This stub holds only literal text, whereas Minecraft's MutableComponent is built from
     * ComponentContents, so translatable, score and other contents cannot be made here.
     */
    public MutableComponent(String text) { this.text = text == null ? "" : text; }

    @Override public String getContentsText() { return text; }
    @Override public Style m_7383_() { return style; }
    @Override public List<Component> m_7360_() { return siblings; }

    /** setStyle */
    public MutableComponent m_6270_(Style style) { this.style = style; return this; }
    /** append(Component) */
    public MutableComponent m_7220_(Component sibling) { siblings.add(sibling); return this; }
    /** append(String) */
    public MutableComponent m_130946_(String text) { return m_7220_(Component.m_237113_(text)); }
    /** withStyle(UnaryOperator) */
    public MutableComponent m_130938_(UnaryOperator<Style> modifier) { return m_6270_(modifier.apply(style)); }
    /** withStyle(ChatFormatting) */
    public MutableComponent m_130940_(net.minecraft.ChatFormatting format) { return m_6270_(style.m_131157_(format)); }
    /** withStyle(ChatFormatting...) */
    public MutableComponent m_130944_(net.minecraft.ChatFormatting... formats) { return m_6270_(style.m_131152_(formats)); }

    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent c && text.equals(c.text) && style.equals(c.style) && siblings.equals(c.siblings);
    }
    @Override public int hashCode() { return Objects.hash(text, style, siblings); }
    @Override public String toString() {
        return "literal{" + text + "}" + (style.m_131179_() ? "" : "[style=" + style + "]") + (siblings.isEmpty() ? "" : "[siblings=" + siblings + "]");
    }
}
