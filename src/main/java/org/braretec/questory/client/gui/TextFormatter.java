/*
 * Turns quest text written in a mix of tag, HTML-style and markdown-style syntax into a styled
 * Minecraft Component. parse first rewrites the markdown and image shorthands into tags. It then
 * rewrites both link forms into an internal __link__ tag and scans every remaining tag with
 * TAG_PATTERN. Each run of text between tags is appended with the style built from a StyleStack of
 * the layers still open at that point. parseWithImages pulls img tags out into ImageElement
 * records before passing the rest of the text to parse, and separate helpers convert classic & or
 * § codes into tags, find the first colour code, and strip tags for plain previews.
 */
package org.braretec.questory.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

/**
 * Enhanced formatter supporting:
 * - Custom Questory format: <red>text</red>, <bold>, <italic>, <#FF0000> hex colors, <link href="url">text</link>
 * - HTML-style: <a href="url">text</a>, <b>, <i>, <u>, <s>
 * - Markdown: **bold**, /e/italic/e/, /9/cyan/9/, ## headers
 * - Inline images: {image:path width:100 height:100} and <img src="path" width="100" height="100"/>
 */
public class TextFormatter {
    
    // Pattern for matching Questory-style tags
    private static final Pattern TAG_PATTERN = Pattern.compile(
        "<(/?)([a-zA-Z_#][a-zA-Z0-9_]*)(\\s+[^>]*)?>"
    );
    
    // Pattern for <link href="url">text</link> (Questory format)
    private static final Pattern LINK_PATTERN = Pattern.compile(
        "<link\\s+href=\"([^\"]+)\">([^<]+)</link>"
    );
    
    // Pattern for <a href="url">text</a> (HTML format)
    private static final Pattern ANCHOR_PATTERN = Pattern.compile(
        "<a\\s+href=\"([^\"]+)\">([^<]+)</a>"
    );
    
    // Markdown patterns
    private static final Pattern MARKDOWN_HEADER = Pattern.compile("^##\\s+(.+)$", Pattern.MULTILINE);
    /**
     * The content may not contain an asterisk, so "**a*b**" is left exactly as typed.
     */
    private static final Pattern MARKDOWN_BOLD = Pattern.compile("\\*\\*([^*]+)\\*\\*");
    /**
     * The content may not contain a slash, so the first slash inside ends the match attempt.
     */
    private static final Pattern SLASH_E_PATTERN = Pattern.compile("/e/([^/]+)/e/");
    private static final Pattern SLASH_9_PATTERN = Pattern.compile("/9/([^/]+)/9/");
    
    // Pattern for inline images: {image:path width:100 height:100 align:center tooltip:...}
    private static final Pattern FTB_IMAGE_PATTERN = Pattern.compile(
        "\\{image:([^\\s}]+)(?:\\s+width:([0-9]+))?(?:\\s+height:([0-9]+))?(?:\\s+align:(\\w+))?[^}]*}"
    );

    // Pattern for <img src="path" width="100" height="100" align="center"/>
    private static final Pattern IMG_TAG_PATTERN = Pattern.compile(
        "<img\\s+src=\"([^\"]+)\"(?:\\s+width=\"([0-9]+)\")?(?:\\s+height=\"([0-9]+)\")?(?:\\s+align=\"(\\w+)\")?\\s*/>"
    );
    
