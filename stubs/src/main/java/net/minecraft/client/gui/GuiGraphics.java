// Stand-in for Minecraft's GuiGraphics (Minecraft is the host; not served by any reachable registry).
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.*;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;

/** Draws nothing, but keeps every piece of text drawn on it (text without formatting codes, position after the pose transform, colour). */
public class GuiGraphics {
    public record DrawnText(String text, int x, int y, int color) {
        @Override public String toString() { return "(" + x + "," + y + ") " + text; }
    }
    /**
     * Nothing is drawn here: blits, fills, outlines, items and scissor calls are empty, and text
     * is only recorded, where Minecraft's GuiGraphics renders all of them.
     */
    private final PoseStack pose = new PoseStack();
    private final List<DrawnText> drawn = new ArrayList<>();
    public GuiGraphics() { }
    /** Host: the text drawn so far, in drawing order. */
    public List<DrawnText> drawnText() { return drawn; }
    private void text(String s, int x, int y, int color) {
        if (s == null || s.isEmpty()) return;
        // The recorded position passes through the current pose matrix, so translations that
        // callers push still apply. Formatting codes are stripped, and empty text is not recorded
        // at all.
        Vector3f p = pose.m_85850_().m_252922_().transformPosition(new Vector3f(x, y, 0));
        drawn.add(new DrawnText(s.replaceAll("\u00a7.", ""), Math.round(p.x), Math.round(p.y), color));
    }
    /** drawString(font, text, x, y, color, shadow). */
    public void m_280056_(Font a0, String a1, int a2, int a3, int a4, boolean a5) { text(a1, a2, a3, a4); }
    /** drawCenteredString(font, text, centreX, y, color). */
    public void m_280137_(Font a0, String a1, int a2, int a3, int a4) { if (a1 != null) text(a1, a2 - a0.m_92895_(a1) / 2, a3, a4); }
    /** blit(texture, x, y, u, v, w, h, texW, texH). */
    public void m_280163_(ResourceLocation a0, int a1, int a2, float a3, float a4, int a5, int a6, int a7, int a8) {}
    /** pose. */
    public PoseStack m_280168_() { return pose; }
    /** blit(texture, x, y, w, h, u, v, uW, vH, texW, texH). */
    public void m_280411_(ResourceLocation a0, int a1, int a2, int a3, int a4, float a5, float a6, int a7, int a8, int a9, int a10) {}
    /** drawString(font, component, x, y, color). */
    public void m_280430_(Font a0, Component a1, int a2, int a3, int a4) { text(a1.getString(), a2, a3, a4); }
    /** renderItem. */
    public void m_280480_(ItemStack a0, int a1, int a2) {}
    /** drawString(font, text, x, y, color). */
    public void m_280488_(Font a0, String a1, int a2, int a3, int a4) { text(a1, a2, a3, a4); }
    /** fill(x1, y1, x2, y2, color). */
    public void m_280509_(int a0, int a1, int a2, int a3, int a4) {}
    /** drawWordWrap(font, text, x, y, width, color). */
    public void m_280554_(Font a0, Component a1, int a2, int a3, int a4, int a5) {
        for (String line : a0.wrap(a1.getString(), a4)) { text(line, a2, a3, a5); a3 += 9; }
    }
    /** renderTooltip(font, text, mouseX, mouseY). */
    public void m_280557_(Font a0, Component a1, int a2, int a3) { text(a1.getString(), a2 + 12, a3 - 12, 0xFFFFFF); }
    /** enableScissor(x1, y1, x2, y2). */
    public void m_280588_(int a0, int a1, int a2, int a3) {}
    /** drawString(font, component, x, y, color, shadow). */
    public void m_280614_(Font a0, Component a1, int a2, int a3, int a4, boolean a5) { text(a1.getString(), a2, a3, a4); }
    /** disableScissor. */
    public void m_280618_() {}
    /** renderOutline(x, y, w, h, color). */
    public void m_280637_(int a0, int a1, int a2, int a3, int a4) {}
    /** drawString(font, sequence, x, y, color). */
    public void m_280648_(Font a0, FormattedCharSequence a1, int a2, int a3, int a4) { text(Font.text(a1), a2, a3, a4); }
    /** drawCenteredString(font, component, centreX, y, color). */
    public void m_280653_(Font a0, Component a1, int a2, int a3, int a4) { String s = a1.getString(); text(s, a2 - a0.m_92895_(s) / 2, a3, a4); }
    /** renderTooltip(font, lines, image, mouseX, mouseY). */
    public void m_280677_(Font a0, List<Component> a1, Optional<Object> a2, int a3, int a4) {
        // The tooltip goes 12 right of and 12 above the mouse, with no background and no shift to
        // keep it on screen, unlike Minecraft's tooltip positioner.
        int y = a4 - 12;
        for (int i = 0; i < a1.size(); i++) { text(a1.get(i).getString(), a3 + 12, y, 0xFFFFFF); y += i == 0 ? 12 : 10; }
    }
}
