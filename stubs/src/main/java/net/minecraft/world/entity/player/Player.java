// Stand-in for Minecraft's Player (Minecraft is the host; not served by any reachable registry).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    public int f_36078_; // experienceLevel
    public int f_36079_; // totalExperience
    public float f_36080_; // experienceProgress
    protected GameProfile gameProfile;
    protected final Inventory inventory = new Inventory(this);

    protected Player() { }
    protected Player(Level level, GameProfile profile) {
        super(BuiltInRegistries.ENTITY_TYPES.m_7745_(BuiltInRegistries.mc("player")), level);
        gameProfile = profile;
        if (profile != null && profile.getId() != null) uuid = profile.getId();
    }
    public ItemStack m_6844_(EquipmentSlot a0) { return a0 == EquipmentSlot.MAINHAND ? inventory.m_36056_() : super.m_6844_(a0); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { if (slot == EquipmentSlot.MAINHAND) inventory.f_35974_.set(inventory.f_35977_, stack); else super.setItemSlot(slot, stack); }
    public Component m_7755_() { return Component.m_237113_(gameProfile == null ? "Player" : gameProfile.getName()); }
    /** getInventory() */
    public Inventory m_150109_() { return inventory; }
    /** getGameProfile() */
    public GameProfile m_36316_() { return gameProfile; }
    /** drop(stack, throwRandomly): puts the stack into the level as an item entity at the player's feet. */
    public void m_36176_(ItemStack a0, boolean a1) {
        if (a0.m_41619_() || level == null) return;
        // The throw flag is ignored, and the item spawns at the feet with no motion or pickup
        // delay; Minecraft's drop spawns it just below eye height and throws it.
        level.addFreshEntity(new ItemEntity(level, x, y, z, a0));
    }
    /** getXpNeededForNextLevel() */
    public int m_36323_() { return f_36078_ >= 30 ? 112 + (f_36078_ - 30) * 9 : f_36078_ >= 15 ? 37 + (f_36078_ - 15) * 5 : 7 + f_36078_ * 2; }
    /** giveExperiencePoints(points) */
    public void m_6756_(int a0) {
        f_36080_ += (float) a0 / m_36323_();
        f_36079_ = Math.max(0, f_36079_ + a0);
        while (f_36080_ < 0) { float p = f_36080_ * m_36323_(); if (f_36078_ > 0) { m_6749_(-1); f_36080_ = 1 + p / m_36323_(); } else { m_6749_(-1); f_36080_ = 0; } }
        while (f_36080_ >= 1) { f_36080_ = (f_36080_ - 1) * m_36323_(); m_6749_(1); f_36080_ /= m_36323_(); }
    }
    /** giveExperienceLevels(levels) */
    public void m_6749_(int a0) {
        // No level-up sound plays here; Minecraft's plays one when a gain reaches a multiple of
        // five.
        f_36078_ += a0;
        if (f_36078_ < 0) { f_36078_ = 0; f_36080_ = 0; f_36079_ = 0; }
    }
}
