// Stand-in for Minecraft's ByteArrayTag (Minecraft is not served by any reachable registry).
package net.minecraft.nbt;

import java.util.Arrays;

/**
 * The game's class is a list of byte tags; this one only implements Tag.
 */
public class ByteArrayTag implements Tag {
    private final byte[] data;
    public ByteArrayTag(byte[] data) { this.data = data; }
    /** getAsByteArray */
    public byte[] m_128227_() { return data; }
    @Override public byte m_7060_() { return TAG_BYTE_ARRAY; }
    @Override public ByteArrayTag m_6426_() { return new ByteArrayTag(data.clone()); }
    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
    @Override public String toString() {
        StringBuilder sb = new StringBuilder("[B;");
        for (int i = 0; i < data.length; i++) sb.append(i == 0 ? "" : ",").append(data[i]).append('B');
        return sb.append(']').toString();
    }
}
