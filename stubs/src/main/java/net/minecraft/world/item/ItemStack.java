// Stand-in for Minecraft's ItemStack (Minecraft is the host; not served by any reachable registry).
package net.minecraft.world.item;

import java.util.Objects;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.TagKey;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((Item) null, 0); // EMPTY
    private final Item item;
    private int count;
    private CompoundTag tag;
    public ItemStack(Item a0) { this(a0, 1); }
    public ItemStack(Item a0, int a1) { item = a0; count = a1; }
    public boolean m_204117_(TagKey<Item> a0) { return !m_41619_() && item.m_204114_() != null && item.m_204114_().m_203656_(a0); }
    /** is(Item) */
    public boolean m_150930_(Item a0) { return m_41720_() == a0; }
    public int m_41613_() { return m_41619_() ? 0 : count; }
    public boolean m_41619_() { return item == null || item == Items.f_41852_ || count <= 0; }
    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }
    public void m_41751_(CompoundTag a0) { tag = a0; }
    public void m_41764_(int a0) { count = a0; }
    /** grow / shrink */
    public void m_41769_(int a0) { count += a0; }
    public void m_41774_(int a0) { count -= a0; }
    public int m_41741_() { return m_41619_() ? 64 : item.m_41459_(); }
    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack c = new ItemStack(item, count);
        if (tag != null) c.tag = tag.m_6426_();
        return c;
    }
    public CompoundTag m_41783_() { return tag; }
    /** hasTag() */
    public boolean m_41782_() { return tag != null && !tag.m_128456_(); }
    /** isSameItemSameTags(a, b) */
    public static boolean m_150942_(ItemStack a, ItemStack b) { return a.m_41720_() == b.m_41720_() && Objects.equals(a.tag, b.tag); }
    /**
     * Prints the full namespaced id after the count, where Minecraft's stack prints only the
     * item's path.
     */
    @Override public String toString() { return m_41613_() + " " + BuiltInRegistries.ITEMS.m_7981_(m_41720_()); }
}
