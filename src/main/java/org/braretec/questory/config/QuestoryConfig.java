/*
 * Holds the mod's common settings as public fields on one shared instance. getInstance hands that
 * instance out, and load and reload replace it as a whole rather than edit it. Gson maps each
 * public field to a JSON key with the same name, so renaming a field changes the file format, and
 * a key that no longer matches any field is ignored. load is the forgiving entry point that falls
 * back to defaults, while reload passes read errors up to its caller. The should* helpers combine
 * the master notification switch with the per-channel flags.
 */
package org.braretec.questory.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import org.braretec.questory.Questory;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Server/common settings, kept in {@code <config>/questory-common.json}. The file is created with the
 * defaults when absent; a field missing from the file keeps its default.
 */
public class QuestoryConfig {
    public static final String FILE_NAME = "questory-common.json";
    public static final int CURRENT_VERSION = 1;
    /**
     * Pretty printing keeps the file readable for hand editing. With HTML escaping off, characters
     * such as '<', '>', '=' and '&' in URLs and commands are written as themselves rather than as
     * unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Starts as a defaults object, so getInstance never returns null, even before load has run.
     */
    private static QuestoryConfig instance = new QuestoryConfig();

    /**
     * Overwritten with CURRENT_VERSION by every save, so a written file always carries the current
     * number whatever the loaded file held.
     */
    public int configVersion = CURRENT_VERSION;

    // Notifications and display
    public boolean enableQuestNotifications = true;
    public boolean enableQuestSounds = true;
    public boolean enableQuestTitles = true;
    public boolean enableQuestChatMessages = true;
    public boolean notifyOnQuestUnlock = true;
    public boolean notifyOnQuestReady = true;
    public boolean notifyOnQuestComplete = true;
    public boolean showProgressPercentage = true;
    public boolean useColoredMessages = true;
    public boolean showQuestIDInList = false;

    // Server
    public int autoSaveIntervalTicks = 6000;
    public boolean saveOnEveryProgress = false;
    public boolean trackCompletionTime = true;
    public boolean allowQuestReset = true;
    public boolean allowQuestReload = true;
    public boolean requireOPForAdmin = true;
    public int adminPermissionLevel = 2;
    public int maxQuestsPerPlayer = 1000;
    public int maxRequirementsPerQuest = 50;
    public int maxRewardsPerQuest = 20;
    public boolean enableAdvancedEditor = false;
    public boolean advancedEditorRequiresOp = true;
    public boolean enableEditorAutoSave = true;
    public boolean debugMode = false;
    public boolean logQuestProgress = false;
    public boolean logQuestCompletion = true;
    public String customThemeName = "";

    // Environment checks
    public boolean observationEnabled = true;
    public int observationScanIntervalTicks = 10;
    public double observationMaxLookDistance = 5.0;
    public boolean environmentOnlyVisibleQuests = false;
    public boolean autoCompleteWhenRequirementsMet = false;
    public int equipmentCheckIntervalTicks = 20;

    // Teams
    public boolean teamSystemEnabled = true;
    public boolean teamUseExternalProvider = true;
    public String teamPreferredProvider = "ftbteams";
    public boolean teamFallbackToBuiltIn = true;
    public String teamDefaultProgressMode = "SHARED";
    public String teamDefaultRewardMode = "SHARED";
    public int teamMaxSize = 10;
    public boolean teamAllowCreation = true;
    public boolean teamRequireAllOnlineDefault = false;
    public int teamSyncProgressDelay = 20;

    // Open Parties and Claims
    public boolean opacIntegrationEnabled = true;
    public boolean opacEnableClaimRequirements = true;
    public int opacClaimCheckIntervalTicks = 40;
    public boolean opacEnablePlaceholders = true;
    public boolean opacSyncOnPartyChange = true;
    public int opacSyncIntervalTicks = 200;

    // Storage
    public String storageType = "json";
    public String sqliteDatabasePath = "questory.db";
    public String mysqlHost = "localhost";
    public int mysqlPort = 3306;
    public String mysqlDatabase = "questory";
    public String mysqlUsername = "questory";
    public String mysqlPassword = "";
    public int mysqlPoolMinConnections = 2;
    public int mysqlPoolMaxConnections = 10;

