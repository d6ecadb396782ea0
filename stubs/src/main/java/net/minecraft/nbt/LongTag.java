// Stand-in for Minecraft's LongTag (Minecraft is not served by any reachable registry).
package net.minecraft.nbt;

public class LongTag extends NumericTag {
    private final long data;
    /**
     * Every value gets a new tag here, because valueOf always calls this constructor; Minecraft's
     * valueOf hands out shared cached tags for -128 to 1024.
     */
    private LongTag(long data) { this.data = data; }
    /** valueOf */
    public static LongTag m_128882_(long data) { return new LongTag(data); }
    @Override public byte m_7060_() { return TAG_LONG; }
    @Override public Number m_8103_() { return data; }
    @Override public String toString() { return data + "L"; }
}
