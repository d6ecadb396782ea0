/*
 * Fetches a daily quest set as JSON from a configured URL, with backup URLs and retries, or on
 * failure falls back to a cached copy or keeps the previous set. It then registers the payload's
 * quests with the QuestManager under prefixed ids and a daily tag. The singleton holds the current
 * daily id and metadata: onQuestCompleted uses them to decide when a player has finished the
 * daily, and broadcastDailyMeta sends them to clients. onServerTick drives refreshes, reloading
 * when the fetch interval elapses and once per zoned date after the rollover hour. init must run
 * first because it sets the directories and the QuestManager that every other path uses.
 */
package org.braretec.questory.manager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.Questory;
import org.braretec.questory.config.QuestoryConfig;
import org.braretec.questory.network.DailyDataSyncPacket;
import org.braretec.questory.quest.Quest;
import org.braretec.questory.quest.QuestProgress;

/**
 * Manages daily quest fetch/parse/apply with offline fallback and cache bookkeeping.
 */
public class DailyQuestManager {
    /**
     * Created lazily on the first getInstance call, with no dependencies until init supplies them.
     */
    private static DailyQuestManager instance;
    public static DailyQuestManager getInstance() {
        if (instance == null) instance = new DailyQuestManager();
        return instance;
    }

    private Path dataPath;
    private Path dailyDir;
    private Path dailyHistoryDir;
    private QuestManager questManager;
    /**
     * Empty until a payload is applied. It is the key for per-player daily completion and part of
     * the quest id prefix used when counting daily quests.
     */
    private String currentDailyId = "";
    /**
     * Set only when a payload is actually applied, whether remote or cached, and reported by
     * getStatusSummary.
     */
    private long lastFetchMillis = 0L;
    
    /**
     * Wall-clock time after which onServerTick does an interval reload. Its starting value of 0
     * makes the first tick reload if an interval is configured.
     */
    private long nextIntervalCheckMs = 0L;
    /**
     * ISO local date, as produced by LocalDate.toString in the configured zone, for which the
     * rollover reload has already run. It guards against reloading more than once per day.
     */
    private String lastRolloverProcessedDate = ""; 
    private String lastBroadcastDailyId = "";

    
    /**
     * Metadata copied from the payload on each apply and sent to clients in DailyDataSyncPacket;
     * empty when the payload lacks the key.
     */
    private String currentTitle = "";
    private String currentValidFrom = "";
    private String currentValidUntil = "";
    private String currentRolloverTz = "";
    private String currentCompletionMode = "";
    /**
     * -1 means no payload has set it yet, so onQuestCompleted falls back to the config value.
     */
    private int currentMinQuestsToComplete = -1; 

    private DailyQuestManager() {}

    public void init(Path dataPath, QuestManager qm) {
        this.dataPath = dataPath;
        this.questManager = qm;
        QuestoryConfig cfg = QuestoryConfig.getInstance();
        String dirOverride = cfg.dailyDataDirNameOverride;
        // A blank or null override falls back to the folder name "daily" under dataPath.
        String folder = (dirOverride != null && !dirOverride.isBlank()) ? dirOverride : "daily";
        this.dailyDir = dataPath.resolve(folder);
        this.dailyHistoryDir = dailyDir.resolve("history");
        try {
            Files.createDirectories(dailyDir);
            Files.createDirectories(dailyHistoryDir);
        } catch (IOException e) {
            System.err.println("[Questory] Failed to create daily directories: " + e.getMessage());
        }

        
        // A load-time fetch needs both flags; otherwise the first reload comes from onServerTick.
        if (cfg.dailyEnable && cfg.dailyFetchOnWorldLoad) {
            reload();
            scheduleNextInterval();
        }
    }

    /** Reload daily quests now (fetch remote or fallback). */
    public boolean reload() {
        QuestoryConfig cfg = QuestoryConfig.getInstance();
        if (!cfg.dailyEnable) {
            System.out.println("[Questory] Daily system disabled in config");
            return false;
        }
        // Empty when the URL is blank, every attempt fails, or no attempt returns a 2xx response.
        Optional<JsonObject> payload = fetchRemote(cfg);
        if (payload.isEmpty()) {
            System.err.println("[Questory] Daily fetch failed; applying offline fallback: " + cfg.dailyOfflineFallback);
            return applyOfflineFallback();
        }
        // Only remote payloads are written to the cache; cached ones are applied with writeCache
        // false.
        return applyPayload(payload.get(), true);
    }

