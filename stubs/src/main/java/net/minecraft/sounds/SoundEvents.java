// Stand-in for Minecraft's SoundEvents (Minecraft is the host; not served by any reachable registry).
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/**
 * Only two of the game's sound events exist here.
 */
public class SoundEvents {
    public static final SoundEvent f_12275_ = new SoundEvent(new ResourceLocation("minecraft", "entity.player.levelup"));
    public static final SoundEvent f_12496_ = new SoundEvent(new ResourceLocation("minecraft", "ui.toast.challenge_complete"));
    protected SoundEvents() { }
}
