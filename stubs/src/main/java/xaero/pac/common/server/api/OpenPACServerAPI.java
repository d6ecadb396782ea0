// Stand-in for Open Parties and Claims' OpenPACServerAPI (OPAC is not served by any reachable registry).
package xaero.pac.common.server.api;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import dev.architectury.event.events.common.CommandRegistrationEvent;
import dev.architectury.platform.Platform;
import java.util.*;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** One API per server, there while the host says openpartiesandclaims is loaded (get gives null otherwise). */
public final class OpenPACServerAPI {
    public static final String MOD_ID = "openpartiesandclaims";
    private static final Map<MinecraftServer, OpenPACServerAPI> APIS = new WeakHashMap<>();
    private final ServerPlayerConfigs configs = new ServerPlayerConfigs();
    private final ServerPartiesManager parties = new ServerPartiesManager();
    private final ServerClaimsManager claims = new ServerClaimsManager(configs);
    private final ChunkProtection protection = new ChunkProtection(claims, parties);
    private OpenPACServerAPI() { }

    static {
        // OPAC, when installed, registers /openpac player-config <player> bonus_chunk_claims|bonus_chunk_forceloads <n> (operators).
        CommandRegistrationEvent.EVENT.register((dispatcher, registry, selection) -> {
            if (!Platform.isModLoaded(MOD_ID)) return;
            RequiredArgumentBuilder<CommandSourceStack, Object> player = Commands.m_82129_("player", EntityArgument.m_91466_());
            for (String key : new String[] { "bonus_chunk_claims", "bonus_chunk_forceloads" })
                player.then(Commands.m_82127_(key).then(Commands.m_82129_("value", StringArgumentType.string()).executes(c -> {
                    ServerPlayer p = EntityArgument.m_91474_(c, "player");
                    int value = Integer.parseInt(StringArgumentType.getString(c, "value"));
                    get(c.getSource().m_81377_()).configs.getLoadedConfig(p.m_20148_()).set(key, value);
                    c.getSource().m_288197_(() -> Component.m_237113_("Set " + key + " of " + p.m_36316_().getName() + " to " + value), true);
                    return 1;
                })));
            dispatcher.register(Commands.m_82127_("openpac").requires(s -> s.m_6761_(2)).then(Commands.m_82127_("player-config").then(player)));
        });
    }

    public static synchronized OpenPACServerAPI get(MinecraftServer server) {
        if (!Platform.isModLoaded(MOD_ID) || server == null) return null;
        return APIS.computeIfAbsent(server, s -> new OpenPACServerAPI());
    }
    public ServerClaimsManager getServerClaimsManager() { return claims; }
    public ServerPartiesManager getServerPartiesManager() { return parties; }
    public ChunkProtection getChunkProtection() { return protection; }
    public ServerPlayerConfigs getServerPlayerConfigs() { return configs; }
}
