// Stand-in for Minecraft's LivingEntity (Minecraft is the host; not served by any reachable registry).
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    public float f_20883_; // yBodyRot
    public float f_20885_; // yHeadRot
    protected final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    protected LivingEntity() { }
    protected LivingEntity(EntityType<?> type, Level level) { super(type, level); }
    public boolean m_6087_() { return true; }
    /** getItemBySlot(slot) */
    public ItemStack m_6844_(EquipmentSlot a0) { return equipment.getOrDefault(a0, ItemStack.f_41583_); }
    /** Host: puts a stack into an equipment slot. */
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    /** getMainHandItem() */
    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }
    /** hasLineOfSight(entity): same level, within 128 blocks, no block between the eyes. */
    public boolean m_142582_(Entity a0) {
        if (a0.m_9236_() != level) return false;
        Vec3 from = m_20299_(1f), to = a0.m_20299_(1f);
        if (to.m_82557_(from) > 128 * 128) return false;
        // Clips against OUTLINE block shapes, where the game uses COLLIDER shapes.
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS;
    }
}