    /**
     * Converts a formatted text string to a Minecraft Component.
     * Supports Questory tags, HTML links and markdown; image tags are dropped.
     */
    public static Component parse(String text) {
        // Null or empty input returns an empty component without running any of the passes.
        if (text == null || text.isEmpty()) {
            return Component.m_237119_();
        }
        
        // Pre-process markdown syntax to tags
        text = preprocessMarkdown(text);
        
        // Pre-process links: convert <link> and <a> to <__link__ url>
        List<String> urls = new ArrayList<>();
        // Both link forms become <__link__ URL>text</__link__>, so the tag loop below sees a
        // single tag name and reads the URL from its attribute text.
        text = processLinks(text, urls);
        
        MutableComponent root = Component.m_237119_();
        StyleStack styleStack = new StyleStack();
        
        // For "<red>Hi</red>" the first match has group 1 "", group 2 "red" and group 3 null; for
        // "<#FF0000>" group 2 is "#FF0000", because the name may start with '#'.
        Matcher matcher = TAG_PATTERN.matcher(text);
        int lastEnd = 0;
        
        // Each match first flushes the text since the previous tag, styled by the stack as it was
        // before this tag changes it.
        while (matcher.find()) {
            // Add text before this tag
            if (matcher.start() > lastEnd) {
                String content = text.substring(lastEnd, matcher.start());
                // The style is recomputed for each run, so it reflects every layer open at this
                // point, not only the innermost one.
                root.m_7220_(Component.m_237113_(content).m_6270_(styleStack.current()));
            }
            
            // Group 1 is "" rather than null for opening tags, because the optional slash group
            // always takes part in the match.
            boolean isClosing = matcher.group(1).equals("/");
            // Lowercasing makes <RED> and <red> equal, and closing tags are matched against the
            // same lowercased names.
            String tagName = matcher.group(2).toLowerCase();
            String attributes = matcher.group(3);
            
            if (isClosing) {
                // Only the most recent layer with exactly this name is removed; a closing tag with
                // no open match changes nothing.
                styleStack.pop(tagName);
            } else {
                if (tagName.equals("reset")) {
                    // Reset drops every layer, so closing tags written later for those layers find
                    // nothing and are no-ops.
                    styleStack.reset();
                } else if (tagName.equals("__link__")) {
                    // URL was extracted already
                    if (attributes != null) {
                        String url = attributes.trim();
                        styleStack.pushLink(tagName, url);
                    }
                } else if (tagName.startsWith("#")) {
                    // Hex color like <#FF0000>
                    TextColor color = parseHexColor(tagName);
                    // An unparsable hex value yields null and pushColor ignores it, so the text
                    // keeps the surrounding colour.
                    styleStack.pushColor(tagName, color);
                } else {
                    // Every other name, including img and unknown tags, goes to applyTag; names it
                    // does not know push nothing, so the tag text simply disappears.
                    applyTag(styleStack, tagName);
                }
            }
            
            // Moving lastEnd past the tag keeps the tag's own text out of the output.
            lastEnd = matcher.end();
        }
        
        // Add remaining text
        if (lastEnd < text.length()) {
            // The trailing text uses the final stack state, so tags left unclosed apply through to
            // the end.
            String content = text.substring(lastEnd);
            root.m_7220_(Component.m_237113_(content).m_6270_(styleStack.current()));
        }
        
        return root;
    }

    /**
     * Alias for parse().
     */
    public static Component parseToComponent(String text) {
        return parse(text);
    }
    
    /**
     * Pre-process markdown syntax to Questory tags.
     */
    private static String preprocessMarkdown(String text) {
        // {image:path width:100 height:100 align:center} -> <img src="path" width="100" height="100" align="center"/>
        StringBuffer sb = new StringBuffer();
        // Images are converted first so both image syntaxes reach parseWithImages as the same <img
        // .../> form. For example, {image:a.png width:32 align:left} becomes <img src="a.png"
        // width="32" align="left"/>. The keys must appear in the order width, height, align, and
        // anything else before the brace, such as a tooltip, is dropped.
        Matcher imageMatcher = FTB_IMAGE_PATTERN.matcher(text);

        while (imageMatcher.find()) {
            String path = imageMatcher.group(1);
            String width = imageMatcher.group(2);
            String height = imageMatcher.group(3);
            String align = imageMatcher.group(4);

            // Build the img tag
            StringBuilder imgTag = new StringBuilder("<img src=\"");
            imgTag.append(path).append("\"");

            if (width != null) {
                imgTag.append(" width=\"").append(width).append("\"");
            }
            if (height != null) {
                imgTag.append(" height=\"").append(height).append("\"");
            }
            if (align != null) {
                imgTag.append(" align=\"").append(align).append("\"");
            }

            imgTag.append("/>");
            // quoteReplacement keeps a '$' or '\' in the path from being read as a group reference
            // or escape by appendReplacement.
            imageMatcher.appendReplacement(sb, Matcher.quoteReplacement(imgTag.toString()));
        }
        imageMatcher.appendTail(sb);
        // The later passes run in a fixed order: headers, bold, /e/, then /9/. MULTILINE anchors ^
        // and $ at line breaks, so "## Rewards" on its own line becomes
        // <gold><bold>Rewards</bold></gold>.
        text = sb.toString();

        // ## Header -> <gold><bold>Header</bold></gold>
        text = MARKDOWN_HEADER.matcher(text).replaceAll("<gold><bold>$1</bold></gold>");

        // **bold** -> <bold>bold</bold>
        text = MARKDOWN_BOLD.matcher(text).replaceAll("<bold>$1</bold>");

        // /e/italic/e/ -> <italic>italic</italic>
        text = SLASH_E_PATTERN.matcher(text).replaceAll("<italic>$1</italic>");

        // /9/cyan/9/ -> <aqua>cyan</aqua>
        text = SLASH_9_PATTERN.matcher(text).replaceAll("<aqua>$1</aqua>");

        return text;
    }
    
