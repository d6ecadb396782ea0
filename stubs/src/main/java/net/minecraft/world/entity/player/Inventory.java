// Stand-in for Minecraft's player Inventory (Minecraft is the host; not served by any reachable registry).
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    /**
     * Only the 36 main slots; there are no armor or offhand lists.
     */
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_); // items
    public int f_35977_; // selected hotbar slot
    public final Player f_35978_; // player
    public Inventory(Player player) { f_35978_ = player; }
    /** getSelected() */
    public ItemStack m_36056_() { return f_35974_.get(f_35977_); }
    /** add(stack): fills matching stacks, then free slots; the stack keeps what did not fit. True when all of it went in. */
    public boolean m_36054_(ItemStack a0) {
        if (a0.m_41619_()) return false;
        for (int pass = 0; pass < 2 && !a0.m_41619_(); pass++) {
            for (int i = 0; i < f_35974_.size() && !a0.m_41619_(); i++) {
                ItemStack s = f_35974_.get(i);
                // Fills matching stacks in slot order, whereas the game tries the selected slot
                // and the offhand first.
                if (pass == 0 && !s.m_41619_() && ItemStack.m_150942_(s, a0) && s.m_41613_() < s.m_41741_()) {
                    int n = Math.min(a0.m_41613_(), s.m_41741_() - s.m_41613_());
                    s.m_41769_(n); a0.m_41774_(n);
                } else if (pass == 1 && s.m_41619_()) {
                    int n = Math.min(a0.m_41613_(), a0.m_41741_());
                    ItemStack put = a0.m_41777_(); put.m_41764_(n);
                    f_35974_.set(i, put); a0.m_41774_(n);
                }
            }
        }
        return a0.m_41619_();
    }
    /** Host: how many of an item the inventory holds. */
    public int count(net.minecraft.world.item.Item item) {
        int n = 0;
        for (ItemStack s : f_35974_) if (!s.m_41619_() && s.m_41720_() == item) n += s.m_41613_();
        return n;
    }
}
