/*
 * Lays out and draws a tree of panel nodes into a GuiGraphics target in one recursive pass, and
 * records what later pointer queries need. render clears the per-frame state, then renderNode
 * applies visibility, hover overrides, transforms, shadow, background and border for each node and
 * dispatches on its type string to a layout or leaf renderer. Those renderers recurse back into
 * renderNode for children and return the height they used. During the pass, click areas go into
 * buttonTargets and each node's box into nodeBounds and drawOrder; handleClick,
 * findTopmostNodeAtPoint and getNodeBounds read that state, so they reflect the most recent
 * render. Hover styling and scrolling are set from outside through setHoveredNode, setScrollOffset
 * and handleScroll, and take effect on the next render.
 */
package org.braretec.questory.theme.panel;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.braretec.questory.client.gui.QuestIconRenderer;
import org.braretec.questory.client.gui.TextFormatter;
import org.braretec.questory.client.rendering.ThemeIconRenderer;
import org.braretec.questory.theme.property.IconProperty;
import org.braretec.questory.theme.property.ThemeProperties;

/**
 * Renders panel templates to Minecraft GUI.
 * Supports scrolling, event handling, and per-node styling.
 */
public class PanelRenderer {

    /**
     * Read once in the constructor and used for every text width measurement and text draw below.
     */
    private final Font font;
    /**
     * A single pixel offset shared by every scroll node in the tree, which renderScroll uses to
     * shift its child upward. handleScroll keeps it at zero or above, while setScrollOffset stores
     * any value unchecked.
     */
    private int scrollOffset = 0;
    
    // Interactive node tracking
    private final Map<PanelNode, Rect> nodeBounds = new HashMap<>();
    /**
     * Rebuilt on every render: renderTabs and renderButton append targets in draw order, and
     * handleClick scans them in that same order.
     */
    private final List<ButtonTarget> buttonTargets = new ArrayList<>();
    /**
     * Maps an event name to its handler; registering a name again replaces the earlier handler
     * because put overwrites. Names come from button onClick bindings and from the select_tab_N
     * names that renderTabs generates.
     */
    private final Map<String, Runnable> eventHandlers = new HashMap<>();
    // Draw order for hit-testing and pointer interactions
    private final List<PanelNode> drawOrder = new ArrayList<>();

    /**
     * Returns the box recorded during the last render, or null for a node that was hidden or not
     * reached. Boxes are keyed by node and taken before any rotation or scale, so a node drawn
     * several times in one frame, such as a list's item template, keeps only the box from its last
     * draw.
     */
    public Rect getNodeBounds(PanelNode node) { return nodeBounds.get(node); }
    
    // Hover state tracking
    private PanelNode hoveredNode;
    
    /**
     * Button click target.
     */
    public static class ButtonTarget {
        /**
         * Click rectangle in the same coordinates that were passed to render.
         */
        public final int x, y, width, height;
        /**
         * Event name handed to handleEvent on a hit; if the onClick binding evaluated to null, the
         * hit is still consumed but no handler runs.
         */
        public final String onClick;
        
        public ButtonTarget(int x, int y, int w, int h, String onClick) {
            this.x = x;
            this.y = y;
            this.width = w;
            this.height = h;
            this.onClick = onClick;
        }
        
        /**
         * Both edges are inclusive, so a target at x 0 with width 10 accepts mx from 0 through 10,
         * eleven columns. Adjacent tabs with zero spacing therefore share one edge column, and the
         * earlier registered tab takes it.
         */
        public boolean contains(int mx, int my) {
            return mx >= x && mx <= x + width && my >= y && my <= y + height;
        }
    }

    public PanelRenderer() {
        this.font = Minecraft.m_91087_().f_91062_;
    }

    /**
     * Set the current scroll offset (in pixels).
     */
    public void setScrollOffset(int offset) {
        // Not clamped here, unlike handleScroll.
        this.scrollOffset = offset;
    }
    
    /**
     * Get the current scroll offset.
     */
    public int getScrollOffset() {
        return scrollOffset;
    }
    
    /**
     * Set the currently hovered node.
     */
    public void setHoveredNode(PanelNode node) {
        // Compared by reference in renderNode on the next render; null clears hover styling.
        // findTopmostNodeAtPoint can supply the node from the previous frame's boxes.
        this.hoveredNode = node;
    }
    
    /**
     * Register an event handler.
     */
    public void registerEventHandler(String event, Runnable handler) {
        // Handlers run synchronously from handleClick.
        eventHandlers.put(event, handler);
    }
    
    /**
     * Render a panel template.
     */
    public void render(PanelTemplate template, BindingContext context,
                       GuiGraphics graphics, int x, int y, int width, int height) {
        // Mouse -1, -1 lies outside any tab header placed at non-negative coordinates, so no tab
        // hover highlight is drawn.
        render(template, context, graphics, x, y, width, height, -1, -1);
    }
    
    /**
     * Render a panel template with mouse position for hover effects.
     */
    public void render(PanelTemplate template, BindingContext context,
                       GuiGraphics graphics, int x, int y, int width, int height,
                       int mouseX, int mouseY) {
        // Returning here skips the clearing below, so targets and boxes from the previous render
        // stay active for handleClick and findTopmostNodeAtPoint.
        if (template == null || template.getRoot() == null) return;

        // Clear button targets and bounds for this frame
        buttonTargets.clear();
        // All three collections describe one frame; clearing them before drawing keeps clicks and
        // hit tests tied to this frame's layout only.
        nodeBounds.clear();
        drawOrder.clear();

        // The root is offered the whole rectangle; the height it returns is not used.
        renderNode(template.getRoot(), context, graphics, x, y, width, height, mouseX, mouseY);
    }

    /**
     * Render a single node.
     */
    private int renderNode(PanelNode node, BindingContext context,
                           GuiGraphics graphics, int x, int y, int availWidth, int availHeight) {
        // Hover-free variant; -1, -1 keeps tab headers from highlighting.
        return renderNode(node, context, graphics, x, y, availWidth, availHeight, -1, -1);
    }
    