    /**
     * Convert link tags to marker tags with URL in attributes.
     */
    private static String processLinks(String text, List<String> urls) {
        // Each of the two passes writes into its own buffer, and the anchor pass runs on the
        // output of the link pass.
        StringBuffer result = new StringBuffer();
        
        // Process <link href="url">text</link>
        Matcher linkMatcher = LINK_PATTERN.matcher(text);
        while (linkMatcher.find()) {
            String url = linkMatcher.group(1);
            String linkText = linkMatcher.group(2);
            String replacement = "<__link__ " + url + ">" + linkText + "</__link__>";
            linkMatcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        linkMatcher.appendTail(result);
        text = result.toString();
        
        // Process <a href="url">text</a>
        result = new StringBuffer();
        // Same rewrite as above, for the <a href="..."> form.
        Matcher anchorMatcher = ANCHOR_PATTERN.matcher(text);
        while (anchorMatcher.find()) {
            String url = anchorMatcher.group(1);
            String linkText = anchorMatcher.group(2);
            String replacement = "<__link__ " + url + ">" + linkText + "</__link__>";
            anchorMatcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        anchorMatcher.appendTail(result);
        
        return result.toString();
    }
    
    /**
     * Strip all formatting tags and return plain text.
     */
    public static String stripTags(String text) {
        if (text == null) return "";
        // Only angle-bracket tags are removed, e.g. "<red>Hi</red>" gives "Hi"; markdown markers
        // such as ** stay in the text.
        return TAG_PATTERN.matcher(text).replaceAll("");
    }
    
    /**
     * Get a preview of text (plain, limited length).
     * Strips formatting and truncates to specified length.
     */
    public static String getPreview(String text, int maxLength) {
        String plain = stripTags(text);
        if (plain.length() <= maxLength) {
            return plain;
        }
        // Truncation keeps the result at exactly maxLength characters, e.g. "Hello world" with 8
        // gives "Hello..."; this path expects maxLength of at least 3.
        return plain.substring(0, maxLength - 3) + "...";
    }
    
    private static void applyTag(StyleStack stack, String tag) {
        // Aliases share a style, but the layer records the name as written, so a closing tag must
        // use the same alias: in <b>x</bold> the bold stays open.
        switch (tag) {
            // Colors
            case "black":
                stack.pushColor(tag, ChatFormatting.BLACK);
                break;
            case "dark_blue":
                stack.pushColor(tag, ChatFormatting.DARK_BLUE);
                break;
            case "dark_green":
                stack.pushColor(tag, ChatFormatting.DARK_GREEN);
                break;
            case "dark_aqua":
            case "dark_cyan":
                stack.pushColor(tag, ChatFormatting.DARK_AQUA);
                break;
            case "dark_red":
                stack.pushColor(tag, ChatFormatting.DARK_RED);
                break;
            case "dark_purple":
            case "purple":
                stack.pushColor(tag, ChatFormatting.DARK_PURPLE);
                break;
            case "gold":
            case "orange":
                stack.pushColor(tag, ChatFormatting.GOLD);
                break;
            case "gray":
            case "grey":
                stack.pushColor(tag, ChatFormatting.GRAY);
                break;
            case "dark_gray":
            case "dark_grey":
                stack.pushColor(tag, ChatFormatting.DARK_GRAY);
                break;
            case "blue":
                stack.pushColor(tag, ChatFormatting.BLUE);
                break;
            case "green":
            case "lime":
                stack.pushColor(tag, ChatFormatting.GREEN);
                break;
            case "aqua":
            case "cyan":
                stack.pushColor(tag, ChatFormatting.AQUA);
                break;
            case "red":
                stack.pushColor(tag, ChatFormatting.RED);
                break;
            case "light_purple":
            case "pink":
            case "magenta":
                stack.pushColor(tag, ChatFormatting.LIGHT_PURPLE);
                break;
            case "yellow":
                stack.pushColor(tag, ChatFormatting.YELLOW);
                break;
            case "white":
                stack.pushColor(tag, ChatFormatting.WHITE);
                break;
            // Formatting
            case "bold":
            case "b":
                stack.pushFormat(tag, "bold");
                break;
            case "italic":
            case "i":
            case "em":
                stack.pushFormat(tag, "italic");
                break;
            case "underline":
            case "u":
                stack.pushFormat(tag, "underline");
                break;
            case "strikethrough":
            case "strike":
            case "s":
                stack.pushFormat(tag, "strikethrough");
                break;
            case "obfuscated":
            case "obf":
                stack.pushFormat(tag, "obfuscated");
                break;
        }
    }
    
    private static TextColor parseHexColor(String hex) {
        try {
            String color = hex.startsWith("#") ? hex.substring(1) : hex;
            // "#FF0000" parses to 0xFF0000; non-hex digits or too many digits throw
            // NumberFormatException, which is caught, and null is returned.
            int rgb = Integer.parseInt(color, 16);
            return TextColor.m_131266_(rgb);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Internal style stack to track nested formatting.
     */
    private static class StyleStack {
        /**
         * Layers are kept in opening order, with the oldest first.
         */
        private final List<StyleLayer> stack = new ArrayList<>();
        
        public Style current() {
            // Layers are folded from the empty base upward, so later layers win: with <red><blue>x
            // the text is blue.
            Style style = Style.f_131099_;
            for (StyleLayer layer : stack) {
                style = layer.apply(style);
            }
            return style;
        }
        
        public void pushColor(String tag, ChatFormatting formatting) {
            // A formatting entry without a colour value pushes no layer, so a later closing tag
            // for it finds nothing.
            Integer color = formatting.m_126665_();
            if (color != null) {
                stack.add(new StyleLayer(tag, "color", TextColor.m_131266_(color), null));
            }
        }
        
        public void pushColor(String tag, TextColor color) {
            if (color != null) {
                stack.add(new StyleLayer(tag, "color", color, null));
            }
        }
        
        public void pushFormat(String tag, String formatType) {
            stack.add(new StyleLayer(tag, formatType, null, null));
        }
        
        public void pushLink(String tag, String url) {
            stack.add(new StyleLayer(tag, "link", null, url));
        }
        
        public void pop(String tag) {
            // Remove the most recent matching tag
            for (int i = stack.size() - 1; i >= 0; i--) {
                // The comparison uses the tag name as written, not the style type, which is why
                // aliases must match.
                if (stack.get(i).tag.equals(tag)) {
                    stack.remove(i);
                    break;
                }
            }
        }
        
        public void reset() {
            stack.clear();
        }
    }
    
    private static class StyleLayer {
        final String tag;
        /**
         * The type selects the branch in apply; tag exists only so closing tags can find the
         * layer.
         */
        final String type;
        final TextColor color;
        final String url;
        
        StyleLayer(String tag, String type, TextColor color, String url) {
            this.tag = tag;
            this.type = type;
            this.color = color;
            this.url = url;
        }
        
        Style apply(Style base) {
            Style style = switch (type) {
                case "color" -> base.m_131148_(color);
                case "bold" -> base.m_131136_(true);
                case "italic" -> base.m_131155_(true);
                case "underline" -> base.m_131162_(true);
                case "strikethrough" -> base.m_178522_(true);
                case "obfuscated" -> base.m_178524_(true);
                // Links get a fixed colour and an underline. A colour layer opened inside the link
                // is applied later and overrides that colour.
                case "link" -> base.m_131148_(TextColor.m_131266_(0x55FFFF)).m_131162_(true);
                default -> base;
            };
            
            // Add click event for links
            if (type.equals("link") && url != null && !url.isEmpty()) {
                try {
                    // The hover text repeats the full URL after "Click to open: ".
                    style = style.m_131142_(new ClickEvent(ClickEvent.Action.OPEN_URL, url))
                                 .m_131144_(new HoverEvent(
                                     HoverEvent.Action.f_130831_, 
                                     Component.m_237113_("Click to open: " + url)
                                 ));
                } catch (Exception e) {
                    // In case URL is invalid, just don't add click event
                }
            }
            
            return style;
        }
    }
    
    /**
     * Extract image information from a markdown/HTML text.
     * Collects the images and parses the text with image tokens removed.
     *
     * @param text The original text containing image tags
     * @return FormattedTextWithImages containing the processed text and list of images
     */
    public static FormattedTextWithImages parseWithImages(String text) {
        if (text == null || text.isEmpty()) {
            // Null or empty input gives an empty component and an empty image list.
            return new FormattedTextWithImages(Component.m_237119_(), new ArrayList<>());
        }

        // Pre-process markdown syntax to tags
        text = preprocessMarkdown(text);

        List<FormattedTextWithImages.ImageElement> images = new ArrayList<>();
        StringBuffer textWithoutImages = new StringBuffer();

        // Process <img src="path" width="100" height="100" align="center"/> tags
        Matcher imgMatcher = IMG_TAG_PATTERN.matcher(text);
        // The line index is counted on the markdown-processed text as it was before any img tag is
        // replaced.
        int currentLineIndex = 0;

        while (imgMatcher.find()) {
            String path = imgMatcher.group(1);
            String widthStr = imgMatcher.group(2);
            String heightStr = imgMatcher.group(3);
            String align = imgMatcher.group(4);

            // A missing width or height defaults to 100.
            int width = widthStr != null ? Integer.parseInt(widthStr) : 100;
            int height = heightStr != null ? Integer.parseInt(heightStr) : 100;

            // Count newlines before this image to determine line index
            String textBefore = text.substring(0, imgMatcher.start());
            // The -1 limit keeps trailing empty pieces, so the count equals the number of newlines
            // before the image: "a\nb" gives 1, and "a\n" also gives 1.
            currentLineIndex = textBefore.split("\n", -1).length - 1;

            // Create image element
            FormattedTextWithImages.ImageElement imgElement =
                new FormattedTextWithImages.ImageElement(path, width, height, align, currentLineIndex);
            images.add(imgElement);

            // Replace with a newline placeholder
            imgMatcher.appendReplacement(textWithoutImages, Matcher.quoteReplacement("\n"));
        }
        // Each img tag is replaced by a single newline, so the parsed text has a blank line where
        // each image sat.
        imgMatcher.appendTail(textWithoutImages);

        // Now parse the text with images removed
        Component textComponent = parse(textWithoutImages.toString());

        return new FormattedTextWithImages(textComponent, images);
    }
    
    // ========== Classic Minecraft formatting codes support ==========

    /**
     * Convert classic Minecraft formatting codes (§ or &) to Questory tags.
     * Examples: &a -> <green>, &l -> <bold>, &r -> </...>
     */
    public static String convertMinecraftCodesToTags(String text) {
        // Null and empty input are returned unchanged, not converted to "".
        if (text == null || text.isEmpty()) return text;

        // Support both section sign and ampersand
        text = text.replace('§', '&');

        StringBuilder out = new StringBuilder();
        // The stack holds the tag names emitted so far that have not yet been closed, with the
        // innermost on top.
        java.util.Stack<String> open = new java.util.Stack<>();

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            // A trailing '&' has no code after it and is copied as is.
            if (c == '&' && i + 1 < text.length()) {
                char code = Character.toLowerCase(text.charAt(i + 1));
                // An unknown code such as "&z" returns null, and both characters are copied
                // literally.
                String tag = getTagForCode(code);

                if (tag != null) {
                    if ("reset".equals(tag)) {
                        // Close all open tags
                        while (!open.isEmpty()) {
                            // Tags are closed innermost first, so the output nests properly at a
                            // reset.
                            out.append("</").append(open.pop()).append(">");
                        }
                    } else if (isColorCode(code)) {
                        // Color codes replace all previous colors but preserve formatting
                        java.util.Stack<String> fmt = new java.util.Stack<>();
                        // Colour tags are closed, while formatting tags are set aside unclosed.
                        // For "&c&lHi&aThere" the output is
                        // "<red><bold>Hi</red><green>There</bold></green>"; parse closes layers by
                        // name, so the bold carries over onto "There".
                        while (!open.isEmpty()) {
                            String top = open.peek();
                            if (isFormattingTag(top)) {
                                fmt.push(open.pop());
                            } else {
                                out.append("</").append(open.pop()).append(">");
                            }
                        }
                        out.append('<').append(tag).append('>');
                        open.push(tag);
                        // Re-apply formatting
                        while (!fmt.isEmpty()) {
                            String t = fmt.pop();
                            // Popping fmt restores the formatting tags above the new colour in
                            // their original order; their opening tags are not emitted again
                            // because they were never closed in the output.
                            open.push(t);
                        }
                    } else {
                        // Formatting codes just open
                        out.append('<').append(tag).append('>');
                        open.push(tag);
                    }
                    // Skips the code character so it is not copied as text.
                    i++;
                    continue;
                }
            }
            out.append(c);
        }

        // Close remaining tags
        while (!open.isEmpty()) {
            // Any tags still open are closed innermost first, so every emitted opening tag gets a
            // matching closing tag.
            out.append("</").append(open.pop()).append(">");
        }

        return out.toString();
    }

    /**
     * Extract first color from Minecraft formatting codes and return as ARGB.
     * Example: "&aText" returns 0xFF55FF55
     */
    public static Integer firstArgbFromMinecraftCodes(String text) {
        if (text == null) return null;
        text = text.replace('§', '&');

        // The loop stops one short of the end so that i + 1 is always a valid index.
        for (int i = 0; i < text.length() - 1; i++) {
            if (text.charAt(i) == '&') {
                char code = Character.toLowerCase(text.charAt(i + 1));
                // Formatting codes are skipped, so "&l&cX" finds the code c.
                if (isColorCode(code)) {
                    ChatFormatting fmt = colorForCode(code);
                    if (fmt != null && fmt.m_126665_() != null) {
                        // The OR fills the top byte, giving full alpha over the RGB value.
                        return 0xFF000000 | fmt.m_126665_();
                    }
                }
            }
        }
        return null;
    }

    private static String getTagForCode(char code) {
        return switch (code) {
            case '0' -> "black";
            case '1' -> "dark_blue";
            case '2' -> "dark_green";
            case '3' -> "dark_aqua";
            case '4' -> "dark_red";
            case '5' -> "dark_purple";
            case '6' -> "gold";
            case '7' -> "gray";
            case '8' -> "dark_gray";
            case '9' -> "blue";
            case 'a' -> "green";
            case 'b' -> "aqua";
            case 'c' -> "red";
            case 'd' -> "light_purple";
            case 'e' -> "yellow";
            case 'f' -> "white";
            case 'k' -> "obfuscated";
            case 'l' -> "bold";
            case 'm' -> "strikethrough";
            case 'n' -> "underline";
            case 'o' -> "italic";
            case 'r' -> "reset";
            default -> null;
        };
    }

    private static boolean isColorCode(char code) {
        // Callers lowercase the code first, so only lowercase hex letters need to be listed.
        return "0123456789abcdef".indexOf(code) >= 0;
    }

    private static boolean isFormattingTag(String tag) {
        // Only full names are checked, because getTagForCode emits only full names, never aliases.
        return tag.equals("bold") || tag.equals("italic") ||
               tag.equals("underline") || tag.equals("strikethrough") ||
               tag.equals("obfuscated");
    }

    private static ChatFormatting colorForCode(char code) {
        // This table has to stay in step with the colour entries of getTagForCode, or a code's tag
        // and its ARGB colour would differ.
        return switch (code) {
            case '0' -> ChatFormatting.BLACK;
            case '1' -> ChatFormatting.DARK_BLUE;
            case '2' -> ChatFormatting.DARK_GREEN;
            case '3' -> ChatFormatting.DARK_AQUA;
            case '4' -> ChatFormatting.DARK_RED;
            case '5' -> ChatFormatting.DARK_PURPLE;
            case '6' -> ChatFormatting.GOLD;
            case '7' -> ChatFormatting.GRAY;
            case '8' -> ChatFormatting.DARK_GRAY;
            case '9' -> ChatFormatting.BLUE;
            case 'a' -> ChatFormatting.GREEN;
            case 'b' -> ChatFormatting.AQUA;
            case 'c' -> ChatFormatting.RED;
            case 'd' -> ChatFormatting.LIGHT_PURPLE;
            case 'e' -> ChatFormatting.YELLOW;
            case 'f' -> ChatFormatting.WHITE;
            default -> null;
        };
    }
}
