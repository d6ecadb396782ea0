/*
 * Wires the mod into the game through Architectury events. init registers networking, commands,
 * lifecycle hooks, player and entity events and ticks, and initClient registers the key bindings
 * and HUD renderer. The server-start handler builds the config and the managers on the data path,
 * then picks integrations by which mods are loaded. Item, craft, advancement and kill events go to
 * QuestEvents. A per-player tick scan, run at the configured interval, checks environment,
 * inventory, statistics and experience. The statistics check and the quit handler share
 * SEEN_STATS.
 */
package org.braretec.questory;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.client.ClientGuiEvent;
import dev.architectury.event.events.common.CommandRegistrationEvent;
import dev.architectury.event.events.common.EntityEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.architectury.platform.Platform;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.braretec.questory.client.QuestoryKeybindings;
import org.braretec.questory.client.gui.QuestHudOverlay;
import org.braretec.questory.commands.ModCommands;
import org.braretec.questory.config.ConfigManager;
import org.braretec.questory.config.QuestoryConfig;
import org.braretec.questory.events.QuestEvents;
import org.braretec.questory.integration.FTBTeamsIntegration;
import org.braretec.questory.integration.GameStagesHelper;
import org.braretec.questory.integration.GameStagesModHelper;
import org.braretec.questory.integration.NoOpGameStagesHelper;
import org.braretec.questory.integration.OPACIntegration;
import org.braretec.questory.integration.ScriptIntegration;
import org.braretec.questory.manager.DailyQuestManager;
import org.braretec.questory.manager.QuestManager;
import org.braretec.questory.network.NetworkManager;
import org.braretec.questory.quest.Quest;
import org.braretec.questory.quest.QuestProgress;
import org.braretec.questory.quest.Requirement;
import org.braretec.questory.quest.XpRequirement;
import org.braretec.questory.team.PendingRewardManager;
import org.braretec.questory.team.TeamQuestHelper;
import org.braretec.questory.team.TeamManager;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The mod's start: {@link #init()} on both sides, {@link #initClient()} on the client. */
public class Questory {
    public static final String MOD_ID = "questory";
    public static final Logger LOGGER = LogManager.getLogger("Questory");

    /**
     * Null until the server starts, when onServerStarting sets it.
     */
    private static ConfigManager configManager;
    /** Last statistic values seen per player, so only changes are reported. */
    private static final Map<UUID, Map<String, Integer>> SEEN_STATS = new ConcurrentHashMap<>();

    public static Path getConfigPath() {
        return Platform.getConfigFolder();
    }

    /** Quests, chapters, progress and teams live in {@code <config>/questory}. */
    public static Path getDataPath() {
        return getConfigPath().resolve(MOD_ID);
    }

    public static ConfigManager getConfigManager() {
        return configManager;
    }

    public static void init() {
        NetworkManager.init();
        CommandRegistrationEvent.EVENT.register((dispatcher, registry, selection) -> ModCommands.register(dispatcher));
        LifecycleEvent.SERVER_STARTING.register(Questory::onServerStarting);
        // On stop, all quest data is saved before TeamManager shuts down.
        LifecycleEvent.SERVER_STOPPING.register(server -> {
            QuestManager.getInstance().saveAll();
            TeamManager.getInstance().shutdown();
        });

        PlayerEvent.PLAYER_JOIN.register(QuestEvents::onPlayerJoin);
        PlayerEvent.PLAYER_QUIT.register(player -> {
            QuestEvents.onPlayerDisconnect(player);
            // Dropping the player's seen values means the next join reports every required
            // statistic again, because the first check then finds no earlier value.
            SEEN_STATS.remove(player.m_20148_());
        });
        PlayerEvent.PICKUP_ITEM_POST.register((player, entity, stack) -> {
            // Instances that are not ServerPlayer are ignored here and in the craft handler.
            if (player instanceof ServerPlayer sp) QuestEvents.onItemObtained(sp, stack);
        });
        PlayerEvent.CRAFT_ITEM.register((player, stack, inventory) -> {
            if (player instanceof ServerPlayer sp) QuestEvents.onItemCrafted(sp, stack);
        });
        PlayerEvent.PLAYER_ADVANCEMENT.register((player, advancement) ->
            QuestEvents.onAdvancementEarned(player, advancement.m_138327_()));
        EntityEvent.LIVING_DEATH.register((entity, source) -> {
            // Only deaths whose source's m_7639_() is a server player are forwarded. pass() leaves
            // the death uncancelled.
            if (source.m_7639_() instanceof ServerPlayer killer) QuestEvents.onEntityKilled(killer, entity);
            return EventResult.pass();
        });
        TickEvent.SERVER_POST.register(server -> {
            DailyQuestManager.getInstance().onServerTick(server);
            OPACIntegration.onServerTick(server);
        });
        TickEvent.PLAYER_POST.register(player -> {
            if (player instanceof ServerPlayer sp
                && sp.f_19797_ % Math.max(1, QuestoryConfig.getInstance().observationScanIntervalTicks) == 0) {
                QuestEvents.onEnvironmentTick(sp);
                QuestEvents.onInventoryChanged(sp);
                checkStatistics(sp);
                checkXp(sp);
            }
        });
    }