    /**
     * Render a single node with mouse position for hover effects.
     */
    private int renderNode(PanelNode node, BindingContext context,
                           GuiGraphics graphics, int x, int y, int availWidth, int availHeight,
                           int mouseX, int mouseY) {
        if (node == null) return 0;

        // Check visibility
        if (node.getVisible() != null) {
            // A hidden node returns before anything is drawn or recorded, so it gets no bounds, no
            // draw-order entry and no click targets, and enclosing layouts advance by zero for it.
            if (!Expression.evaluateBoolean(node.getVisible(), context)) {
                return 0;
            }
        }

        // Apply padding
        int pTop = node.getPaddingTop();
        int pRight = node.getPaddingRight();
        int pBottom = node.getPaddingBottom();
        int pLeft = node.getPaddingLeft();
        
        // Apply margin
        int mTop = node.getMarginTop();
        int mRight = node.getMarginRight();
        int mBottom = node.getMarginBottom();
        int mLeft = node.getMarginLeft();
        
        // Content area after padding and margin
        int contentX = x + pLeft + mLeft;
        // Padding and margin both shrink the content box on every side: a 100 by 50 box with 4
        // padding and 2 margin on each side gives content at x + 6, y + 6, sized 88 by 38.
        int contentY = y + pTop + mTop;
        int contentWidth = availWidth - pLeft - pRight - mLeft - mRight;
        int contentHeight = availHeight - pTop - pBottom - mTop - mBottom;
        
        // Check for hover style override
        String background = node.getBackground();
        String borderColor = node.getBorderColor();
        Integer borderWidth = node.getBorderWidth();
        Integer borderRadius = node.getBorderRadius();
        String shadow = node.getShadow();
        
        // Defaults are full opacity, no rotation and unit scale; a null property keeps the
        // default.
        float opacity = node.getOpacity() != null ? node.getOpacity() : 1.0f;
        float rotation = node.getRotation() != null ? node.getRotation() : 0.0f;
        float scale = node.getScale() != null ? node.getScale() : 1.0f;
        
        // Apply hover style if this node is hovered
        if (hoveredNode != null && hoveredNode == node && node.getHoverStyle() != null) {
            // Only keys present in the hover object override the base values. Numeric keys that
            // fail to parse are swallowed and keep the base value, while background, borderColor
            // and shadow are read with getAsString directly.
            JsonObject hover = node.getHoverStyle();
            if (hover.has("background")) background = hover.get("background").getAsString();
            if (hover.has("borderColor")) borderColor = hover.get("borderColor").getAsString();
            if (hover.has("borderWidth")) {
                try { borderWidth = hover.get("borderWidth").getAsInt(); } catch (Exception ignored) {}
            }
            if (hover.has("borderRadius")) {
                try { borderRadius = hover.get("borderRadius").getAsInt(); } catch (Exception ignored) {}
            }
            if (hover.has("shadow")) shadow = hover.get("shadow").getAsString();
            if (hover.has("opacity")) {
                try { opacity = hover.get("opacity").getAsFloat(); } catch (Exception ignored) {}
            }
            if (hover.has("rotation")) {
                try { rotation = hover.get("rotation").getAsFloat(); } catch (Exception ignored) {}
            }
            if (hover.has("scale")) {
                try { scale = hover.get("scale").getAsFloat(); } catch (Exception ignored) {}
            }
        }
        
        // Apply rotation and scale transforms
        PoseStack pose = graphics.m_280168_();
        // Remembers whether a pose entry was pushed, so the matching m_85849_ at the end runs
        // exactly once.
        boolean transformed = false;
        if (rotation != 0.0f || scale != 1.0f) {
            transformed = true;
            pose.m_85836_();
            // The pivot is the centre of the full allocated box, so rotation and scale keep that
            // centre in place; a box at x 10 with width 40 pivots at x 30. Translating to the
            // pivot, transforming, then translating back is what makes the pivot work.
            float centerX = x + availWidth / 2.0f;
            float centerY = y + availHeight / 2.0f;
            pose.m_252880_(centerX, centerY, 0);
            if (rotation != 0.0f) {
                pose.m_252781_(Axis.f_252403_.m_252977_(rotation));
            }
            if (scale != 1.0f) {
                pose.m_85841_(scale, scale, 1.0f);
            }
            pose.m_252880_(-centerX, -centerY, 0);
        }
        
        // Draw shadow
        if (shadow != null && !shadow.isEmpty()) {
            // The shadow covers the full allocated box including margin and is drawn before the
            // background, so the background sits on top of it.
            renderShadow(graphics, shadow, x, y, availWidth, availHeight, context);
        }

        // Draw background
        if (background != null) {
            // Radius defaults to 0, which selects the plain rectangle path in renderBackground.
            int br = borderRadius != null ? borderRadius : 0;
            renderBackground(graphics, background, x, y, availWidth, availHeight, opacity, br, context);
        }

        // Track node for hit-testing and topmost detection
        drawOrder.add(node);

        // Render content based on node type
        int rendered;
        // The node entered drawOrder before its children render, so every descendant comes later
        // in the list and a reverse scan finds inner nodes first. The type string must match the
        // node's class or the cast throws ClassCastException; unknown types yield zero content
        // height but still get bounds and a border.
        switch (node.getType()) {
            case "vstack" -> rendered = renderVStack((VStackNode) node, context, graphics, contentX, contentY, contentWidth, contentHeight, mouseX, mouseY);
            case "hstack" -> rendered = renderHStack((HStackNode) node, context, graphics, contentX, contentY, contentWidth, contentHeight, mouseX, mouseY);
            case "stack" -> rendered = renderStack((StackNode) node, context, graphics, contentX, contentY, contentWidth, contentHeight, mouseX, mouseY);
            case "scroll" -> rendered = renderScroll((ScrollNode) node, context, graphics, contentX, contentY, contentWidth, contentHeight, mouseX, mouseY);
            // Leaf renderers get only the content origin and width; the height they return, not
            // the allocated height, drives the node's total.
            case "text" -> rendered = renderText((TextNode) node, context, graphics, contentX, contentY, contentWidth);
            case "richtext" -> rendered = renderRichText((RichTextNode) node, context, graphics, contentX, contentY, contentWidth);
            case "icon" -> rendered = renderIcon((IconNode) node, context, graphics, contentX, contentY);
            case "list" -> rendered = renderList((ListNode) node, context, graphics, contentX, contentY, contentWidth, contentHeight, mouseX, mouseY);
            case "button" -> rendered = renderButton((ButtonNode) node, context, graphics, contentX, contentY);
            case "spacer" -> rendered = renderSpacer((SpacerNode) node);
            case "conditional" -> rendered = renderConditional((ConditionalNode) node, context, graphics, contentX, contentY, contentWidth, contentHeight, mouseX, mouseY);
            case "image" -> rendered = renderImage((ImageNode) node, context, graphics, contentX, contentY, contentWidth, contentHeight);
            case "image_list" -> rendered = renderImageList((ImageListNode) node, context, graphics, contentX, contentY, contentWidth, contentHeight);
            case "grid" -> rendered = renderGrid((GridNode) node, context, graphics, contentX, contentY, contentWidth, contentHeight, mouseX, mouseY);
            case "progress" -> rendered = renderProgressBar((ProgressBarNode) node, context, graphics, contentX, contentY, contentWidth, contentHeight);
            case "slider" -> rendered = renderSlider((SliderNode) node, context, graphics, contentX, contentY, contentWidth);
            case "divider" -> rendered = renderDivider((DividerNode) node, context, graphics, contentX, contentY, contentWidth, contentHeight);
            case "tabs" -> rendered = renderTabs((TabContainerNode) node, context, graphics, contentX, contentY, contentWidth, contentHeight, mouseX, mouseY);
            default -> rendered = 0;
        }

        // Calculate total height
        int renderedHeight = rendered;
        // Padding and margin are added back on both sides, so a text node of height 9 with 4
        // padding and 2 margin reports 21. This total is what parent layouts advance by.
        int totalHeight = renderedHeight + pTop + pBottom + mTop + mBottom;

        // Record bounds for this node (including paddings and margins) for hit-testing
        nodeBounds.put(node, new Rect(x, y, availWidth, totalHeight));

        // Draw border if defined
        if (borderColor != null) {
            // The border is drawn after the children, so it sits over the content, and it spans
            // the recorded height rather than the allocated one. A colour with zero alpha skips
            // it; width defaults to 1 and radius to 0.
            int c = Expression.evaluateColor(borderColor, context, 0);
            if (c >>> 24 != 0) {
                int bw = borderWidth != null ? borderWidth : 1;
                int br = borderRadius != null ? borderRadius : 0;
                renderBorder(graphics, x, y, availWidth, totalHeight, c, bw, br);
            }
        }
        
        // Pop transform if applied
        if (transformed) {
            // Pops only the entry pushed above, after children and border, so all descendants
            // inherit this node's rotation and scale.
            pose.m_85849_();
        }
        
        return totalHeight;
    }
    
    /**
     * Render a drop shadow.
     */
    private void renderShadow(GuiGraphics graphics, String shadow, int x, int y, int w, int h, BindingContext context) {
        // Parse shadow: "offsetX offsetY blurRadius color"
        String[] parts = shadow.trim().split("\\s+");
        // Fewer than four tokens draws nothing, and a non-integer offset or blur token aborts
        // silently through the NumberFormatException catch.
        if (parts.length < 4) return;
        
        try {
            int offsetX = Integer.parseInt(parts[0]);
            int offsetY = Integer.parseInt(parts[1]);
            int blur = Integer.parseInt(parts[2]);
            // Only the alpha and RGB of this colour are used below; 0x80000000 is the fallback
            // handed to evaluateColor.
            int color = Expression.evaluateColor(parts[3], context, 0x80000000);
            
            // Simple shadow - draw offset rectangle with alpha gradient
            // For simplicity, just draw a semi-transparent fill offset from the element
            int layers = Math.max(1, blur / 2);
            // Draws layers + 1 rectangles from the widest, faintest one inward, each grown by i
            // pixels. With blur 6 and alpha 128 there are 3 layers plus the core: growth 3, 2, 1,
            // 0 with alpha 32, 64, 96, 128. Layers overlap, so inner areas accumulate coverage
            // from every layer drawn beneath them.
            for (int i = layers; i >= 0; i--) {
                // The per-step alpha is integer-divided first: alpha 255 with 2 layers steps by 85
                // and reaches 255 at the core, while 3 layers step by 63 and reach only 252.
                int alpha = ((color >>> 24) / (layers + 1)) * (layers - i + 1);
                int layerColor = (alpha << 24) | (color & 0x00FFFFFF);
                int expand = i;
                graphics.m_280509_(x + offsetX - expand, y + offsetY - expand, 
                             x + w + offsetX + expand, y + h + offsetY + expand, 
                             layerColor);
            }
        } catch (NumberFormatException ignored) {}
    }

