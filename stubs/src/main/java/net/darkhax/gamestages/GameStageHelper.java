// Stand-in for the GameStages mod's stage API (GameStages is not served by any reachable registry).
package net.darkhax.gamestages;

import java.util.*;
import net.darkhax.gamestages.data.IStageData;
import net.darkhax.gamestages.event.GameStageEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;

/** Each player's stages, by player id. A stage added or removed is posted on Forge's event bus as GameStageEvent.Added or Removed. */
public final class GameStageHelper {
    /**
     * Stages are kept only in this map for the life of the process; GameStages saves them with the
     * player's data.
     */
    private static final Map<UUID, Set<String>> STAGES = new HashMap<>();
    private GameStageHelper() { }
    /**
     * The data returned is a copy fixed at this call, where GameStages returns the player's own
     * stored data.
     */
    public static synchronized IStageData getPlayerData(Player player) { Set<String> stages = Set.copyOf(of(player)); return () -> stages; }
    public static synchronized boolean hasStage(Player player, String stage) { return of(player).contains(stage); }
    public static void addStage(ServerPlayer player, String... stages) {
        for (String stage : stages) if (change(player, stage, true)) MinecraftForge.EVENT_BUS.post(new GameStageEvent.Added(stage, player));
    }
    public static void removeStage(ServerPlayer player, String... stages) {
        for (String stage : stages) if (change(player, stage, false)) MinecraftForge.EVENT_BUS.post(new GameStageEvent.Removed(stage, player));
    }
    private static synchronized boolean change(Player player, String stage, boolean add) { return add ? of(player).add(stage) : of(player).remove(stage); }
    private static Set<String> of(Player player) { return STAGES.computeIfAbsent(player.m_20148_(), id -> new LinkedHashSet<>()); }
}
