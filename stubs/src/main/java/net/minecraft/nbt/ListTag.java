// Stand-in for Minecraft's ListTag, a list of tags of one type (Minecraft is not served by any reachable registry).
package net.minecraft.nbt;

import java.util.*;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type;

    public ListTag() { }

    @Override public byte m_7060_() { return TAG_LIST; }
    /** getElementType: the type of every element, 0 while empty */
    public int m_7264_() { return type; }
    @Override public int size() { return list.size(); }
    @Override public Tag get(int i) { return list.get(i); }

    @Override public Tag set(int i, Tag tag) {
        Tag old = list.get(i);
        if (!accepts(tag))
            throw new UnsupportedOperationException(String.format("Trying to add tag of type %d to list of %d", tag.m_7060_(), type));
        list.set(i, tag);
        return old;
    }
    @Override public void add(int i, Tag tag) {
        if (!accepts(tag)) throw new UnsupportedOperationException(String.format("Trying to add tag of type %d to list of %d", tag.m_7060_(), type));
        list.add(i, tag);
    }
    @Override public Tag remove(int i) {
        Tag old = list.remove(i);
        if (list.isEmpty()) type = 0;
        return old;
    }
    private boolean accepts(Tag tag) {
        if (tag.m_7060_() == TAG_END) return false;
        if (type == 0) { type = tag.m_7060_(); return true; }
        return type == tag.m_7060_();
    }

    /** getCompound(i): a new empty compound when the element is not one */
    public CompoundTag m_128728_(int i) { return i >= 0 && i < size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag(); }
    /** getString(i): "" when out of range; non-string elements give their SNBT */
    public String m_128778_(int i) { return i >= 0 && i < size() ? list.get(i).m_7916_() : ""; }

    @Override public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag t : list) copy.add(t.m_6426_());
        return copy;
    }
    @Override public boolean equals(Object o) { return o instanceof ListTag l && l.list.equals(list); }
    @Override public int hashCode() { return list.hashCode(); }
    @Override public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) sb.append(i == 0 ? "" : ",").append(list.get(i));
        return sb.append(']').toString();
    }
}
