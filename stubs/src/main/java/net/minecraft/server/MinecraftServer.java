// Stand-in for Minecraft's MinecraftServer (Minecraft is the host; not served by any reachable registry).
package net.minecraft.server;

import dev.architectury.event.events.common.*;
import dev.architectury.platform.Platform;
import dev.architectury.utils.GameInstance;
import java.io.File;
import java.nio.file.Path;
import java.util.*;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.loot.LootDataManager;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/** A server in one process: its game folder, three levels, players, commands, advancements and loot tables. */
public class MinecraftServer {
    private final Path gameFolder;
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final GameProfileCache profileCache = new GameProfileCache();
    private final LootDataManager lootData = new LootDataManager();
    private int tickCount;
    private boolean running;

    public MinecraftServer(Path gameFolder) {
        this.gameFolder = gameFolder.toAbsolutePath().normalize();
        Platform.setGameFolder(this.gameFolder, null);
        registryAccess.add(Registries.f_256913_, BuiltInRegistries.ITEMS);
        registryAccess.add(Registries.f_256747_, BuiltInRegistries.BLOCKS);
        registryAccess.add(Registries.f_256939_, BuiltInRegistries.ENTITY_TYPES);
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.f_256952_, null);
        // Only these biomes are registered. In Minecraft the biome registry is loaded from data
        // packs and holds every vanilla biome.
        for (String b : new String[] { "plains", "forest", "birch_forest", "desert", "taiga", "savanna", "jungle", "swamp", "ocean", "river",
                "snowy_plains", "mountains", "nether_wastes", "the_end" }) biomes.register(mc(b), new Biome());
        // These tags hold only the entries listed here, far fewer than Minecraft's data-pack tags.
        biomes.addToTag(mc("is_forest"), mc("forest"), mc("birch_forest"));
        biomes.addToTag(mc("is_ocean"), mc("ocean"));
        biomes.addToTag(mc("is_nether"), mc("nether_wastes"));
        biomes.addToTag(mc("is_end"), mc("the_end"));
        registryAccess.add(Registries.f_256952_, biomes);
        MappedRegistry<Structure> structures = new MappedRegistry<>(Registries.f_256944_, null);
        for (String s : new String[] { "village_plains", "village_desert", "desert_pyramid", "stronghold", "mineshaft", "fortress", "end_city", "ancient_city" })
            structures.register(mc(s), Structure.plain());
        structures.addToTag(mc("village"), mc("village_plains"), mc("village_desert"));
        registryAccess.add(Registries.f_256944_, structures);
        levels.put(Level.f_46428_, new ServerLevel(this, Level.f_46428_, mc("plains")));
        levels.put(Level.f_46429_, new ServerLevel(this, Level.f_46429_, mc("nether_wastes")));
        levels.put(Level.f_46430_, new ServerLevel(this, Level.f_46430_, mc("the_end")));
    }
    private static ResourceLocation mc(String p) { return new ResourceLocation("minecraft", p); }

    public ServerAdvancementManager m_129889_() { return advancements; }
    /** getCommands() */
    public Commands m_129892_() { return commands; }
    /** createCommandSourceStack(): the console, permission level 4. */
    public CommandSourceStack m_129893_() {
        // The console sits at 0,0,0 here and has null as its command source. Minecraft places it
        // at the overworld's shared spawn position and passes the server itself as the source.
        return new CommandSourceStack(null, Vec3.f_82478_, new Vec2(0, 0), m_129783_(), 4, "Server", Component.m_237113_("Server"), this, null);
    }
    public GameProfileCache m_129927_() { return profileCache; }
    public LootDataManager m_278653_() { return lootData; }
    public PlayerList m_6846_() { return playerList; }
    /** registryAccess() */
    public RegistryAccess m_206579_() { return registryAccess; }
    /** overworld() / getLevel(key) / getAllLevels() */
    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }
    public ServerLevel m_129880_(ResourceKey<Level> a0) { return levels.get(a0); }
    public Iterable<ServerLevel> m_129785_() { return levels.values(); }
    /** getServerDirectory() */
    public File m_6237_() { return gameFolder.toFile(); }
    public Path getGameFolder() { return gameFolder; }
    /** getTickCount() */
    public int m_129921_() { return tickCount; }
    public boolean m_130010_() { return running; }

    // ---- host actions ----
    /** Host: starts the server: loot tables from the game folder's data packs, SERVER_STARTING, command registration with this server's dispatcher, SERVER_STARTED. */
    public void start() {
        lootData.load(gameFolder.resolve("datapacks"));
        GameInstance.setServer(this);
        LifecycleEvent.SERVER_STARTING.invoker().stateChanged(this);
        CommandRegistrationEvent.EVENT.invoker().register(commands.m_82094_(), new CommandBuildContext() { }, Commands.CommandSelection.DEDICATED);
        running = true;
        LifecycleEvent.SERVER_STARTED.invoker().stateChanged(this);
    }
    /** Host: disconnects every player, then SERVER_STOPPING and SERVER_STOPPED. */
    public void stop() {
        for (ServerPlayer p : new ArrayList<>(playerList.m_11314_())) disconnect(p);
        LifecycleEvent.SERVER_STOPPING.invoker().stateChanged(this);
        running = false;
        LifecycleEvent.SERVER_STOPPED.invoker().stateChanged(this);
        GameInstance.setServer(null);
    }
    /** Host: a player joins (in the overworld at 0,64,0): added to the player list, then PLAYER_JOIN. */
    public ServerPlayer connect(String name) { return connect(name, 0); }
    /** Host: the same for a player with an operator level (as the ops list gives it at login). */
    public ServerPlayer connect(String name, int permissionLevel) {
        ServerPlayer p = new ServerPlayer(this, m_129783_(), name);
        p.setPermissionLevel(permissionLevel);
        // Every player joins at 0.5, 64, 0.5 in the overworld, whereas Minecraft uses the player's
        // saved position or the world spawn.
        p.setPos(null, 0.5, 64, 0.5);
        m_129783_().addFreshEntity(p);
        profileCache.m_11010_(p.m_36316_());
        playerList.add(p);
        PlayerEvent.PLAYER_JOIN.invoker().join(p);
        return p;
    }
    /** Host: a player leaves: PLAYER_QUIT, then removed from the player list and its level. */
    public void disconnect(ServerPlayer p) {
        PlayerEvent.PLAYER_QUIT.invoker().quit(p);
        playerList.remove(p);
        p.m_9236_().removeEntity(p);
        p.setDisconnected();
    }
    /** Host: one tick: SERVER_PRE, level time advances, PLAYER_PRE/PLAYER_POST per player, SERVER_POST. */
    public void tick() {
        TickEvent.SERVER_PRE.invoker().tick(this);
        tickCount++;
        for (ServerLevel l : levels.values()) l.tickTime();
        // Nothing runs between PLAYER_PRE and PLAYER_POST except the age counter above, whereas in
        // Minecraft the player's own tick update happens between those events.
        for (ServerPlayer p : playerList.m_11314_()) {
            p.f_19797_++;
            TickEvent.PLAYER_PRE.invoker().tick(p);
            TickEvent.PLAYER_POST.invoker().tick(p);
        }
        TickEvent.SERVER_POST.invoker().tick(this);
    }
    /** Host: runs a command line as the console; returns the command result (0 on failure). */
    public int runCommand(String line) { return commands.m_230957_(m_129893_(), line); }
}
