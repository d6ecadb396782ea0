package org.braretec.questory.theme.panel;

import com.google.gson.JsonObject;

/** "text": one line; text with ${...} bindings, color, fontSize, textAlign (left|center|right), textShadow ("x y color"), bold, italic, wrap. */
public class TextNode extends PanelNode {
    private String text;
    private String color;
    private Float fontSize;
    private String textAlign;
    private String textShadow;
    private Boolean bold;
    private Boolean italic;
    private Boolean wrap;

    protected TextNode() { }

    @Override
    protected void read(JsonObject o) {
        super.read(o);
        text = str(o, "text");
        color = str(o, "color");
        fontSize = flt(o, "fontSize");
        textAlign = str(o, "textAlign");
        textShadow = str(o, "textShadow");
        bold = bool(o, "bold");
        italic = bool(o, "italic");
        wrap = bool(o, "wrap");
    }

    public String getText() { return text; }
    public String getColor() { return color; }
    public Float getFontSize() { return fontSize; }
    public String getTextAlign() { return textAlign; }
    public String getTextShadow() { return textShadow; }
    public Boolean getBold() { return bold; }
    public Boolean getItalic() { return italic; }
    public Boolean getWrap() { return wrap; }
}