    /**
     * Render background (color or gradient).
     */
    private void renderBackground(GuiGraphics graphics, String background, int x, int y, int w, int h,
                                  float opacity, int borderRadius, BindingContext context) {
        // Check if background is a theme icon reference
        var themeBg = tryResolveThemeIconProperty(background, context);
        // The order of checks sets precedence: a theme icon reference wins, then a gradient
        // prefix, then a binding whose value is icon data, and only then a plain colour. Icon
        // backgrounds ignore opacity and border radius.
        if (themeBg != null) {
            ThemeIconRenderer.draw(graphics, themeBg, x, y, w, h);
            return;
        }
        // Check if it's a gradient
        if (background.startsWith("linear-gradient") || background.startsWith("radial-gradient")) {
            // Gradients are detected by prefix only; parsing and colour resolution are left to
            // GradientParser.
            renderGradient(graphics, background, x, y, w, h, opacity, borderRadius, context);
            return;
        }

        // Check if it's an icon reference
        var bgObj = Expression.evaluateBinding(background, context);
        if (bgObj instanceof IconProperty.IconData data) {
            ThemeIconRenderer.draw(graphics, data, x, y, w, h);
            return;
        }

        // Simple color background
        int bgColor = Expression.evaluateColor(background, context, 0x80000000);
        
        // Apply opacity
        if (opacity < 1.0f) {
            // Opacity scales the existing alpha rather than replacing it: alpha 255 at opacity 0.5
            // becomes 127 after truncation, and alpha 128 becomes 64.
            int alpha = (int) ((bgColor >>> 24 & 0xFF) * opacity);
            bgColor = (alpha << 24) | (bgColor & 0x00FFFFFF);
        }

        // Draw background with optional border-radius
        if (borderRadius > 0) {
            // A positive radius switches to the corner-trimmed fill; zero or less draws one
            // rectangle.
            fillRoundedRect(graphics, x, y, w, h, borderRadius, bgColor);
        } else {
            graphics.m_280509_(x, y, x + w, y + h, bgColor);
        }
    }

    /**
     * Render gradient background.
     */
    private void renderGradient(GuiGraphics graphics, String gradient, int x, int y, int w, int h,
                                float opacity, int borderRadius, BindingContext context) {
        GradientParser.GradientData data = GradientParser.parse(gradient, context);
        // A null parse result or fewer than two colours draws nothing, leaving the area
        // transparent.
        if (data == null || data.colors().length < 2) return;

        int[] colors = data.colors();
        float angle = data.angle();
        
        // Apply opacity to colors
        if (opacity < 1.0f) {
            for (int i = 0; i < colors.length; i++) {
                // Same alpha scaling as renderBackground, applied to every stop and written back
                // into the array that colors() returned.
                int alpha = (int) ((colors[i] >>> 24 & 0xFF) * opacity);
                colors[i] = (alpha << 24) | (colors[i] & 0x00FFFFFF);
            }
        }

        if (data.isRadial()) {
            // The angle only matters for linear gradients; radial ones ignore it.
            fillRadialGradient(graphics, x, y, w, h, colors, borderRadius);
        } else {
            fillLinearGradient(graphics, x, y, w, h, colors, angle, borderRadius);
        }
    }

    /**
     * Fill a rectangle with linear gradient.
     */
    private void fillLinearGradient(GuiGraphics graphics, int x, int y, int w, int h, int[] colors, float angle, int radius) {
        if (w <= 0 || h <= 0 || colors.length < 2) return;
        
        // Simple gradient - render as series of horizontal or vertical strips
        int startColor = colors[0];
        // Only the first and last colours are used; stops in between do not affect the result.
        int endColor = colors[colors.length - 1];
        
        // Normalize angle (0 = left to right, 90 = top to bottom)
        boolean horizontal = (angle >= 45 && angle < 135) || (angle >= 225 && angle < 315);
        
        // Angles in [45, 135) or [225, 315) step along x in one-pixel columns; any other angle
        // steps along y in one-pixel rows. Opposite angles are not reversed, so 90 and 270 both
        // run from the first colour at the left to the last at the right.
        int steps = horizontal ? w : h;
        if (steps <= 0) return;
        
        for (int i = 0; i < steps; i++) {
            // Dividing by steps - 1 makes the last strip reach the end colour exactly: 5 strips
            // get t 0, 0.25, 0.5, 0.75 and 1. Math.max keeps a single strip at t 0.
            float t = (float) i / Math.max(1, steps - 1);
            int color = interpolateColor(startColor, endColor, t);
            
            if (horizontal) {
                graphics.m_280509_(x + i, y, x + i + 1, y + h, color);
            } else {
                graphics.m_280509_(x, y + i, x + w, y + i + 1, color);
            }
        }
    }

    /**
     * Fill a rectangle with radial gradient.
     */
    private void fillRadialGradient(GuiGraphics graphics, int x, int y, int w, int h, int[] colors, int radius) {
        if (w <= 0 || h <= 0 || colors.length < 2) return;
        
        int centerColor = colors[0];
        int edgeColor = colors[colors.length - 1];
        int cx = x + w / 2;
        int cy = y + h / 2;
        // Half the diagonal, truncated twice: a 30 by 40 box has diagonal 50 and maxRadius 25.
        int maxRadius = (int) Math.sqrt(w * w + h * h) / 2;
        
        if (maxRadius <= 0) {
            graphics.m_280509_(x, y, x + w, y + h, centerColor);
            return;
        }
        
        // Draw concentric rectangles from outside in
        int steps = Math.min(maxRadius, 32);
        // At most 32 concentric rectangles follow the box's aspect ratio. Drawing starts at t 1,
        // the full box in the edge colour, and each smaller rectangle paints over the middle; the
        // last, at t 0, has zero size, so the centre shows the smallest non-empty ring rather than
        // the pure first colour.
        for (int i = steps; i >= 0; i--) {
            float t = (float) i / steps;
            int color = interpolateColor(centerColor, edgeColor, t);
            
            int rx = (int) (w * t / 2);
            int ry = (int) (h * t / 2);
            graphics.m_280509_(cx - rx, cy - ry, cx + rx, cy + ry, color);
        }
    }

