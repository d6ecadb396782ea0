// Stand-in for Minecraft's PlayerAdvancements (Minecraft is the host; not served by any reachable registry).
package net.minecraft.server;

import dev.architectury.event.events.common.PlayerEvent;
import java.util.*;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.server.level.ServerPlayer;

public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Map<Advancement, AdvancementProgress> progress = new HashMap<>();
    public PlayerAdvancements(ServerPlayer player) { this.player = player; }
    /** award(advancement, criterion): true when the criterion was newly granted; completing the advancement fires PLAYER_ADVANCEMENT. */
    public boolean m_135988_(Advancement a0, String a1) {
        AdvancementProgress p = m_135996_(a0);
        boolean wasDone = p.m_8193_();
        if (!p.m_8196_(a1)) return false;
        // Completing an advancement only fires the event here; Minecraft also grants the
        // advancement's rewards and may announce it in chat.
        if (!wasDone && p.m_8193_()) PlayerEvent.PLAYER_ADVANCEMENT.invoker().award(player, a0);
        return true;
    }
    /** getOrStartProgress(advancement) */
    public AdvancementProgress m_135996_(Advancement a0) { return progress.computeIfAbsent(a0, AdvancementProgress::new); }
    /** Host: whether the player has completed the advancement. */
    public boolean isDone(Advancement a) { AdvancementProgress p = progress.get(a); return p != null && p.m_8193_(); }
    public boolean isDone(net.minecraft.resources.ResourceLocation id) { Advancement a = player.f_8924_.m_129889_().m_136041_(id); return a != null && isDone(a); }
}