    public static void initClient() {
        QuestoryKeybindings.register();
        ClientGuiEvent.RENDER_HUD.register(QuestHudOverlay::render);
    }

    /**
     * Steps that use earlier ones come after them: DailyQuestManager receives the QuestManager
     * instance, so QuestManager is initialized first, and TeamManager gets the server right after
     * it is created.
     */
    private static void onServerStarting(MinecraftServer server) {
        configManager = new ConfigManager(getConfigPath());
        configManager.load();
        Path dataPath = getDataPath();
        QuestManager.initialize(dataPath);
        PendingRewardManager.initialize(dataPath);
        // Old pending rewards are cleaned up on every server start, right after their manager is
        // initialized.
        PendingRewardManager.getInstance().cleanupOldRewards();
        TeamManager.initialize(dataPath);
        TeamManager.getInstance().setServer(server);
        DailyQuestManager.getInstance().init(dataPath, QuestManager.getInstance());
        // Without the gamestages mod a no-op helper is installed, so after start there is always
        // an instance to call.
        GameStagesHelper.setInstance(Platform.isModLoaded("gamestages") ? new GameStagesModHelper() : new NoOpGameStagesHelper());
        if (Platform.isModLoaded("ftbteams")) FTBTeamsIntegration.init();
        if (Platform.isModLoaded("openpartiesandclaims")) OPACIntegration.init();
        ScriptIntegration.init();
    }

    /** Reports the statistics that quests ask for when their value changed. */
    private static void checkStatistics(ServerPlayer player) {
        Map<String, Integer> seen = SEEN_STATS.computeIfAbsent(player.m_20148_(), id -> new ConcurrentHashMap<>());
        for (String stat : QuestManager.getInstance().getRequiredStatistics()) {
            int value = player.m_8951_().m_13015_(Stats.f_12988_.m_12902_(new ResourceLocation(stat)));
            Integer before = seen.put(stat, value);
            // before is unboxed for the comparison, so equal values compare as numbers.
            if (before == null || before != value) QuestEvents.onStatisticChanged(player, stat, value);
        }
    }

    /**
     * Records the player's levels or points for the open XP requirements when they are above the
     * recorded value, in the progress the tracking path changes (the team's for team quests).
     */
    private static void checkXp(ServerPlayer player) {
        QuestManager manager = QuestManager.getInstance();
        boolean teams = QuestoryConfig.getInstance().teamSystemEnabled;
        for (Quest quest : manager.getAllQuests()) {
            // With teams enabled, progress comes from TeamQuestHelper for each quest; otherwise it
            // is the player's own progress, the same for every quest.
            QuestProgress progress = teams ? TeamQuestHelper.getQuestProgress(player.m_20148_(), quest) : manager.getProgress(player.m_20148_());
            if (progress == null || progress.isQuestCompleted(quest.getId())) continue;
            for (Requirement req : quest.getRequirements()) {
                if (!(req instanceof XpRequirement xp)) continue;
                int recorded = progress.getRequirementProgress(quest.getId(), req);
                int value = xp.isLevels() ? player.f_36078_ : player.f_36079_;
                if (value > recorded) manager.trackRequirementProgress(player.m_20148_(), quest.getId(), req, value - recorded, player);
            }
        }
    }
}