    public String getStatusSummary() {
        QuestoryConfig cfg = QuestoryConfig.getInstance();
        return "Daily {enabled=" + cfg.dailyEnable + ", id=" + (currentDailyId==null?"":currentDailyId) + ", url=" + cfg.dailyRemoteUrl + ", lastFetchMs=" + lastFetchMillis + "}";
    }

    public void setEnabled(boolean enabled) {
        QuestoryConfig cfg = QuestoryConfig.getInstance();
        // Disabling only stores the flag; quests already registered for the current daily stay
        // registered.
        cfg.dailyEnable = enabled;
        QuestoryConfig.save(Questory.getConfigPath());
        if (enabled) {
            reload();
            scheduleNextInterval();
        }
    }

    public void setRemoteUrl(String url) {
        QuestoryConfig cfg = QuestoryConfig.getInstance();
        // Null becomes "", which fetchRemote treats as no URL, so a later reload goes straight to
        // the offline fallback.
        cfg.dailyRemoteUrl = url == null ? "" : url.trim();
        QuestoryConfig.save(Questory.getConfigPath());
    }

    /** Called when a quest completes; may complete the daily and notify the player. */
    public void onQuestCompleted(ServerPlayer player, Quest quest) {
        try {
            if (quest == null) return;
            QuestoryConfig cfg = QuestoryConfig.getInstance();
            if (!cfg.dailyEnable) return;
            // A quest counts as daily if it carries the daily tag or its id starts with the
            // prefix, whichever daily it belongs to.
            boolean isDaily = quest.getTags().contains(cfg.dailyTagKey) ||
                              (quest.getId() != null && quest.getId().startsWith(cfg.dailyPrefixQuestIds));
            if (!isDaily) return;
            QuestProgress pm = questManager.getProgress(player.m_20148_());
            // A player completes each daily id at most once, so later quest completions return
            // here.
            if (pm.hasCompletedDaily(currentDailyId)) return;
            int completed = 0; int total = 0;
            for (Quest q : questManager.getAllQuests()) {
                // Counting is stricter than the check above: an untagged quest must carry the
                // prefix plus the current daily id and "_".
                boolean qDaily = q.getTags().contains(cfg.dailyTagKey) ||
                                 (q.getId()!=null && q.getId().startsWith(cfg.dailyPrefixQuestIds + currentDailyId + "_"));
                // soft-deleted quests of an earlier daily stay registered for a while; they don't count
                if (!qDaily || q.getDeletedTimestamp() > 0) continue;
                total++;
                if (pm.isQuestCompleted(q.getId())) completed++;
            }
            
            // Payload values take precedence over config; -1 and a blank mode mean the payload
            // gave none.
            int minRequired = currentMinQuestsToComplete >= 0 ? currentMinQuestsToComplete : cfg.dailyMinQuestsToComplete;
            String mode = (currentCompletionMode != null && !currentCompletionMode.isBlank()) ? currentCompletionMode : cfg.dailyCompletionMode;
            int required;
            // A positive minimum is capped at the quest count: min 3 with 5 quests needs 3, and
            // min 8 with 5 quests needs all 5. With min 0, mode ANY needs 1 and any other mode
            // needs all.
            if (minRequired > 0) {
                required = Math.min(minRequired, total);
            } else if ("ANY".equalsIgnoreCase(mode)) {
                required = 1;
            } else {
                required = total;
            }
            // The total > 0 guard stops a daily with no counted quests from completing with
            // required 0.
            if (completed >= required && total > 0) {
                pm.markDailyCompleted(currentDailyId);
                // Saves the completion mark so it persists across restarts.
                questManager.saveAll();
                player.m_213846_(net.minecraft.network.chat.Component.m_237113_("Daily completed: " + currentDailyId + " (" + completed + "/" + total + ")").m_130940_(net.minecraft.ChatFormatting.GOLD));
            }
        } catch (Exception e) {
            
        }
    }

    public void onServerTick() { onServerTick(null); }

