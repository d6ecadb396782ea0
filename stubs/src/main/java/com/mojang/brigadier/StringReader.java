// Stand-in for Mojang Brigadier's StringReader (not served by any reachable registry): a cursor over a typed line.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String text;
    private int pos;

    public StringReader(String text) { this.text = text; }

    public String getString() { return text; }
    public int getCursor() { return pos; }
    public void setCursor(int pos) { this.pos = pos; }
    public boolean canRead() { return pos < text.length(); }
    public char peek() { return text.charAt(pos); }
    public String getRemaining() { return text.substring(pos); }

    /** Letters, digits and _ - . + may stand in a word without quotes. */
    public static boolean isAllowedInUnquotedString(char c) {
        return Character.isLetterOrDigit(c) && c < 128 || "_-.+".indexOf(c) >= 0;
    }

    public CommandSyntaxException error(String message) { return new CommandSyntaxException(message + " at position " + pos); }

    /** The text up to the next space. */
    public String readWord() {
        int start = pos;
        while (canRead() && peek() != ' ') pos++;
        return text.substring(start, pos);
    }

    /** A word of allowed characters, or a text in single or double quotes (with \ escaping the quote or \). */
    public String readString() throws CommandSyntaxException {
        if (!canRead() || (peek() != '"' && peek() != '\'')) {
            int start = pos;
            while (canRead() && isAllowedInUnquotedString(peek())) pos++;
            return text.substring(start, pos);
        }
        char quote = text.charAt(pos++);
        StringBuilder out = new StringBuilder();
        while (canRead()) {
            char c = text.charAt(pos++);
            if (c == quote) return out.toString();
            // Any character after a backslash is kept as written. Brigadier accepts only the quote
            // or a backslash there and throws on anything else.
            if (c == '\\' && canRead()) c = text.charAt(pos++);
            out.append(c);
        }
        throw error("Unclosed quoted string");
    }
}