    // Daily quests
    public boolean dailyEnable = false;
    public boolean dailyFetchOnWorldLoad = true;
    public int dailyFetchIntervalMinutes = 0;
    public int dailyCacheTtlMinutes = 1440;
    public String dailyOfflineFallback = "use_cache";
    public int dailyRolloverHour = 0;
    public String dailyTimeZone = "UTC";
    public String dailyGroupName = "Daily";
    public String dailyTagKey = "daily";
    public String dailyPrefixQuestIds = "daily_";
    public int dailyMaxActiveQuests = 0;
    public String dailyCompletionMode = "ALL";
    public int dailyMinQuestsToComplete = 0;
    public boolean dailyStoreHistory = true;
    public String dailyRemoteUrl = "";
    public List<String> dailyBackupUrls = new ArrayList<>();
    public int dailyHttpTimeoutMs = 5000;
    public int dailyRetryCount = 2;
    public String dailyDataDirNameOverride = "";

    // Scripting
    public boolean scriptIntegrationEnabled = false;
    public boolean scriptAllowExternalHttp = false;
    public boolean scriptEmitOnUnlock = true;
    public boolean scriptEmitOnStarted = true;
    public boolean scriptEmitOnProgress = false;
    public boolean scriptEmitOnCompleted = true;
    public boolean scriptEmitOnRewardClaimed = true;
    public String scriptWebhookUrl = "";
    public int scriptHttpTimeoutMs = 5000;
    public String scriptCommandOnUnlock = "";
    public String scriptCommandOnStarted = "";
    public String scriptCommandOnProgress = "";
    public String scriptCommandOnComplete = "";
    public String scriptCommandOnRewardClaimed = "";

    /**
     * A caller that keeps the returned object across a reload keeps reading the old settings,
     * because reload swaps in a new object instead of changing this one.
     */
    public static QuestoryConfig getInstance() {
        return instance;
    }

    /** Loads {@code <configDir>/questory-common.json}, writing the defaults when it is absent. */
    public static void load(Path configDir) {
        try {
            reload(configDir);
        } catch (IOException | JsonParseException e) {
            // A malformed file is left as it is for the admin to fix; the defaults are used meanwhile.
            Questory.LOGGER.error("Could not read {}, using defaults: {}", configDir.resolve(FILE_NAME), e.getMessage());
            // Fresh defaults here discard whatever was in force before, unlike a failed reload,
            // which leaves the previous instance.
            instance = new QuestoryConfig();
        }
    }

    /** Like load, but a file that cannot be read throws and the settings in force stay. */
    public static void reload(Path configDir) throws IOException {
        Path file = configDir.resolve(FILE_NAME);
        // An absent file becomes a default instance that is also written out, so the admin gets a
        // full template. If that write fails, save only logs it and reload still returns normally.
        if (!Files.exists(file)) {
            instance = new QuestoryConfig();
            save(configDir);
            return;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // Gson creates the object through the class's no-argument constructor, so the field
            // initialisers run first and only keys present in the file overwrite them.
            QuestoryConfig loaded = GSON.fromJson(reader, QuestoryConfig.class);
            // fromJson yields null for an empty file, which is treated like a file of defaults.
            // The instance is swapped only after the whole file has parsed.
            instance = loaded != null ? loaded : new QuestoryConfig();
        }
    }

    public static void save(Path configDir) {
        Path file = configDir.resolve(FILE_NAME);
        try {
            // Creating the folder first lets save work on a first start, when the config directory
            // does not exist yet.
            Files.createDirectories(configDir);
            instance.configVersion = CURRENT_VERSION;
            // The writer's default options truncate an existing file, so the file ends up holding
            // exactly the current instance, including fields an admin had removed.
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(instance, writer);
            }
        } catch (IOException e) {
            // Errors are logged and swallowed, so callers cannot tell whether the file was
            // written.
            Questory.LOGGER.error("Could not save {}: {}", file, e.getMessage());
        }
    }

    /** Whether notices of the given kind ("unlock", "ready", "complete") are sent at all. */
    public boolean shouldNotify(String kind) {
        // The master switch wins: with it off, every kind is refused whatever its own flag says.
        if (!enableQuestNotifications) return false;
        return switch (kind) {
            case "unlock" -> notifyOnQuestUnlock;
            case "ready" -> notifyOnQuestReady;
            case "complete" -> notifyOnQuestComplete;
            // A kind not listed is always allowed while the master switch is on; for example,
            // shouldNotify("reset") returns true. A null kind makes the string switch throw
            // NullPointerException.
            default -> true;
        };
    }

    public boolean shouldPlaySound() {
        // Both the master switch and the channel's own flag must be on; shouldShowChatMessage and
        // shouldShowTitle follow the same rule.
        return enableQuestNotifications && enableQuestSounds;
    }

    public boolean shouldShowChatMessage() {
        return enableQuestNotifications && enableQuestChatMessages;
    }

    public boolean shouldShowTitle() {
        return enableQuestNotifications && enableQuestTitles;
    }
}