    private Optional<JsonObject> fetchRemote(QuestoryConfig cfg) {
        // Attempts are made per URL: retryCount + 1, at least 1. With retryCount 2 and one backup
        // URL, up to 6 requests are sent.
        if (cfg.dailyRemoteUrl == null || cfg.dailyRemoteUrl.isBlank()) return Optional.empty();
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofMillis(Math.max(1000, cfg.dailyHttpTimeoutMs)))
                .build();
        java.util.List<String> urls = new java.util.ArrayList<>();
        urls.add(cfg.dailyRemoteUrl);
        if (cfg.dailyBackupUrls != null) urls.addAll(cfg.dailyBackupUrls);
        Exception lastEx = null;
        int attempts = Math.max(1, cfg.dailyRetryCount + 1);
        for (String url : urls) {
            for (int i = 0; i < attempts; i++) {
                try {
                    HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                            .timeout(Duration.ofMillis(Math.max(1000, cfg.dailyHttpTimeoutMs)))
                            .header("Accept", "application/json")
                            .GET().build();
                    HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                    // A non-2xx status uses up one attempt without setting lastEx, so if all
                    // responses are non-2xx, nothing is printed.
                    if (resp.statusCode() < 200 || resp.statusCode() >= 300) continue;
                    // The body must be a JSON object; a JSON array or a parse error throws and
                    // counts as a failed attempt.
                    JsonObject root = JsonParser.parseString(resp.body()).getAsJsonObject();
                    return Optional.of(root);
                } catch (Exception e) {
                    lastEx = e;
                }
            }
        }
        if (lastEx != null) lastEx.printStackTrace();
        return Optional.empty();
    }

    private boolean applyOfflineFallback() {
        QuestoryConfig cfg = QuestoryConfig.getInstance();
        // String.valueOf turns a null setting into "null", which matches neither mode and returns
        // false.
        String mode = String.valueOf(cfg.dailyOfflineFallback).toLowerCase();
        try {
            Path current = dailyDir.resolve("current.json");
            if (mode.equals("use_cache") && Files.exists(current)) {
                // A TTL of 0 or less disables the age check. With 30 minutes, ttlMs is 1,800,000,
                // measured from when current.json was last modified, which only a remote apply
                // writes.
                if (cfg.dailyCacheTtlMinutes > 0) {
                    long ageMs = System.currentTimeMillis() - Files.getLastModifiedTime(current).toMillis();
                    long ttlMs = cfg.dailyCacheTtlMinutes * 60_000L;
                    if (ageMs > ttlMs) {
                        System.err.println("[Questory] Cached daily expired");
                        return false;
                    }
                }
                String s = Files.readString(current);
                JsonObject json = JsonParser.parseString(s).getAsJsonObject();
                // writeCache is false so the cache file and its modification time stay as the last
                // remote fetch left them.
                boolean ok = applyPayload(json, false);
                if (ok) {
                    scheduleNextInterval();
                }
                return ok;
            }
            // keep_previous leaves the current quests and id untouched and reports success.
            if (mode.equals("keep_previous")) {
                System.out.println("[Questory] Keeping previous daily quests active");
                return true;
            }
            return false;
        } catch (Exception e) {
            System.err.println("[Questory] Offline fallback failed: " + e.getMessage());
            return false;
        }
    }

    private boolean applyPayload(JsonObject payload, boolean writeCache) {
        try {
            if (payload == null) return false;
            if (!payload.has("daily_id")) {
                System.err.println("[Questory] Daily payload missing 'daily_id'");
                return false;
            }
            String dailyId = payload.get("daily_id").getAsString();
            // Reapplying the same id returns true without touching quests, metadata,
            // lastFetchMillis or the schedule.
            if (Objects.equals(dailyId, currentDailyId)) {
                System.out.println("[Questory] Daily already applied: " + dailyId);
                return true;
            }
            // Old daily quests are removed before the new ones are registered.
            unregisterPreviousDaily();
            QuestoryConfig cfg = QuestoryConfig.getInstance();
            String groupName = (payload.has("group") && !payload.get("group").getAsString().isBlank())
                    ? payload.get("group").getAsString() : cfg.dailyGroupName;
            currentTitle = payload.has("title") ? payload.get("title").getAsString() : "";
            currentValidFrom = payload.has("valid_from") ? payload.get("valid_from").getAsString() : "";
            currentValidUntil = payload.has("valid_until") ? payload.get("valid_until").getAsString() : "";
            currentRolloverTz = payload.has("rollover_tz") ? payload.get("rollover_tz").getAsString() : "";
            // Reset to the config values on each apply so a previous payload's overrides do not
            // carry over.
            currentCompletionMode = cfg.dailyCompletionMode;
            currentMinQuestsToComplete = cfg.dailyMinQuestsToComplete;
            if (payload.has("completionMode") && !payload.get("completionMode").getAsString().isBlank()) {
                currentCompletionMode = payload.get("completionMode").getAsString();
            }
            if (payload.has("minQuestsToComplete")) {
                // Negative values clamp to 0. A value that is not a number is ignored and the
                // config minimum stays.
                try { currentMinQuestsToComplete = Math.max(0, payload.get("minQuestsToComplete").getAsInt()); } catch (Exception ignored) {}
            }
            int applied = 0;
            if (payload.has("quests")) {
                JsonArray arr = payload.getAsJsonArray("quests");
                // A cap of 0 or less means no cap; with 10 quests and a cap of 3, only the first 3
                // are registered.
                int limit = cfg.dailyMaxActiveQuests > 0 ? Math.min(cfg.dailyMaxActiveQuests, arr.size()) : arr.size();
                for (int i = 0; i < limit; i++) {
                    // The entry is copied so rewriting id, group and tags leaves the payload, and
                    // therefore the cached file, unchanged.
                    JsonObject qj = arr.get(i).getAsJsonObject().deepCopy();
                    String localId = qj.has("id") ? qj.get("id").getAsString() : ("q" + i);
                    // With prefix P, daily id d1 and local id wood, the final id is Pd1_wood. An
                    // entry without an id uses its index, so the third entry becomes q2.
                    String finalId = cfg.dailyPrefixQuestIds + dailyId + "_" + localId;
                    qj.addProperty("id", finalId);
                    if (!qj.has("group") || qj.get("group").getAsString().isBlank()) qj.addProperty("group", groupName);
                    // A missing or non-array tags value is replaced with a fresh array, so the
                    // daily tag can always be appended.
                    JsonArray tags = qj.has("tags") && qj.get("tags").isJsonArray() ? qj.get("tags").getAsJsonArray() : new JsonArray();
                    if (!qj.has("tags") || !qj.get("tags").isJsonArray()) qj.add("tags", tags);
                    tags.add(cfg.dailyTagKey);
                    Quest quest = Quest.fromJson(qj);
                    // The tag and group are also set on the Quest object itself, so they do not
                    // depend on fromJson reading them.
                    quest.addTag(cfg.dailyTagKey);
                    quest.setGroup(groupName);
                    questManager.registerQuest(quest);
                    applied++;
                }
            }

            // The id changes only after every quest registered; an exception earlier returns false
            // and keeps the old id.
            currentDailyId = dailyId;
            lastFetchMillis = System.currentTimeMillis();
            scheduleNextInterval();
            // Once today's rollover hour has passed, marks today's rollover as done, so the tick
            // handler does not reload again for today.
            updateRolloverMarker();

            if (writeCache) {
                try {
                    // current.json always holds the latest remote payload, which the use_cache
                    // fallback reads.
                    Files.writeString(dailyDir.resolve("current.json"), payload.toString());
                    Path historyFile = resolveHistoryFile(dailyId);
                    if (historyFile != null) {
                        Files.writeString(historyFile, payload.toString());
                    } else {
                        System.err.println("[Questory] Daily id is not usable as a history file name: " + dailyId);
                    }
                } catch (IOException e) {
                    System.err.println("[Questory] Failed to save daily cache: " + e.getMessage());
                }
            }

            System.out.println("[Questory] Applied daily " + dailyId + " with " + applied + " quests");
            return true;
        } catch (Exception e) {
            System.err.println("[Questory] Failed to apply daily payload: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The id becomes a file name inside the history directory. Both paths are normalized so an id
     * such as ../x, which resolves outside base, or one resolving to base itself, yields null.
     */
    private Path resolveHistoryFile(String dailyId) {
        Path base = dailyHistoryDir.toAbsolutePath().normalize();
        Path file = base.resolve(dailyId + ".json").normalize();
        if (!file.startsWith(base) || file.equals(base)) return null;
        return file;
    }

    private void unregisterPreviousDaily() {
        try {
            QuestoryConfig cfg = QuestoryConfig.getInstance();
            // Every quest carrying the daily tag is removed, whichever daily it came from. The
            // stream is collected into a list first so the registry is not changed while it is
            // being streamed.
            var toRemove = questManager.getAllQuests().stream()
                    .filter(q -> q.getTags().contains(cfg.dailyTagKey))
                    .collect(Collectors.toList());
            for (Quest q : toRemove) {
                questManager.unregisterQuest(q.getId());
            }
            if (!toRemove.isEmpty()) {
                System.out.println("[Questory] Unregistered " + toRemove.size() + " previous daily quests");
            }
        } catch (Exception e) {
            System.err.println("[Questory] Failed to unregister previous dailies: " + e.getMessage());
        }
    }

    public String getCurrentDailyId() { return currentDailyId; }

    public ZoneId getConfiguredZone() {
        // A blank setting or an unparseable zone id falls back to UTC.
        try { String tz = QuestoryConfig.getInstance().dailyTimeZone; return ZoneId.of(tz == null || tz.isBlank() ? "UTC" : tz); }
        catch (Exception e) { return ZoneId.of("UTC"); }
    }

    public void onServerTick(net.minecraft.server.MinecraftServer server) {
        QuestoryConfig cfg = QuestoryConfig.getInstance();
        if (!cfg.dailyEnable) return;
        long now = System.currentTimeMillis();
        // An interval of 0 or less disables interval reloads; only the daily rollover remains.
        if (cfg.dailyFetchIntervalMinutes > 0 && now >= nextIntervalCheckMs) {
            String before = currentDailyId;
            reload();
            scheduleNextInterval();
            // When the active daily id changed, onPlayerJoin is rerun for each player from
            // server.m_6846_().m_11314_().
            if (server != null && !isEmpty(currentDailyId) && !currentDailyId.equals(before)) {
                for (net.minecraft.server.level.ServerPlayer sp : server.m_6846_().m_11314_()) {
                    questManager.onPlayerJoin(sp);
                }
                lastBroadcastDailyId = currentDailyId;
            }
        }
        try {
            ZoneId zone = getConfiguredZone();
            // The configured hour is clamped to 0..23, so 25 acts as 23.
            int hour = Math.max(0, Math.min(23, cfg.dailyRolloverHour));
            ZonedDateTime nowZ = ZonedDateTime.now(zone);
            String today = nowZ.toLocalDate().toString();
            // Runs at most once per zoned date, and updateRolloverMarker may already have marked
            // today when a payload was applied.
            if (!today.equals(lastRolloverProcessedDate)) {
                ZonedDateTime roll = nowZ.withHour(hour).withMinute(0).withSecond(0).withNano(0);
                // With hour 4, a tick at 03:59 does nothing and one at 04:00 reloads. The date is
                // marked even if the reload failed, so only interval reloads run until the next
                // date.
                if (nowZ.isAfter(roll) || nowZ.isEqual(roll)) {
                    String before = currentDailyId;
                    reload();
                    lastRolloverProcessedDate = today;
                    scheduleNextInterval();
                    if (server != null && !isEmpty(currentDailyId) && !currentDailyId.equals(before)) {
                        for (net.minecraft.server.level.ServerPlayer sp : server.m_6846_().m_11314_()) {
                            questManager.onPlayerJoin(sp);
                        }
                        lastBroadcastDailyId = currentDailyId;
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    private void scheduleNextInterval() {
        QuestoryConfig cfg = QuestoryConfig.getInstance();
        // With no interval, nextIntervalCheckMs keeps its old value, which is never used because
        // the interval check is skipped.
        if (cfg.dailyFetchIntervalMinutes > 0) {
            this.nextIntervalCheckMs = System.currentTimeMillis() + cfg.dailyFetchIntervalMinutes * 60_000L;
        }
    }

    private void updateRolloverMarker() {
        try {
            ZoneId zone = getConfiguredZone();
            ZonedDateTime nowZ = ZonedDateTime.now(zone);
            int hour = Math.max(0, Math.min(23, QuestoryConfig.getInstance().dailyRolloverHour));
            // Before the rollover hour, the marker is left alone so the rollover reload still runs
            // later the same day.
            if (nowZ.getHour() < hour) return;
            String today = nowZ.toLocalDate().toString();
            this.lastRolloverProcessedDate = today;
        } catch (Exception ignored) {}
    }

    public String getCurrentTitle() { return currentTitle; }
    public String getCurrentValidFrom() { return currentValidFrom; }
    public String getCurrentValidUntil() { return currentValidUntil; }
    /**
     * Uses the payload's zone when it gave one, else the raw config string, without checking that
     * it is a valid zone.
     */
    public String getCurrentRolloverTz() { return (currentRolloverTz == null || currentRolloverTz.isBlank()) ? QuestoryConfig.getInstance().dailyTimeZone : currentRolloverTz; }

    public void broadcastDailyMeta(net.minecraft.server.MinecraftServer server) {
        // Sends nothing when there is no server or the daily system is disabled.
        if (server == null) return;
        QuestoryConfig cfg = QuestoryConfig.getInstance();
        if (!cfg.dailyEnable) return;
        DailyDataSyncPacket packet = new DailyDataSyncPacket(
            getCurrentDailyId(), getCurrentTitle(), getCurrentValidFrom(), getCurrentValidUntil(), getCurrentRolloverTz()
        );
        // The same packet instance goes to each player from server.m_6846_().m_11314_().
        for (net.minecraft.server.level.ServerPlayer sp : server.m_6846_().m_11314_()) {
            org.braretec.questory.network.NetworkManager.sendToClient(sp, packet);
        }
    }

    /**
     * Whitespace-only ids count as empty, like null.
     */
    private static boolean isEmpty(String s) { return s == null || s.isBlank(); }
}
