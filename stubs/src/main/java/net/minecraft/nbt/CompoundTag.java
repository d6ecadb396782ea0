// Stand-in for Minecraft's CompoundTag, named tags (Minecraft is not served by any reachable registry).
package net.minecraft.nbt;

import java.util.*;
import java.util.regex.Pattern;

public class CompoundTag implements Tag {
    private static final Pattern SIMPLE_KEY = Pattern.compile("[A-Za-z0-9._+-]+");
    /**
     * A LinkedHashMap keeps insertion order for getAllKeys and iteration, where Minecraft's
     * compound uses a HashMap with no set order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() { }

    @Override public byte m_7060_() { return TAG_COMPOUND; }
    /** get */
    public Tag m_128423_(String key) { return tags.get(key); }
    /** getTagType: 0 when absent */
    public byte m_128435_(String key) { Tag t = tags.get(key); return t == null ? TAG_END : t.m_7060_(); }
    /** contains(key, type); type 99 matches any number */
    public boolean m_128425_(String key, int type) {
        int t = m_128435_(key);
        return t == type || type == TAG_ANY_NUMERIC && t >= TAG_BYTE && t <= TAG_DOUBLE;
    }
    /** contains(key) */
    public boolean m_128441_(String key) { return tags.containsKey(key); }
    /** getAllKeys */
    public Set<String> m_128431_() { return tags.keySet(); }
    /** size */
    public int m_128440_() { return tags.size(); }
    /** isEmpty */
    public boolean m_128456_() { return tags.isEmpty(); }
    /** remove */
    public void m_128473_(String key) { tags.remove(key); }

    /** put */
    public Tag m_128365_(String key, Tag value) { return tags.put(key, Objects.requireNonNull(value, "Invalid null NBT value with key " + key)); }
    /** putByte */
    public void m_128344_(String key, byte v) { tags.put(key, ByteTag.m_128266_(v)); }
    /** putInt */
    public void m_128405_(String key, int v) { tags.put(key, IntTag.m_128679_(v)); }
    /** putLong */
    public void m_128356_(String key, long v) { tags.put(key, LongTag.m_128882_(v)); }
    /** putDouble */
    public void m_128347_(String key, double v) { tags.put(key, DoubleTag.m_128500_(v)); }
    /** putString */
    public void m_128359_(String key, String v) { tags.put(key, StringTag.m_129297_(v)); }
    /** putBoolean */
    public void m_128379_(String key, boolean v) { tags.put(key, ByteTag.m_128273_(v)); }

    private NumericTag number(String key) { return m_128425_(key, TAG_ANY_NUMERIC) ? (NumericTag) tags.get(key) : null; }
    /** getByte: 0 when absent or not a number */
    public byte m_128445_(String key) { NumericTag n = number(key); return n == null ? 0 : n.m_7063_(); }
    /** getInt */
    public int m_128451_(String key) { NumericTag n = number(key); return n == null ? 0 : n.m_7047_(); }
    /** getLong */
    public long m_128454_(String key) { NumericTag n = number(key); return n == null ? 0L : n.m_7046_(); }
    /** getDouble */
    public double m_128459_(String key) { NumericTag n = number(key); return n == null ? 0.0 : n.m_7061_(); }
    /** getBoolean: a non-zero byte */
    public boolean m_128471_(String key) { return m_128445_(key) != 0; }
    /** getString: "" when absent or not a string */
    public String m_128461_(String key) { return m_128425_(key, TAG_STRING) ? tags.get(key).m_7916_() : ""; }
    /** getCompound: the stored compound, or a new empty one */
    public CompoundTag m_128469_(String key) { return m_128425_(key, TAG_COMPOUND) ? (CompoundTag) tags.get(key) : new CompoundTag(); }
    /** getList(key, elementType): a new empty list when absent or of another element type */
    public ListTag m_128437_(String key, int type) {
        if (m_128435_(key) == TAG_LIST) {
            ListTag list = (ListTag) tags.get(key);
            return !list.isEmpty() && list.m_7264_() != type ? new ListTag() : list;
        }
        return new ListTag();
    }

    /** copy: a deep copy */
    @Override public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.m_6426_()));
        return copy;
    }
    @Override public boolean equals(Object o) { return this == o || o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    /** SNBT, keys in the order they were put. */
    @Override public String toString() {
        // Keys appear in insertion order, where Minecraft's SNBT text sorts them alphabetically.
        StringBuilder sb = new StringBuilder("{");
        for (String key : tags.keySet()) {
            if (sb.length() > 1) sb.append(',');
            sb.append(SIMPLE_KEY.matcher(key).matches() ? key : StringTag.quoteAndEscape(key)).append(':').append(tags.get(key));
        }
        return sb.append('}').toString();
    }
}
