// Stand-in for the GameStages mod's stage API (GameStages is not served by any reachable registry).
package gamestages;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import java.util.*;
import java.util.function.BiConsumer;
import net.minecraft.server.level.ServerPlayer;

/** Each player's stages, by player id. A stage added or removed is announced on STAGE_CHANGED. */
public final class GameStages {
    public static final Event<BiConsumer<ServerPlayer, String>> STAGE_CHANGED = EventFactory.createLoop();
    private static final GameStages API = new GameStages();
    private final Map<UUID, Set<String>> stages = new HashMap<>();
    public static GameStages api() { return API; }
    public Collection<String> getStages(ServerPlayer player) { return Collections.unmodifiableSet(of(player)); }
    public boolean hasStage(ServerPlayer player, String stage) { return of(player).contains(stage); }
    public void addStage(ServerPlayer player, String stage) { if (of(player).add(stage)) STAGE_CHANGED.invoker().accept(player, stage); }
    public void removeStage(ServerPlayer player, String stage) { if (of(player).remove(stage)) STAGE_CHANGED.invoker().accept(player, stage); }
    private Set<String> of(ServerPlayer player) { return stages.computeIfAbsent(player.m_20148_(), id -> new LinkedHashSet<>()); }
    private GameStages() { }
}
