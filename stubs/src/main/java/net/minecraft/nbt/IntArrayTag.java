// Stand-in for Minecraft's IntArrayTag (Minecraft is not served by any reachable registry).
package net.minecraft.nbt;

import java.util.Arrays;

/**
 * The game's class is a list of int tags; this one only implements Tag.
 */
public class IntArrayTag implements Tag {
    private final int[] data;
    public IntArrayTag(int[] data) { this.data = data; }
    /** getAsIntArray */
    public int[] m_128648_() { return data; }
    @Override public byte m_7060_() { return TAG_INT_ARRAY; }
    @Override public IntArrayTag m_6426_() { return new IntArrayTag(data.clone()); }
    @Override public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
    @Override public String toString() {
        StringBuilder sb = new StringBuilder("[I;");
        for (int i = 0; i < data.length; i++) sb.append(i == 0 ? "" : ",").append(data[i]);
        return sb.append(']').toString();
    }
}
