// Stand-in for the GameStages mod's stage events (GameStages is not served by any reachable registry).
package net.darkhax.gamestages.event;

import net.minecraft.world.entity.player.Player;

/** A player's stage changed; posted on MinecraftForge.EVENT_BUS after the change. */
public class GameStageEvent {
    private final String stageName;
    private final Player player;
    public GameStageEvent(String stageName, Player player) { this.stageName = stageName; this.player = player; }
    public String getStageName() { return stageName; }
    public Player getEntity() { return player; }

    /**
     * Only the after-change Added and Removed events exist here; GameStages also posts cancelable
     * Add and Remove events before a change.
     */
    public static class Added extends GameStageEvent {
        public Added(String stageName, Player player) { super(stageName, player); }
    }

    public static class Removed extends GameStageEvent {
        public Removed(String stageName, Player player) { super(stageName, player); }
    }
}
