// Stand-in for Minecraft's LocalPlayer (Minecraft is the host; not served by any reachable registry).
package net.minecraft.client.player;

import java.util.*;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    /**
     * System messages reach Gui's plain line list through this, not Minecraft's chat component.
     */
    private final Minecraft minecraft;
    private final UUID uuid;
    private final String name;
    /** Host: the client's own player. */
    public LocalPlayer(Minecraft minecraft, UUID uuid, String name) { this.minecraft = minecraft; this.uuid = uuid; this.name = name; }
    /** getUUID. */
    public UUID m_20148_() { return uuid; }
    /** sendSystemMessage: shown in the chat. */
    public void m_213846_(Component a0) { minecraft.f_91065_.getChat().add(a0); }
    public String playerName() { return name; }
}
