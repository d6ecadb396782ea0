// Stand-in for Minecraft's LongArrayTag (Minecraft is not served by any reachable registry).
package net.minecraft.nbt;

import java.util.Arrays;

/**
 * The game's class is a list of long tags; this one only implements Tag.
 */
public class LongArrayTag implements Tag {
    private final long[] data;
    public LongArrayTag(long[] data) { this.data = data; }
    /** getAsLongArray */
    public long[] m_128851_() { return data; }
    @Override public byte m_7060_() { return TAG_LONG_ARRAY; }
    @Override public LongArrayTag m_6426_() { return new LongArrayTag(data.clone()); }
    @Override public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
    @Override public String toString() {
        StringBuilder sb = new StringBuilder("[L;");
        for (int i = 0; i < data.length; i++) sb.append(i == 0 ? "" : ",").append(data[i]).append('L');
        return sb.append(']').toString();
    }
}
