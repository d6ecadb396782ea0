// Stand-in for Minecraft's SoundEvent (Minecraft is the host; not served by any reachable registry).
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;
    public SoundEvent(ResourceLocation location) { this.location = location; }
    /** getLocation() */
    public ResourceLocation m_11660_() { return location; }
}
