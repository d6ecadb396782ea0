package org.braretec.questory.theme.panel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A node of a panel template, read from a JSON object whose "type" picks the class. Common keys:
 * visible, padding / margin (number, "t r b l" text or array, or paddingTop etc.), background
 * (colour, gradient or ${theme.icon}), borderColor, borderWidth, borderRadius, shadow, width,
 * height ("fill", "auto", px or "50%"), opacity, rotation, scale, hover (style overrides).
 */
public abstract class PanelNode {
    private String type = "";
    private String visible;
    private final int[] padding = new int[4];
    private final int[] margin = new int[4];
    private String background;
    private String borderColor;
    private Integer borderWidth;
    private Integer borderRadius;
    private String shadow;
    private String width;
    private String height;
    private Float opacity;
    private Float rotation;
    private Float scale;
    private JsonObject hoverStyle;

    protected PanelNode() { }

    /** Builds a node from JSON, or returns null when the element is not an object. Unknown types give a node that draws only its box. */
    public static PanelNode fromJson(JsonElement el) {
        if (el == null || !el.isJsonObject()) return null;
        JsonObject o = el.getAsJsonObject();
        String type = str(o, "type");
        type = type == null ? "" : type.trim().toLowerCase(Locale.ROOT);
        PanelNode node = switch (type) {
            case "vstack" -> new VStackNode();
            case "hstack" -> new HStackNode();
            case "stack" -> new StackNode();
            case "scroll" -> new ScrollNode();
            case "text" -> new TextNode();
            case "richtext" -> new RichTextNode();
            case "icon" -> new IconNode();
            case "list" -> new ListNode();
            case "button" -> new ButtonNode();
            case "spacer" -> new SpacerNode();
            case "conditional" -> new ConditionalNode();
            case "image" -> new ImageNode();
            case "image_list" -> new ImageListNode();
            case "grid" -> new GridNode();
            case "progress" -> new ProgressBarNode();
            case "slider" -> new SliderNode();
            case "divider" -> new DividerNode();
            case "tabs" -> new TabContainerNode();
            default -> new PanelNode() { };
        };
        node.type = type;
        node.read(o);
        return node;
    }

    /** Reads this node's keys; subclasses add theirs. */
    protected void read(JsonObject o) {
        visible = str(o, "visible");
        box(o, "padding", padding);
        box(o, "margin", margin);
        background = str(o, "background");
        borderColor = str(o, "borderColor");
        borderWidth = integer(o, "borderWidth");
        borderRadius = integer(o, "borderRadius");
        shadow = str(o, "shadow");
        width = str(o, "width");
        height = str(o, "height");
        opacity = flt(o, "opacity");
        rotation = flt(o, "rotation");
        scale = flt(o, "scale");
        JsonElement hover = o.has("hover") ? o.get("hover") : o.get("hoverStyle");
        hoverStyle = hover != null && hover.isJsonObject() ? hover.getAsJsonObject() : null;
    }

    public String getType() { return type; }
    public String getVisible() { return visible; }
    public int getPaddingTop() { return padding[0]; }
    public int getPaddingRight() { return padding[1]; }
    public int getPaddingBottom() { return padding[2]; }
    public int getPaddingLeft() { return padding[3]; }
    public int getMarginTop() { return margin[0]; }
    public int getMarginRight() { return margin[1]; }
    public int getMarginBottom() { return margin[2]; }
    public int getMarginLeft() { return margin[3]; }
    public String getBackground() { return background; }
    public String getBorderColor() { return borderColor; }
    public Integer getBorderWidth() { return borderWidth; }
    public Integer getBorderRadius() { return borderRadius; }
    public String getShadow() { return shadow; }
    public String getWidth() { return width; }
    public String getHeight() { return height; }
    public Float getOpacity() { return opacity; }
    public Float getRotation() { return rotation; }
    public Float getScale() { return scale; }
    public JsonObject getHoverStyle() { return hoverStyle; }

    // ----- JSON helpers (a value of the wrong kind reads as absent) -----

    /** CSS order: one value for all sides, two (vertical horizontal), three (top horizontal bottom) or four (top right bottom left). */
    private static void box(JsonObject o, String key, int[] out) {
        JsonElement el = o.get(key);
        List<Integer> v = new ArrayList<>();
        if (el != null && el.isJsonArray()) {
            for (JsonElement e : el.getAsJsonArray()) v.add(toInt(e));
        } else if (el != null && el.isJsonPrimitive()) {
            for (String s : el.getAsString().trim().split("[\\s,]+")) v.add(toInt(s));
        }
        v.removeIf(x -> x == null);
        switch (v.size()) {
            case 1 -> { out[0] = out[1] = out[2] = out[3] = v.get(0); }
            case 2 -> { out[0] = out[2] = v.get(0); out[1] = out[3] = v.get(1); }
            case 3 -> { out[0] = v.get(0); out[1] = out[3] = v.get(1); out[2] = v.get(2); }
            case 4 -> { for (int i = 0; i < 4; i++) out[i] = v.get(i); }
            default -> { }
        }
        String[] sides = {"Top", "Right", "Bottom", "Left"};
        for (int i = 0; i < 4; i++) {
            Integer side = integer(o, key + sides[i]);
            if (side != null) out[i] = side;
        }
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    static Integer integer(JsonObject o, String key) {
        return toInt(o.get(key));
    }

    static Float flt(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive()) return null;
        try {
            return Float.parseFloat(e.getAsString().trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    static Boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive()) return null;
        String s = e.getAsString().trim();
        if (s.equalsIgnoreCase("true")) return Boolean.TRUE;
        if (s.equalsIgnoreCase("false")) return Boolean.FALSE;
        return null;
    }

    static PanelNode child(JsonObject o, String... keys) {
        for (String k : keys) {
            PanelNode n = fromJson(o.get(k));
            if (n != null) return n;
        }
        return null;
    }

    static List<PanelNode> children(JsonObject o) {
        List<PanelNode> list = new ArrayList<>();
        JsonElement el = o.get("children");
        if (el != null && el.isJsonArray()) {
            for (JsonElement e : (JsonArray) el) {
                PanelNode n = fromJson(e);
                if (n != null) list.add(n);
            }
        }
        return list;
    }

    private static Integer toInt(JsonElement e) {
        return e != null && e.isJsonPrimitive() ? toInt(e.getAsString()) : null;
    }

    private static Integer toInt(String s) {
        try {
            return (int) Math.round(Double.parseDouble(s.trim()));
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