    /**
     * Interpolate between two colors.
     */
    private int interpolateColor(int c1, int c2, float t) {
        // Unsigned shifts keep each channel in 0-255 even when a high alpha makes the int
        // negative.
        int a1 = (c1 >>> 24) & 0xFF;
        int r1 = (c1 >>> 16) & 0xFF;
        int g1 = (c1 >>> 8) & 0xFF;
        int b1 = c1 & 0xFF;
        
        int a2 = (c2 >>> 24) & 0xFF;
        int r2 = (c2 >>> 16) & 0xFF;
        int g2 = (c2 >>> 8) & 0xFF;
        int b2 = c2 & 0xFF;
        
        // Each channel mixes linearly and truncates toward zero: alpha 255 to 0 at t 0.5 gives
        // 127. For t between 0 and 1 every channel stays in 0-255, so repacking never spills into
        // a neighbouring channel.
        int a = (int) (a1 + (a2 - a1) * t);
        int r = (int) (r1 + (r2 - r1) * t);
        int g = (int) (g1 + (g2 - g1) * t);
        int b = (int) (b1 + (b2 - b1) * t);
        
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Fill a rounded rectangle (simplified - just fills rect with corners trimmed).
     */
    private void fillRoundedRect(GuiGraphics graphics, int x, int y, int w, int h, int radius, int color) {
        // Radius is clamped to half the shorter side: a 20 by 10 box with radius 8 uses 5.
        radius = Math.min(radius, Math.min(w / 2, h / 2));
        
        // Center fill
        graphics.m_280509_(x + radius, y, x + w - radius, y + h, color);
        // Together with the full-height centre column, these two side strips leave only the four
        // corner squares, which the quadrant fills then cover.
        graphics.m_280509_(x, y + radius, x + radius, y + h - radius, color);
        graphics.m_280509_(x + w - radius, y + radius, x + w, y + h - radius, color);
        
        // Corners (simplified - just filled quarter circles approximated with small rects)
        fillCircleQuadrant(graphics, x + radius, y + radius, radius, color, 2); // top-left
        // Right and bottom centres sit one pixel further in, so a quadrant reaching radius pixels
        // out ends on the last column or row inside the box, x + w - 1.
        fillCircleQuadrant(graphics, x + w - radius - 1, y + radius, radius, color, 1); // top-right
        fillCircleQuadrant(graphics, x + radius, y + h - radius - 1, radius, color, 3); // bottom-left
        fillCircleQuadrant(graphics, x + w - radius - 1, y + h - radius - 1, radius, color, 0); // bottom-right
    }

    /**
     * Fill a quarter circle (for rounded corners).
     * @param quadrant 0=BR, 1=TR, 2=TL, 3=BL
     */
    private void fillCircleQuadrant(GuiGraphics graphics, int cx, int cy, int r, int color, int quadrant) {
        // Plots every offset within distance r, axes included, as one single-pixel rectangle, so
        // the cost grows with r squared. Quadrant 0 adds both offsets, 1 subtracts dy, 2 subtracts
        // both and 3 subtracts dx; any other code draws nothing.
        for (int dy = 0; dy <= r; dy++) {
            for (int dx = 0; dx <= r; dx++) {
                if (dx * dx + dy * dy <= r * r) {
                    int px, py;
                    switch (quadrant) {
                        case 0 -> { px = cx + dx; py = cy + dy; } // BR
                        case 1 -> { px = cx + dx; py = cy - dy; } // TR
                        case 2 -> { px = cx - dx; py = cy - dy; } // TL
                        case 3 -> { px = cx - dx; py = cy + dy; } // BL
                        default -> { continue; }
                    }
                    graphics.m_280509_(px, py, px + 1, py + 1, color);
                }
            }
        }
    }

    /**
     * Render border (simple rect or rounded).
     */
    private void renderBorder(GuiGraphics graphics, int x, int y, int w, int h, int color, int width, int radius) {
        // Rounded borders are built from width nested one-pixel outlines, each inset by one pixel
        // with the radius reduced by one: width 2 and radius 4 draw radius 4 at the edge and
        // radius 3 inside it.
        if (radius > 0) {
            // Render rounded border
            for (int i = 0; i < width; i++) {
                drawRoundedOutline(graphics, x + i, y + i, w - 2 * i, h - 2 * i, Math.max(0, radius - i), color);
            }
        } else {
            // Simple rectangular border
            graphics.m_280509_(x, y, x + w, y + width, color); // top
            graphics.m_280509_(x, y + h - width, x + w, y + h, color); // bottom
            // Left and right strips run only between the top and bottom strips, so corner pixels
            // are not drawn twice and translucent colours do not double up there.
            graphics.m_280509_(x, y + width, x + width, y + h - width, color); // left
            graphics.m_280509_(x + w - width, y + width, x + w, y + h - width, color); // right
        }
    }

    /**
     * Draw a rounded rectangle outline.
     */
    private void drawRoundedOutline(GuiGraphics graphics, int x, int y, int w, int h, int radius, int color) {
        // Same clamp as fillRoundedRect; the straight edges then stop where the arcs begin.
        radius = Math.min(radius, Math.min(w / 2, h / 2));
        
        // Straight edges
        graphics.m_280509_(x + radius, y, x + w - radius, y + 1, color); // top
        graphics.m_280509_(x + radius, y + h - 1, x + w - radius, y + h, color); // bottom
        graphics.m_280509_(x, y + radius, x + 1, y + h - radius, color); // left
        graphics.m_280509_(x + w - 1, y + radius, x + w, y + h - radius, color); // right
        
        // Corners
        drawArc(graphics, x + radius, y + radius, radius, color, 2); // TL
        drawArc(graphics, x + w - radius - 1, y + radius, radius, color, 1); // TR
        drawArc(graphics, x + radius, y + h - radius - 1, radius, color, 3); // BL
        drawArc(graphics, x + w - radius - 1, y + h - radius - 1, radius, color, 0); // BR
    }

    /**
     * Draw an arc (quarter circle outline).
     */
    private void drawArc(GuiGraphics graphics, int cx, int cy, int r, int color, int quadrant) {
        // Samples 91 whole-degree angles on the circle of radius r, one pixel each. The start
        // angle is ((quadrant + 3) % 4) * 90, so quadrant 0 covers 270-360 degrees, 1 covers 0-90,
        // 2 covers 90-180 and 3 covers 180-270; y is subtracted because screen y grows downward,
        // which puts quadrant 1 up and to the right.
        for (int i = 0; i <= 90; i++) {
            double angle = Math.toRadians(i + ((quadrant + 3) % 4) * 90);
            // Offsets are truncated toward zero, so plotted pixels lean toward the centre.
            int px = cx + (int) (r * Math.cos(angle));
            int py = cy - (int) (r * Math.sin(angle));
            graphics.m_280509_(px, py, px + 1, py + 1, color);
        }
    }

    /**
     * Render a divider line.
     */
    private int renderDivider(DividerNode node, BindingContext context, GuiGraphics graphics,
                              int x, int y, int width, int height) {
        // Any orientation other than vertical, null included, counts as horizontal, because the
        // literal sits on the left of equalsIgnoreCase.
        boolean horizontal = !"vertical".equalsIgnoreCase(node.getOrientation());
        int thickness = node.getThickness() != null ? node.getThickness() : 1;
        int color = Expression.evaluateColor(node.getColor(), context, 0xFFFFFFFF);
        
        if (horizontal) {
            // The line is centred on the box's middle: height 20 and thickness 3 give lineY = y +
            // 9. Horizontal dividers report only their thickness as height, vertical ones the full
            // offered height.
            int lineY = y + height / 2 - thickness / 2;
            graphics.m_280509_(x, lineY, x + width, lineY + thickness, color);
            return thickness;
        } else {
            int lineX = x + width / 2 - thickness / 2;
            graphics.m_280509_(lineX, y, lineX + thickness, y + height, color);
            return height;
        }
    }

    /**
     * Render tabs container.
     */
    private int renderTabs(TabContainerNode node, BindingContext context, GuiGraphics graphics,
                           int x, int y, int width, int height, int mouseX, int mouseY) {
        List<TabContainerNode.Tab> tabs = node.getTabs();
        // No tabs means nothing drawn, zero height and no click targets.
        if (tabs == null || tabs.isEmpty()) return 0;
        
        int tabSpacing = node.getTabSpacing() != null ? node.getTabSpacing() : 2;
        // The header row is a fixed 20 pixels regardless of font or icon.
        int tabHeight = 20;
        
        // Calculate selected index
        int selectedIndex = 0;
        String selectedTab = node.getSelectedTab();
        if (selectedTab != null) {
            // Try to parse as index first
            try {
                // selectedTab is tried as a number, then as a tab id; an id that matches no tab
                // keeps index 0, like an unreadable value.
                selectedIndex = Integer.parseInt(selectedTab);
            } catch (NumberFormatException e) {
                // Try to find by id
                for (int i = 0; i < tabs.size(); i++) {
                    if (selectedTab.equals(tabs.get(i).id)) {
                        selectedIndex = i;
                        break;
                    }
                }
            }
        }
        // Clamps into range: 5 with three tabs becomes 2, and -1 becomes 0.
        selectedIndex = Math.max(0, Math.min(selectedIndex, tabs.size() - 1));
        
        // Evaluate colors
        int tabBg = Expression.evaluateColor(
            node.getTabBackground() != null ? node.getTabBackground() : "#FF404040", 
            context, 0xFF404040);
        // Each colour has a string default and a numeric fallback for evaluateColor; these
        // node-level values are the base for every tab before per-tab styles apply.
        int activeTabBg = Expression.evaluateColor(
            node.getActiveTabBackground() != null ? node.getActiveTabBackground() : "#FF606060", 
            context, 0xFF606060);
        int tabColor = Expression.evaluateColor(
            node.getTabColor() != null ? node.getTabColor() : "#FFFFFFFF", 
            context, 0xFFFFFFFF);
        int activeTabColor = Expression.evaluateColor(
            node.getActiveTabColor() != null ? node.getActiveTabColor() : "#FFFFFFFF", 
            context, 0xFFFFFFFF);
        
        // Render tab headers
        int tabX = x;
        for (int i = 0; i < tabs.size(); i++) {
            TabContainerNode.Tab tab = tabs.get(i);
            String label = tab.label != null ? tab.label : "Tab " + (i + 1);
            // Width is the label plus 6 pixels on each side, plus 16 with an icon: a 30 pixel
            // label with an icon gives 58.
            int labelWidth = font.m_92895_(label);
            int tabWidth = labelWidth + 12;
            
            // Add icon width if present
            boolean hasIcon = tab.icon != null && !tab.icon.isEmpty();
            int iconSize = 12;
            int iconPadding = hasIcon ? (iconSize + 4) : 0;
            tabWidth += iconPadding;
            
            // Determine colors based on style
            int tabBgLocal = tabBg;
            int activeTabBgLocal = activeTabBg;
            int tabColorLocal = tabColor;
            int activeTabColorLocal = activeTabColor;
            
            // A named style sets the active colours; any other non-empty style except none then
            // derives the inactive background from the active one at 60 percent brightness, so an
            // unknown style darkens the node's own active colour. For primary, 0xFF3A5A9A becomes
            // 0xFF22365C.
            if (tab.style != null && !tab.style.isEmpty()) {
                String style = tab.style.toLowerCase(Locale.ROOT);
                switch (style) {
                    case "primary" -> {
                        activeTabBgLocal = 0xFF3A5A9A;
                        activeTabColorLocal = 0xFFFFFFFF;
                    }
                    case "danger" -> {
                        activeTabBgLocal = 0xFFB04444;
                        activeTabColorLocal = 0xFFFFFFFF;
                    }
                    case "success" -> {
                        activeTabBgLocal = 0xFF3C8A3C;
                        activeTabColorLocal = 0xFFFFFFFF;
                    }
                    case "warning" -> {
                        activeTabBgLocal = 0xFFE0A000;
                        activeTabColorLocal = 0xFF1B1B1B;
                    }
                    default -> {
                        // Use default tabBg/tabColor
                    }
                }
                // Darken the inactive background unless the style is "none"
                if (!style.equals("none")) {
                    tabBgLocal = darkenColor(activeTabBgLocal, 0.6f);
                }
            }
            
            boolean isActive = (i == selectedIndex);
            // Header hover uses half-open bounds, so the column at tabX + tabWidth counts toward
            // the next tab for highlighting.
            boolean isHovered = mouseX >= tabX && mouseX < tabX + tabWidth && 
                               mouseY >= y && mouseY < y + tabHeight;
            
            // Draw tab background
            int bg = isActive ? activeTabBgLocal : tabBgLocal;
            int fg = isActive ? activeTabColorLocal : tabColorLocal;
            
            graphics.m_280509_(tabX, y, tabX + tabWidth, y + tabHeight, bg);
            
            // Draw hover highlight
            if (isHovered && !isActive) {
                // A two-pixel translucent strip along the bottom of the header marks hover, on
                // inactive tabs only.
                graphics.m_280509_(tabX, y + tabHeight - 2, tabX + tabWidth, y + tabHeight, 0x80FFFFFF);
            }
            
            // Draw icon if present
            int contentLeft = tabX + 6;
            // Any Throwable from icon rendering is swallowed before contentLeft moves, so the
            // label then starts where the icon would have been.
            if (hasIcon) {
                try {
                    String iconExpr = tab.icon;
                    if (iconExpr != null && !iconExpr.isEmpty()) {
                        QuestIconRenderer.render(graphics, iconExpr, contentLeft, y + (tabHeight - iconSize) / 2, iconSize);
                        contentLeft += iconSize + 4;
                    }
                } catch (Throwable ignored) {}
            }
            
            // Draw label (centered in available space after icon)
            int labelX = contentLeft + Math.max(0, (tabWidth - (contentLeft - tabX) - 6 - labelWidth) / 2);
            // labelX centres the label in the space after the icon and a 6 pixel right pad; with
            // the widths computed above that space equals the label width, so the label lands at
            // contentLeft. labelY centres a 9 pixel line in the 20 pixel header, 5 pixels down.
            int labelY = y + (tabHeight - 9) / 2;
            graphics.m_280056_(font, label, labelX, labelY, fg, false);
            
            // Register button for click handling
            buttonTargets.add(new ButtonTarget(tabX, y, tabWidth, tabHeight, "select_tab_" + i));
            
            // Each header registered a select_tab_i target before advancing here. The renderer
            // never changes selection on its own, so a handler registered under that exact name
            // has to update whatever feeds selectedTab.
            tabX += tabWidth + tabSpacing;
        }
        
        // Render content area for selected tab
        int contentY = y + tabHeight + 2;
        // Content starts 2 pixels below the header row; a height under 22 makes contentHeight
        // negative.
        int contentHeight = height - tabHeight - 2;
        
        // Draw content background
        graphics.m_280509_(x, contentY, x + width, contentY + contentHeight, tabBg);
        
        // Render selected tab content
        if (selectedIndex >= 0 && selectedIndex < tabs.size()) {
            // Selected content is inset 2 pixels on each side of the content area; its own height
            // is ignored and the container always reports the full offered height.
            TabContainerNode.Tab activeTab = tabs.get(selectedIndex);
            if (activeTab.content != null) {
                renderNode(activeTab.content, context, graphics, x + 2, contentY + 2, 
                          width - 4, contentHeight - 4, mouseX, mouseY);
            }
        }
        
        return height;
    }
    
    /**
     * Darken a color by a factor.
     */
    private int darkenColor(int color, float factor) {
        // Alpha is kept while each colour channel is scaled and truncated, so factor 0.6 turns
        // 0x9A into 0x5C.
        int a = (color >>> 24) & 0xFF;
        int r = (int)(((color >>> 16) & 0xFF) * factor);
        int g = (int)(((color >>> 8) & 0xFF) * factor);
        int b = (int)((color & 0xFF) * factor);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Render vertical stack.
     */
    private int renderVStack(VStackNode node, BindingContext context, GuiGraphics graphics,
                             int x, int y, int width, int height, int mouseX, int mouseY) {
        int spacing = node.getSpacing() != null ? node.getSpacing() : 0;
        int count = node.getChildren().size();
        if (count == 0) return 0;

        // Allocate heights: fill; explicit px; auto (fallback)
        int[] allocH = new int[count];
        int totalFixed = 0;
        int fillCount = 0;
        // The first pass classifies each child's height: missing or auto becomes -1, fill becomes
        // -2, and anything readable becomes pixels clamped at 0. An unreadable spec such as 20px
        // falls back to auto.
        for (int i = 0; i < count; i++) {
            String hspec = node.getChildren().get(i).getHeight();
            if (hspec == null || isAuto(hspec)) {
                allocH[i] = -1; // auto (share of remaining)
            } else if (isFill(hspec)) {
                allocH[i] = -2; // fill
                fillCount++;
            } else {
                Integer px = parseSize(hspec, height);
                allocH[i] = px != null ? Math.max(0, px) : -1;
                if (allocH[i] >= 0) totalFixed += allocH[i];
            }
        }
        int totalSpacing = spacing * Math.max(0, count - 1);
        // Fills split whatever fixed heights and gaps leave, and autos share only the remainder of
        // that integer split. Height 100, spacing 4 and children 20, fill and auto give the fill
        // 72 and the auto 0; 101 pixels, no spacing, two fills and one auto give 50, 50 and 1.
        int remaining = Math.max(0, height - totalFixed - totalSpacing);
        int perFill = fillCount > 0 ? remaining / fillCount : 0;
        for (int i = 0; i < count; i++) {
            if (allocH[i] == -2) { allocH[i] = perFill; remaining -= perFill; }
        }
        // Autos share leftover equally
        int autos = 0;
        for (int v : allocH) if (v < 0) autos++;
        int perAuto = autos > 0 ? remaining / autos : 0;
        for (int i = 0; i < count; i++) {
            if (allocH[i] < 0) { allocH[i] = perAuto; remaining -= perAuto; }
        }
        int blockHeight = 0;
        // Only the first statement is the loop body, so spacing is added once for the count - 1
        // gaps. When fixed sizes exceed the height the sum does too, and the offsets below clamp
        // to 0.
        for (int v : allocH) blockHeight += v; blockHeight += spacing * (count - 1);

        // Justify
        String justify = node.getJustify() != null ? node.getJustify() : "start"; // start|center|end|space_between
        int offsetY = 0;
        if (justify.equals("center")) {
            offsetY = Math.max(0, (height - blockHeight) / 2);
        } else if (justify.equals("end") || justify.equals("bottom")) {
            offsetY = Math.max(0, height - blockHeight);
        } else if (justify.equals("space_between") && count > 1) {
            int extra = Math.max(0, height - blockHeight);
            // space_between widens every gap by an equal share of the leftover height: a 70 pixel
            // block in height 100 with 4 children adds 10 per gap, and the integer remainder stays
            // at the bottom.
            int betweenSpacing = extra / (count - 1);
            spacing += betweenSpacing; // increase spacing dynamically
        }

        // Align (cross-axis)
        String align = node.getAlign() != null ? node.getAlign() : "start"; // start|center|end
        int currentY = y + offsetY;
        int maxY = 0;
        for (int i = 0; i < count; i++) {
            PanelNode child = node.getChildren().get(i);
            // Cross-axis width comes from the child's own width spec against the stack width;
            // auto, fill and unreadable specs take the full width.
            int childWidth = resolveWidth(child.getWidth(), width);
            int childX;
            switch (align) {
                case "center" -> childX = x + (width - childWidth) / 2;
                case "end", "right" -> childX = x + (width - childWidth);
                default -> childX = x;
            }
            // The stack advances by what the child reports, which may differ from its allocation;
            // the allocation only sets the space offered.
            int used = renderNode(child, context, graphics, childX, currentY, childWidth, allocH[i], mouseX, mouseY);
            currentY += used + spacing;
            maxY = currentY;
        }
        // maxY ends one spacing past the last child, which the subtraction removes, and the result
        // includes any justify offset. Two children of height 10 with spacing 4 and start justify
        // report 24.
        return Math.max(0, maxY - y - spacing);
    }

    /**
     * Render horizontal stack.
     */
    private int renderHStack(HStackNode node, BindingContext context, GuiGraphics graphics,
                             int x, int y, int width, int height, int mouseX, int mouseY) {
        int spacing = node.getSpacing() != null ? node.getSpacing() : 0;
        int count = node.getChildren().size();
        if (count == 0) return 0;

        int[] allocW = new int[count];
        int fixedW = 0; int fills = 0;
        // Same three-way classification and fill-then-auto split as renderVStack, applied to
        // widths.
        for (int i = 0; i < count; i++) {
            String wspec = node.getChildren().get(i).getWidth();
            if (wspec == null || isAuto(wspec)) { allocW[i] = -1; }
            else if (isFill(wspec)) { allocW[i] = -2; fills++; }
            else { Integer px = parseSize(wspec, width); allocW[i] = px != null ? Math.max(0, px) : -1; if (allocW[i] >= 0) fixedW += allocW[i]; }
        }
        int totalSpacing = spacing * Math.max(0, count - 1);
        int remaining = Math.max(0, width - fixedW - totalSpacing);
        int perFill = fills > 0 ? remaining / fills : 0;
        for (int i = 0; i < count; i++) if (allocW[i] == -2) { allocW[i] = perFill; remaining -= perFill; }
        int autos = 0; for (int v : allocW) if (v < 0) autos++;
        int perAuto = autos > 0 ? remaining / autos : 0;
        for (int i = 0; i < count; i++) if (allocW[i] < 0) { allocW[i] = perAuto; remaining -= perAuto; }

        int blockWidth = 0; for (int v : allocW) blockWidth += v; blockWidth += spacing * (count - 1);

        String justify = node.getJustify() != null ? node.getJustify() : "start";
        int offsetX = 0;
        if (justify.equals("center")) offsetX = Math.max(0, (width - blockWidth) / 2);
        else if (justify.equals("end") || justify.equals("right")) offsetX = Math.max(0, width - blockWidth);
        else if (justify.equals("space_between") && count > 1) { int extra = Math.max(0, width - blockWidth); int betweenSpacing = extra / (count - 1); spacing += betweenSpacing; }

        // Align (cross-axis): vertical alignment within row
        String align = node.getAlign() != null ? node.getAlign() : "start"; // start|center|end
        int currentX = x + offsetX;
        int maxH = 0;
        for (int i = 0; i < count; i++) {
            PanelNode child = node.getChildren().get(i);
            resolveHeight(child.getHeight(), height);
            // Cross-axis height comes from the child's own height spec against the row height,
            // defaulting to the full row.
            int childH = resolveHeight(child.getHeight(), height);
            int childY;
            switch (align) {
                case "center" -> childY = y + (height - childH) / 2;
                case "end", "bottom" -> childY = y + (height - childH);
                default -> childY = y;
            }
            int used = renderNode(child, context, graphics, currentX, childY, allocW[i], childH, mouseX, mouseY);
            // Advances by the allocated width rather than anything the child reports, so sibling
            // slots never overlap whatever the child draws.
            currentX += allocW[i] + spacing;
            maxH = Math.max(maxH, used);
        }
        // Row height is the tallest reported child height; justify offsets and spacing do not add
        // to it.
        return maxH;
    }

    /**
     * Render overlay stack.
     */
    private int renderStack(StackNode node, BindingContext context, GuiGraphics graphics,
                            int x, int y, int width, int height, int mouseX, int mouseY) {
        // Children share one origin and render in order, so later ones paint over earlier ones and
        // also come later in drawOrder for hit testing. Height is the tallest child.
        int maxHeight = 0;
        for (PanelNode child : node.getChildren()) {
            int cw = resolveWidth(child.getWidth(), width);
            int ch = resolveHeight(child.getHeight(), height);
            int used = renderNode(child, context, graphics, x, y, cw, ch, mouseX, mouseY);
            maxHeight = Math.max(maxHeight, used);
        }
        return maxHeight;
    }

    /**
     * Render scrollable container.
     */
    private int renderScroll(ScrollNode node, BindingContext context, GuiGraphics graphics,
                             int x, int y, int width, int height, int mouseX, int mouseY) {
        if (node.getChild() == null) return 0;

        // Enable scissor/clipping
        graphics.m_280588_(x, y, x + width, y + height);

        // Render child with scroll offset
        renderNode(node.getChild(), context, graphics, x, y - scrollOffset, width, height + scrollOffset, mouseX, mouseY);

        // Disable scissor
        graphics.m_280618_();

        // The child is shifted up by scrollOffset and given that much extra height, so its bottom
        // stays level with the viewport's while the scissor region hides what moves above. The
        // viewport height is returned whatever the content height, and buttons and boxes are
        // recorded at the shifted positions, which can lie outside the visible area.
        return height;
    }

    /**
     * Render text node.
     */
    private int renderText(TextNode node, BindingContext context, GuiGraphics graphics, int x, int y, int width) {
        // Null or empty text returns 0, so the node collapses to its padding and margin.
        String text = Expression.evaluate(node.getText(), context);
        if (text == null || text.isEmpty()) return 0;

        int color = Expression.evaluateInt(node.getColor(), context, 0xFFFFFFFF);
        float fontSize = node.getFontSize() != null ? node.getFontSize() : 1.0f;
        String textAlign = node.getTextAlign() != null ? node.getTextAlign() : "left";
        String textShadow = node.getTextShadow();
        
        // Handle bold/italic via formatting codes
        boolean bold = node.getBold() != null && node.getBold();
        boolean italic = node.getItalic() != null && node.getItalic();
        boolean wrap = node.getWrap() == null || node.getWrap(); // default true
        
        // Bold and italic come from section-sign formatting codes with a trailing §r reset, and
        // the width measured below is taken from the string with those codes in it.
        if (bold || italic) {
            StringBuilder prefix = new StringBuilder("§");
            if (bold) prefix.append("l");
            if (italic) prefix.append("o");
            text = prefix + text + "§r";
        }
        
        // Calculate text position based on alignment
        PoseStack pose = graphics.m_280168_();
        boolean scaled = fontSize != 1.0f;

        // Calculate accurate text width using font metrics
        int textWidth = font.m_92895_(text);
        // Alignment uses the scaled width: 40 pixels of text at fontSize 1.5 is 60 wide, so
        // centring in 100 places it 20 from x.
        int scaledWidth = (int) (textWidth * fontSize);
        
        int textX;
        switch (textAlign) {
            case "center" -> textX = x + (width - scaledWidth) / 2;
            case "right" -> textX = x + width - scaledWidth;
            default -> textX = x;
        }
        
        // Apply scale if needed
        if (scaled) {
            // Scaling pivots on the text's own top-left, so the aligned position from above stays
            // where the first character starts.
            pose.m_85836_();
            pose.m_252880_(textX, y, 0);
            pose.m_85841_(fontSize, fontSize, 1.0f);
            pose.m_252880_(-textX, -y, 0);
        }
        
        // Render shadow if specified
        if (textShadow != null && !textShadow.isEmpty()) {
            String[] parts = textShadow.trim().split("\\s+");
            // The text shadow format is offsetX offsetY colour; fewer tokens or non-integer
            // offsets skip it silently. It is drawn first so the main text lands on top.
            if (parts.length >= 3) {
                try {
                    int shadowX = Integer.parseInt(parts[0]);
                    int shadowY = Integer.parseInt(parts[1]);
                    int shadowColor = Expression.evaluateColor(parts[2], context, 0x80000000);
                    graphics.m_280056_(font, text, textX + shadowX, y + shadowY, shadowColor, false);
                } catch (NumberFormatException ignored) {}
            }
        }
        
        // Draw text
        graphics.m_280056_(font, text, textX, y, color, false);
        
        if (scaled) {
            pose.m_85849_();
        }

        // Height is one 9 pixel line times fontSize, truncated; no wrapping happens here, so long
        // text stays on one line whatever the width.
        return (int) (9 * fontSize);
    }

    /**
     * Render rich text with formatting codes.
     */
    private int renderRichText(RichTextNode node, BindingContext context, GuiGraphics graphics, int x, int y, int width) {
        String text = Expression.evaluate(node.getText(), context);
        int color = Expression.evaluateInt(node.getColor(), context, 0xFFFFFFFF);

        // Parse formatting codes
        Component formatted = TextFormatter.parse(text);

        // Split into lines
        List<FormattedCharSequence> lines = font.m_92923_(formatted, width);

        // TextFormatter builds a component from the evaluated string, m_92923_ breaks it against
        // the offered width, and each resulting line takes 9 pixels, so three lines report 27.
        int currentY = y;
        for (FormattedCharSequence line : lines) {
            graphics.m_280648_(font, line, x, currentY, color);
            currentY += 9;
        }

        return lines.size() * 9;
    }

    /**
     * Render icon.
     */
    private int renderIcon(IconNode node, BindingContext context, GuiGraphics graphics, int x, int y) {
        // Size defaults to 16 and is reported even when nothing is drawn, so an empty value still
        // reserves a square.
        int size = node.getSize() != null ? node.getSize() : 16;
        String expr = node.getValue();
        if (expr != null && !expr.isEmpty()) {
            // If it references the theme namespace, draw via ThemeIconRenderer for uv support
            var themeProp = tryResolveThemeIconProperty(expr, context);
            // Resolution order: a theme icon property, then a binding whose value is icon data,
            // then that binding's string value, and last the raw expression as a plain icon
            // reference.
            if (themeProp != null) {
                ThemeIconRenderer.draw(graphics, themeProp, x, y, size, size);
                return size;
            }
            // If expression contains ${...}, evaluate the binding
            if (expr.contains("${")) {
                Object v = Expression.evaluateBinding(expr, context);
                if (v instanceof IconProperty.IconData data) {
                    ThemeIconRenderer.draw(graphics, data, x, y, size, size);
                    return size;
                }
                // fallback: treat as string
                String s = Expression.evaluate(expr, context);
                if (s != null && !s.isEmpty()) {
                    QuestIconRenderer.render(graphics, s, x, y, size);
                }
                return size;
            }
            // Plain string icon ref
            QuestIconRenderer.render(graphics, expr, x, y, size);
            return size;
        }
        return size;
    }

    /**
     * Render list (items from binding).
     */
    private int renderList(ListNode node, BindingContext context, GuiGraphics graphics,
                           int x, int y, int width, int height, int mouseX, int mouseY) {
        // Get items from binding
        String itemsPath = node.getItems();
        Object itemsObj = Expression.evaluateBinding(itemsPath, context);

        // Anything other than a List, null included, renders nothing and reports 0.
        if (!(itemsObj instanceof List<?> items)) return 0;

        int currentY = y;
        int totalHeight = 0;

        // Each item is bound as item, then the shared template is drawn below the previous one
        // with the offered height shrinking by what earlier items used. After the loop item is set
        // to null rather than restored to any earlier value.
        for (Object item : items) {
            // Bind item to context
            context.put("item", item);

            // Render item template
            if (node.getItemTemplate() != null) {
                int itemHeight = renderNode(node.getItemTemplate(), context, graphics,
                        x, currentY, width, height - totalHeight, mouseX, mouseY);
                currentY += itemHeight;
                totalHeight += itemHeight;
            }
        }

        // Clear item binding
        context.put("item", null);

        return totalHeight;
    }

    /**
     * Render button.
     */
    private int renderButton(ButtonNode node, BindingContext context, GuiGraphics graphics, int x, int y) {
        String text = Expression.evaluate(node.getText(), context);
        boolean enabled = node.getEnabled() == null || Expression.evaluateBoolean(node.getEnabled(), context);

        // Size follows the text: 4 pixels each side horizontally and 2 above a 9 pixel line, so a
        // 40 pixel label makes a 48 by 13 button.
        int textWidth = font.m_92895_(text);
        int buttonWidth = textWidth + 8;
        int buttonHeight = 9 + 4;

        // Draw button background
        int bgColor = enabled ? 0xFF444444 : 0xFF222222;
        int textColor = enabled ? 0xFFFFFFFF : 0xFF888888;

        graphics.m_280509_(x, y, x + buttonWidth, y + buttonHeight, bgColor);
        graphics.m_280488_(font, text, x + 4, y + 2, textColor);
        
        // Register for click handling
        if (enabled && node.getOnClick() != null) {
            // The target keeps the event name evaluated now, so a binding can pick the event on
            // each render. Disabled buttons and those without onClick get no target and do not
            // consume clicks.
            String eventName = Expression.evaluate(node.getOnClick(), context);
            buttonTargets.add(new ButtonTarget(x, y, buttonWidth, buttonHeight, eventName));
        }

        return buttonHeight;
    }

    /**
     * Render spacer.
     */
    private int renderSpacer(SpacerNode node) {
        // The size is reported as height only; inside an hstack the width comes from the layout's
        // allocation instead.
        return node.getSize() != null ? node.getSize() : 8;
    }

    /**
     * Render conditional.
     */
    private int renderConditional(ConditionalNode node, BindingContext context, GuiGraphics graphics,
                                  int x, int y, int width, int height, int mouseX, int mouseY) {
        // A false condition or missing child collapses to zero height and records nothing for the
        // child.
        boolean condition = Expression.evaluateBoolean(node.getWhen(), context);

        if (condition && node.getChild() != null) {
            return renderNode(node.getChild(), context, graphics, x, y, width, height, mouseX, mouseY);
        }

        return 0;
    }

    /**
     * Render an image from texture resource.
     */
    private int renderImage(ImageNode node, BindingContext context, GuiGraphics graphics, int x, int y, int width, int height) {
        String texture = Expression.evaluate(node.getSrc(), context);
        if (texture == null || texture.isEmpty()) return 0;
        
        // The image is always square. Size starts from the offered width, then height, then 32; an
        // explicit width expression replaces it, or else a height expression, and maxWidth caps
        // the result: offered 120, height 48 and maxWidth 40 give 40.
        int size = (width > 0) ? width : (height > 0) ? height : 32;
        
        // Apply explicit width/height from node if specified
        if (node.getWidth() != null) {
            size = Expression.evaluateInt(node.getWidth(), context, size);
        } else if (node.getHeight() != null) {
            size = Expression.evaluateInt(node.getHeight(), context, size);
        }
        
        // Constrain by maxWidth
        if (node.getMaxWidth() != null) {
            int max = Expression.evaluateInt(node.getMaxWidth(), context, Integer.MAX_VALUE);
            if (size > max) size = max;
        }
        
        QuestIconRenderer.render(graphics, texture, x, y, size);
        return size;
    }

    /**
     * Render a list of images from a binding expression.
     */
    private int renderImageList(ImageListNode node, BindingContext context, GuiGraphics graphics, int x, int y, int width, int height) {
        String itemsPath = node.getItems();
        Object itemsObj = Expression.evaluateBinding(itemsPath, context);
        if (!(itemsObj instanceof List<?> items)) return 0;
        
        int currentX = x;
        int currentY = y;
        // Items are fixed 16 pixel squares with 2 pixel gaps, flowing left to right and wrapping
        // when the next square would pass the right edge.
        int itemSize = 16;
        int spacing = 2;
        int lineHeight = itemSize;
        
        // Constrain by maxWidth
        int actualWidth = width;
        if (node.getMaxWidth() != null) {
            try {
                // maxWidth here is read as a plain integer string, not an expression; unreadable
                // values are ignored.
                int max = Integer.parseInt(node.getMaxWidth());
                if (actualWidth > max) actualWidth = max;
            } catch (NumberFormatException ignored) {}
        }
        
        int maxHeight = lineHeight;
        
        for (Object item : items) {
            context.put("item", item);
            
            // Each item's toString is its icon reference; item is also bound in the context while
            // it is processed.
            String texture = item.toString();
            
            // Wrap to next row if needed
            if (currentX + itemSize > x + actualWidth) {
                // With width 54, items land at offsets 0, 18 and 36, and the fourth wraps because
                // 54 + 16 exceeds 54; seven items make three rows, 16 + 18 + 18 = 52 high. A width
                // under 16 wraps before the first item, adding an empty row.
                currentX = x;
                currentY += lineHeight + spacing;
                maxHeight += lineHeight + spacing;
            }
            
            QuestIconRenderer.render(graphics, texture, currentX, currentY, itemSize);
            currentX += itemSize + spacing;
        }
        
        context.put("item", null);
        // An empty list still reports one 16 pixel row.
        return maxHeight;
    }

    /**
     * Handle mouse click on rendered panel.
     */
    public boolean handleClick(int mouseX, int mouseY) {
        // Targets are checked in registration order from the last render, and the first hit wins,
        // so the earlier-drawn of two overlapping targets takes the click. Any hit returns true
        // even when no handler exists for its event.
        for (ButtonTarget target : buttonTargets) {
            if (target.contains(mouseX, mouseY)) {
                handleEvent(target.onClick);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Handle an event from a button click or other interaction.
     */
    private void handleEvent(String eventName) {
        if (eventName == null) return;
        
        // Unregistered names are ignored without error.
        Runnable handler = eventHandlers.get(eventName);
        if (handler != null) {
            handler.run();
        }
        // Events like "select_tab_N" must be handled by registered handlers
    }

    /**
     * Handle scroll input.
     */
    public void handleScroll(double delta) {
        // Each unit of delta is 10 pixels, truncated, and positive delta scrolls toward the top:
        // 1.5 from offset 40 gives 25. The result never drops below 0, and no upper bound applies
        // here.
        scrollOffset = Math.max(0, scrollOffset - (int) (delta * 10));
    }

    // ===== Sizing helpers =====
    private boolean isFill(String spec) {
        // Literal and case-insensitive; surrounding spaces prevent a match.
        return spec != null && spec.equalsIgnoreCase("fill");
    }
    private boolean isAuto(String spec) {
        // Null, empty or auto in any case.
        return spec == null || spec.isEmpty() || spec.equalsIgnoreCase("auto");
    }
    /**
     * Returns null when the spec cannot be read, leaving the fallback to each caller. 50% of 200
     * gives 100 and 12.5% of 80 gives 10 after rounding, while 20px gives null because only bare
     * integers pass Integer.parseInt; negative numbers pass through for callers to clamp.
     */
    private Integer parseSize(String spec, int parentPx) {
        if (spec == null) return null;
        String s = spec.trim();
        // Percentage
        if (s.endsWith("%")) {
            try {
                double p = Double.parseDouble(s.substring(0, s.length() - 1));
                return (int) Math.round(parentPx * (p / 100.0));
            } catch (Exception e) { return null; }
        }
        // Explicit px
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return null; }
    }
    /**
     * Auto, fill and unreadable specs all take the full parent size; negative pixel values become
     * 0.
     */
    private int resolveWidth(String spec, int parentW) {
        if (isAuto(spec) || isFill(spec)) return parentW;
        Integer px = parseSize(spec, parentW);
        return px != null ? Math.max(0, px) : parentW;
    }
    private int resolveHeight(String spec, int parentH) {
        if (isAuto(spec) || isFill(spec)) return parentH;
        Integer px = parseSize(spec, parentH);
        return px != null ? Math.max(0, px) : parentH;
    }

    /**
     * If expression is exactly ${theme.someIconProp} or ${cond ? theme.propA : theme.propB},
     * return the corresponding IconProperty from the active theme.
     */
    private IconProperty tryResolveThemeIconProperty(String expr, BindingContext context) {
        if (expr == null) return null;
        String raw = expr.trim();
        // Only an expression that is a single ${...} wrapper qualifies; any text around it returns
        // null.
        if (!raw.startsWith("${") || !raw.endsWith("}")) return null;
        String inner = raw.substring(2, raw.length() - 1).trim();
        // Ternary support: ${cond ? theme.propA : theme.propB}
        if (inner.contains(" ? ") && inner.contains(" : ")) {
            // Splits on the first " ? " and the next " : " after it, spaces required, and the
            // condition must be non-empty. The chosen branch is not evaluated further, only
            // checked for the theme. prefix.
            int qm = inner.indexOf(" ? ");
            int col = inner.indexOf(" : ", qm + 3);
            if (qm > 0 && col > qm) {
                String cond = inner.substring(0, qm);
                String whenTrue = inner.substring(qm + 3, col).trim();
                String whenFalse = inner.substring(col + 3).trim();
                boolean pickTrue = Expression.evaluateBoolean(cond, context);
                inner = pickTrue ? whenTrue : whenFalse;
            }
        }
        if (!inner.startsWith("theme.")) return null;
        String key = inner.substring("theme.".length());
        try {
            // The key after theme. is upper-cased and looked up as a public field of
            // ThemeProperties, read without an instance, so theme.panelBg looks for PANELBG. A
            // missing or non-static field, or any other failure, returns null, as does a value
            // that is not an IconProperty.
            Field fld = ThemeProperties.class.getField(key.toUpperCase());
            Object v = fld.get(null);
            return v instanceof IconProperty ip ? ip : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Walks drawOrder from the end, so the last-drawn node whose recorded box contains the point
     * wins; because children follow their parents, that is the innermost match along each branch.
     * Edges are inclusive like ButtonTarget, and the boxes come from the last render without
     * rotation or scale.
     */
    public PanelNode findTopmostNodeAtPoint(int px, int py) {
        for (int i = drawOrder.size() - 1; i >= 0; i--) {
            PanelNode n = drawOrder.get(i);
            // A node that appears several times in drawOrder is tested each time against its
            // single last-recorded box.
            Rect r = nodeBounds.get(n);
            if (r != null && px >= r.x() && px <= r.x() + r.width() && py >= r.y() && py <= r.y() + r.height()) {
                return n;
            }
        }
        return null;
    }

    /**
     * Untransformed box; findTopmostNodeAtPoint treats its right and bottom edges as inside.
     */
    public record Rect(int x, int y, int width, int height) {}

    /**
     * Render grid layout.
     */
    private int renderGrid(GridNode node, BindingContext context, GuiGraphics graphics,
                          int x, int y, int width, int height, int mouseX, int mouseY) {
        int columns = node.getColumns() != null ? node.getColumns() : 2;
        int gap = node.getGap() != null ? node.getGap() : 4;
        List<PanelNode> children = node.getChildren();
        if (children.isEmpty()) return 0;
        
        // Columns share the width left after gaps, truncated: width 100, three columns and gap 4
        // give cells of 30 with 2 pixels unused.
        int cellWidth = (width - (columns - 1) * gap) / columns;
        int maxY = y;
        int currentX = x;
        int currentY = y;
        int rowHeight = 0;
        int col = 0;
        
        for (PanelNode child : children) {
            // Each cell is offered the child's height spec against the whole grid height, not a
            // per-row share.
            int childHeight = resolveHeight(child.getHeight(), height);
            int used = renderNode(child, context, graphics, currentX, currentY, cellWidth, childHeight, mouseX, mouseY);
            rowHeight = Math.max(rowHeight, used);
            col++;
            
            // Row height is the tallest child in the row; a completed row moves down by it plus
            // the gap.
            if (col >= columns) {
                col = 0;
                currentX = x;
                currentY += rowHeight + gap;
                maxY = currentY;
                rowHeight = 0;
            } else {
                currentX += cellWidth + gap;
            }
        }
        
        // Four children of height 10 in two columns report 28, which includes the gap after the
        // last full row, while three report 24 because a partial row adds only its own height.
        if (col > 0) {
            maxY = currentY + rowHeight;
        }
        
        return Math.max(0, maxY - y);
    }

    /**
     * Render progress bar.
     */
    private int renderProgressBar(ProgressBarNode node, BindingContext context, GuiGraphics graphics,
                                 int x, int y, int width, int height) {
        // Value and max are read through evaluateInt, so the ratio comes from integer inputs. A
        // max of zero or less becomes 100 and the ratio is clamped to 0-1: value 30 of 120 gives
        // 0.25, filling 20 of 80 pixels.
        double value = Expression.evaluateInt(node.getValue(), context, 0);
        double max = Expression.evaluateInt(node.getMax(), context, 100);
        if (max <= 0) max = 100;
        double ratio = Math.max(0, Math.min(1, value / max));
        
        int barHeight = node.getBarHeight() != null ? node.getBarHeight() : 8;
        int bgColor = Expression.evaluateColor(node.getBackgroundColor(), context, 0xFF303030);
        int fillColor = Expression.evaluateColor(node.getColor(), context, 0xFF64DC64);
        boolean horizontal = !"vertical".equalsIgnoreCase(node.getDirection());
        
        if (horizontal) {
            // Background
            graphics.m_280509_(x, y, x + width, y + barHeight, bgColor);
            // Fill
            int fillWidth = (int) (width * ratio);
            graphics.m_280509_(x, y, x + fillWidth, y + barHeight, fillColor);
            return barHeight;
        } else {
            // Vertical bars use barHeight as their width, span the full offered height, fill
            // upward from the bottom and report that height; horizontal bars report barHeight.
            int barWidth = barHeight; // barHeight used as width for vertical
            // Background
            graphics.m_280509_(x, y, x + barWidth, y + height, bgColor);
            // Fill (from bottom)
            int fillHeight = (int) (height * ratio);
            graphics.m_280509_(x, y + height - fillHeight, x + barWidth, y + height, fillColor);
            return height;
        }
    }

    /**
     * Render slider.
     */
    private int renderSlider(SliderNode node, BindingContext context, GuiGraphics graphics,
                            int x, int y, int width) {
        double min = Expression.evaluateInt(node.getMin(), context, 0);
        double max = Expression.evaluateInt(node.getMax(), context, 100);
        double value = Expression.evaluateInt(node.getValue(), context, 50);
        // An empty or inverted range widens to one unit, so the ratio below never divides by zero.
        if (max <= min) max = min + 1;
        double ratio = Math.max(0, Math.min(1, (value - min) / (max - min)));
        
        int trackHeight = node.getTrackHeight() != null ? node.getTrackHeight() : 6;
        int thumbWidth = 8;
        int thumbHeight = trackHeight + 6;
        // Height is the thumb height, 6 more than the track, with the track centred in it: track 6
        // gives thumb 12 and trackY = y + 3.
        int height = thumbHeight;
        
        int trackColor = Expression.evaluateColor(node.getTrackColor(), context, 0xFF404040);
        int thumbColor = Expression.evaluateColor(node.getThumbColor(), context, 0xFFFFFFFF);
        
        // Draw track
        int trackY = y + (height - trackHeight) / 2;
        graphics.m_280509_(x, trackY, x + width, trackY + trackHeight, trackColor);
        
        // Draw thumb
        int thumbX = x + (int) ((width - thumbWidth) * ratio);
        // The thumb travels over the width minus its own width: width 100 at ratio 0.5 puts it at
        // x + 46, and ratio 1 puts its right edge at x + 100.
        int thumbY = y;
        graphics.m_280509_(thumbX, thumbY, thumbX + thumbWidth, thumbY + thumbHeight, thumbColor);
        graphics.m_280637_(thumbX, thumbY, thumbWidth, thumbHeight, 0xFF000000);
        
        return height;
    }
}
