// Stand-in for Minecraft's TagParser (Minecraft is not served by any reachable registry): reads SNBT text into tags.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SNBT: {@code {key: value, ...}} compounds, {@code [a, b]} lists, {@code [B; 1b, 2b]} / {@code [I; ...]} /
 * {@code [L; ...]} arrays, quoted or bare strings, and numbers whose suffix gives the type (b s L f d; a bare
 * whole number is an int, a bare decimal a double); true and false are bytes.
 */
public class TagParser {
    private static final Pattern NUMBER = Pattern.compile("([+-]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][+-]?\\d+)?)([bBsSlLfFdD]?)");
    private final String text;
    private int pos;

    private TagParser(String text) { this.text = text; }

    /** parseTag: one compound and nothing after it. */
    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(text);
        parser.blank();
        if (!parser.at('{')) throw parser.fail("Expected '{'");
        CompoundTag tag = (CompoundTag) parser.value();
        parser.blank();
        if (parser.pos < text.length()) throw parser.fail("Unexpected trailing data");
        return tag;
    }

    private CommandSyntaxException fail(String message) {
        return new CommandSyntaxException(message + " at position " + pos + ": " + text.substring(0, Math.min(pos, text.length())) + "<--");
    }

    private void blank() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private boolean at(char c) {
        return pos < text.length() && text.charAt(pos) == c;
    }

    private void take(char c) throws CommandSyntaxException {
        blank();
        if (!at(c)) throw fail("Expected '" + c + "'");
        pos++;
    }

    /** After an element: true when a comma follows (and is eaten), false before the closing bracket. */
    private boolean more(char close) throws CommandSyntaxException {
        blank();
        if (at(',')) {
            pos++;
            blank();
            return !at(close);
        }
        if (!at(close)) throw fail("Expected ',' or '" + close + "'");
        return false;
    }

    private Tag value() throws CommandSyntaxException {
        blank();
        if (pos >= text.length()) throw fail("Expected value");
        char c = text.charAt(pos);
        if (c == '{') return compound();
        if (c == '[') return pos + 2 < text.length() && text.charAt(pos + 2) == ';' ? array() : list();
        if (c == '"' || c == '\'') return StringTag.m_129297_(quoted());
        String word = bare();
        if (word.isEmpty()) throw fail("Expected value");
        return typed(word);
    }

    private CompoundTag compound() throws CommandSyntaxException {
        take('{');
        CompoundTag tag = new CompoundTag();
        blank();
        boolean go = !at('}');
        while (go) {
            blank();
            String key = at('"') || at('\'') ? quoted() : bare();
            if (key.isEmpty()) throw fail("Expected key");
            take(':');
            tag.m_128365_(key, value());
            go = more('}');
        }
        take('}');
        return tag;
    }

    private ListTag list() throws CommandSyntaxException {
        take('[');
        ListTag list = new ListTag();
        blank();
        boolean go = !at(']');
        while (go) {
            Tag element = value();
            if (!list.isEmpty() && element.m_7060_() != list.m_7264_()) throw fail("Mixed element types in a list");
            list.add(element);
            go = more(']');
        }
        take(']');
        return list;
    }

    private Tag array() throws CommandSyntaxException {
        take('[');
        char kind = text.charAt(pos);
        pos += 2;
        byte want = kind == 'B' ? Tag.TAG_BYTE : kind == 'I' ? Tag.TAG_INT : kind == 'L' ? Tag.TAG_LONG : -1;
        if (want < 0) throw fail("Unknown array type " + kind);
        List<Number> values = new ArrayList<>();
        blank();
        boolean go = !at(']');
        while (go) {
            Tag element = value();
            if (element.m_7060_() != want) throw fail("Wrong element type in a " + kind + " array");
            values.add(((NumericTag) element).m_8103_());
            go = more(']');
        }
        take(']');
        if (kind == 'I') return new IntArrayTag(values.stream().mapToInt(Number::intValue).toArray());
        if (kind == 'L') return new LongArrayTag(values.stream().mapToLong(Number::longValue).toArray());
        byte[] bytes = new byte[values.size()];
        for (int i = 0; i < bytes.length; i++) bytes[i] = values.get(i).byteValue();
        return new ByteArrayTag(bytes);
    }

    private String quoted() throws CommandSyntaxException {
        char quote = text.charAt(pos++);
        StringBuilder out = new StringBuilder();
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == quote) return out.toString();
            // Any character after a backslash is kept as is, for example \n gives the letter n.
            // Minecraft's reader rejects every escape except a backslash or the enclosing quote.
            if (c == '\\' && pos < text.length()) c = text.charAt(pos++);
            out.append(c);
        }
        throw fail("Unclosed quoted string");
    }

    private String bare() {
        // Any Unicode letter or digit counts here, unlike Minecraft's unquoted strings, which
        // allow only ASCII letters and digits plus _ - . and +.
        int start = pos;
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "_-.+".indexOf(text.charAt(pos)) >= 0)) pos++;
        return text.substring(start, pos);
    }

    private static Tag typed(String word) {
        if (word.equalsIgnoreCase("true")) return ByteTag.ONE;
        if (word.equalsIgnoreCase("false")) return ByteTag.ZERO;
        Matcher m = NUMBER.matcher(word);
        if (m.matches()) {
            String n = m.group(1);
            // A number with leading zeros such as 007 becomes int 7 here, and 1e5 with no dot
            // becomes a double. Minecraft's patterns reject both forms and keep such words as
            // strings.
            boolean whole = n.matches("[+-]?\\d+");
            try {
                switch (m.group(2).toLowerCase()) {
                    case "b": if (whole) return ByteTag.m_128266_(Byte.parseByte(n)); break;
                    case "s": if (whole) return ShortTag.m_129258_(Short.parseShort(n)); break;
                    case "l": if (whole) return LongTag.m_128882_(Long.parseLong(n)); break;
                    case "f": return FloatTag.m_128566_(Float.parseFloat(n));
                    case "d": return DoubleTag.m_128500_(Double.parseDouble(n));
                    default: return whole ? IntTag.m_128679_(Integer.parseInt(n)) : DoubleTag.m_128500_(Double.parseDouble(n));
                }
            } catch (NumberFormatException outOfRange) {
                // a number too large for its type stays text
            }
        }
        return StringTag.m_129297_(word);
    }
}
