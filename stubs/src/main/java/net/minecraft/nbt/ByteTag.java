// Stand-in for Minecraft's ByteTag (also how booleans are kept; Minecraft is not served by any reachable registry).
package net.minecraft.nbt;

public class ByteTag extends NumericTag {
    /**
     * Only 0 and 1 are shared instances; Minecraft caches every byte value.
     */
    public static final ByteTag ZERO = new ByteTag((byte) 0), ONE = new ByteTag((byte) 1);
    private final byte data;
    private ByteTag(byte data) { this.data = data; }
    /** valueOf(byte) */
    public static ByteTag m_128266_(byte data) { return data == 0 ? ZERO : data == 1 ? ONE : new ByteTag(data); }
    /** valueOf(boolean) */
    public static ByteTag m_128273_(boolean data) { return data ? ONE : ZERO; }
    @Override public byte m_7060_() { return TAG_BYTE; }
    @Override public Number m_8103_() { return data; }
    @Override public byte m_7063_() { return data; }
    @Override public String toString() { return data + "b"; }
}
