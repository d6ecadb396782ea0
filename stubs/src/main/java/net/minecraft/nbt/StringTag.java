// Stand-in for Minecraft's StringTag (Minecraft is not served by any reachable registry).
package net.minecraft.nbt;

public class StringTag implements Tag {
    private final String data;
    private StringTag(String data) { this.data = java.util.Objects.requireNonNull(data, "Null string not allowed"); }
    /** valueOf */
    public static StringTag m_129297_(String data) { return new StringTag(data); }
    @Override public byte m_7060_() { return TAG_STRING; }
    @Override public StringTag m_6426_() { return this; }
    @Override public String m_7916_() { return data; }
    @Override public boolean equals(Object o) { return o instanceof StringTag s && s.data.equals(data); }
    @Override public int hashCode() { return data.hashCode(); }
    @Override public String toString() { return quoteAndEscape(data); }

    /** The text in double quotes, with backslashes and double quotes escaped. */
    public static String quoteAndEscape(String text) {
        // This always wraps the text in double quotes. Minecraft's version switches to single
        // quotes when the first quote character in the text is a double quote.
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
