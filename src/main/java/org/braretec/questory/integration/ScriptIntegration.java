/*
 * Turns quest events into outside notifications and server commands. init registers five listeners
 * on QuestEventBus. Each listener checks its own config flag, adds fields specific to its event,
 * and hands off to handleEvent. handleEvent builds one flat payload map that feeds both outputs.
 * That map is posted as JSON to a configured webhook on a background task. When the event type has
 * a command template, the map is also written into the questory:ctx storage and fills the
 * template's placeholders before the command runs. The static start, progress and complete methods
 * work the other way, letting scripts call into the quest API, with failures turned into false or
 * ignored.
 */
package org.braretec.questory.integration;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.Questory;
import org.braretec.questory.api.QuestoryAPI;
import org.braretec.questory.api.events.QuestCompletedEvent;
import org.braretec.questory.api.events.QuestEventBus;
import org.braretec.questory.api.events.QuestPreStartEvent;
import org.braretec.questory.api.events.QuestProgressEvent;
import org.braretec.questory.api.events.QuestStartedEvent;
import org.braretec.questory.api.events.QuestUnlockedEvent;
import org.braretec.questory.api.events.RewardClaimedEvent;
import org.braretec.questory.config.QuestoryConfig;
import org.braretec.questory.quest.Quest;

/**
 * Bridge between quest events and scripts.
 *
 * <p>Features:</p>
 * <ul>
 *   <li>Event listeners that emit webhook/HTTP notifications and/or run Minecraft commands.</li>
 *   <li>Optional command substitution with the quest/player/event context.</li>
 * </ul>
 */
public final class ScriptIntegration {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Holds only static members and is never instantiated.
     */
    private ScriptIntegration() {}

    /**
     * Initialize listeners for quest events.
     */
    public static void init() {
        // Config flags are read on each event, not here, so toggling them later takes effect
        // without registering again.
        QuestEventBus.register(QuestUnlockedEvent.class, ScriptIntegration::onQuestUnlocked);
        QuestEventBus.register(QuestCompletedEvent.class, ScriptIntegration::onQuestCompleted);
        QuestEventBus.register(QuestStartedEvent.class, ScriptIntegration::onQuestStarted);
        QuestEventBus.register(QuestProgressEvent.class, ScriptIntegration::onQuestProgress);
        QuestEventBus.register(RewardClaimedEvent.class, ScriptIntegration::onRewardClaimed);
        Questory.LOGGER.info("ScriptIntegration initialized (listeners registered)");
    }

    private static void onQuestUnlocked(QuestUnlockedEvent ev) {
        QuestoryConfig cfg = QuestoryConfig.getInstance();
        // Both this per-event flag and scriptIntegrationEnabled, checked in handleEvent, must be
        // true for anything to be emitted.
        if (!cfg.scriptEmitOnUnlock) return;
        handleEvent("quest_unlocked", ev.getPlayer(), ev.getQuest(), null);
    }

    private static void onQuestCompleted(QuestCompletedEvent ev) {
        QuestoryConfig cfg = QuestoryConfig.getInstance();
        if (!cfg.scriptEmitOnCompleted) return;
        Map<String, Object> extra = new HashMap<>();
        // Only completed events carry completion_time, which is what lets substitute fill
        // {completion_time}.
        extra.put("completion_time", ev.getCompletionTime());
        handleEvent("quest_completed", ev.getPlayer(), ev.getQuest(), extra);
    }

    private static void onQuestStarted(QuestStartedEvent ev) {
        QuestoryConfig cfg = QuestoryConfig.getInstance();
        if (!cfg.scriptEmitOnStarted) return;
        handleEvent("quest_started", ev.getPlayer(), ev.getQuest(), null);
    }

    private static void onQuestProgress(QuestProgressEvent ev) {
        QuestoryConfig cfg = QuestoryConfig.getInstance();
        if (!cfg.scriptEmitOnProgress) return;
        Map<String, Object> extra = new HashMap<>();
        // These three keys exist only for progress events; substitute replaces their placeholders
        // only when the keys are present.
        extra.put("requirement_type", ev.getRequirement().getType());
        extra.put("old_progress", ev.getOldProgress());
        extra.put("new_progress", ev.getNewProgress());
        handleEvent("quest_progress", ev.getPlayer(), ev.getQuest(), extra);
    }

    private static void onRewardClaimed(RewardClaimedEvent ev) {
        QuestoryConfig cfg = QuestoryConfig.getInstance();
        if (!cfg.scriptEmitOnRewardClaimed) return;
        handleEvent("reward_claimed", ev.getPlayer(), ev.getQuest(), null);
    }

    private static void handleEvent(String type, ServerPlayer player, Quest quest, Map<String, Object> extra) {
        QuestoryConfig cfg = QuestoryConfig.getInstance();
        if (!cfg.scriptIntegrationEnabled) return;

        Map<String, Object> payload = new HashMap<>();
        payload.put("type", type);
        // The player field is the getName() of m_36316_(), and uuid is m_20148_() as a string.
        payload.put("player", player.m_36316_().getName());
        payload.put("uuid", player.m_20148_().toString());
        payload.put("quest_id", quest.getId());
        payload.put("quest_title", quest.getTitle());
        payload.put("group", quest.getGroup());
        // Instant.toString gives an ISO-8601 UTC timestamp.
        payload.put("timestamp", Instant.now().toString());
        // Extra fields are merged last; in the shown callers their keys never overlap the base
        // keys.
        if (extra != null) payload.putAll(extra);

        // Optional HTTP webhook/emit (no external deps)
        if (cfg.scriptAllowExternalHttp && cfg.scriptWebhookUrl != null && !cfg.scriptWebhookUrl.isBlank()) {
            try {
                String json = GSON.toJson(payload);
                HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
                // The timeout has a floor of one second: a configured 250 ms becomes 1000 ms,
                // while 5000 ms stays 5000 ms.
                HttpRequest req = HttpRequest.newBuilder()
                        .uri(URI.create(cfg.scriptWebhookUrl))
                        .timeout(Duration.ofMillis(Math.max(1000, cfg.scriptHttpTimeoutMs)))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                        .build();
                // The blocking send runs on CompletableFuture's default async executor, so the
                // calling thread only queues the request. Any 2xx status, such as 204, is logged
                // at debug level. Others, such as 404, produce a warning. Send exceptions are
                // logged and never reach the event bus.
                CompletableFuture.runAsync(() -> {
                    try {
                        HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
                        if (resp.statusCode() < 200 || resp.statusCode() >= 300) {
                            Questory.LOGGER.warn("Webhook failed: {}", resp.statusCode());
                        } else {
                            Questory.LOGGER.debug("Webhook OK: {}", resp.statusCode());
                        }
                    } catch (Exception ex) {
                        Questory.LOGGER.error("Webhook error: {}", ex.getMessage());
                    }
                });
            } catch (Throwable t) {
                // Catches failures while building the request, such as URI.create rejecting a
                // malformed URL, so a bad URL skips the webhook but still allows the command step
                // below.
                Questory.LOGGER.error("Failed to queue webhook: {}", t.getMessage());
            }
        }

        // Optional: run a Minecraft command with substituted tokens
        String template = switch (type) {
            case "quest_unlocked" -> cfg.scriptCommandOnUnlock;
            case "quest_completed" -> cfg.scriptCommandOnComplete;
            case "quest_started" -> cfg.scriptCommandOnStarted;
            case "quest_progress" -> cfg.scriptCommandOnProgress;
            case "reward_claimed" -> cfg.scriptCommandOnRewardClaimed;
            // Only the five known types reach here; anything else maps to blank, so no command
            // runs.
            default -> "";
        };
        // A null or blank template skips both commands, including the storage write. The storage
        // write runs first so the template command can already read questory:ctx.
        if (template != null && !template.isBlank()) {
            // Prepare context as SNBT for storage macros
            String snbt = toSnbt(payload);
            // Write the event context into storage so commands can read it
            runServerCommand(player, "data modify storage questory:ctx set value " + snbt);
            String cmd = substitute(template, payload);
            runServerCommand(player, cmd);
        }
    }

    /**
     * Every occurrence of each placeholder is replaced. A base key holding null becomes the text
     * "null". An optional placeholder whose key is absent, such as {new_progress} in a started
     * command, stays in the command literally.
     */
    private static String substitute(String template, Map<String, Object> ctx) {
        String out = template;
        out = out.replace("{player}", String.valueOf(ctx.get("player")));
        out = out.replace("{uuid}", String.valueOf(ctx.get("uuid")));
        out = out.replace("{quest_id}", String.valueOf(ctx.get("quest_id")));
        out = out.replace("{quest_title}", String.valueOf(ctx.get("quest_title")));
        out = out.replace("{group}", String.valueOf(ctx.get("group")));
        out = out.replace("{timestamp}", String.valueOf(ctx.get("timestamp")));
        if (ctx.containsKey("completion_time")) out = out.replace("{completion_time}", String.valueOf(ctx.get("completion_time")));
        if (ctx.containsKey("requirement_type")) out = out.replace("{requirement_type}", String.valueOf(ctx.get("requirement_type")));
        if (ctx.containsKey("old_progress")) out = out.replace("{old_progress}", String.valueOf(ctx.get("old_progress")));
        if (ctx.containsKey("new_progress")) out = out.replace("{new_progress}", String.valueOf(ctx.get("new_progress")));
        return out;
    }

    /**
     * Returns Gson's JSON text for the map unchanged.
     */
    private static String toSnbt(Map<String, Object> map) {
        // Minimal SNBT generation: the JSON from Gson is used as-is, which is close enough for flat payloads.
        String json = GSON.toJson(map);
        return json;
    }

    private static void runServerCommand(ServerPlayer player, String command) {
        try {
            MinecraftServer server = player.m_20194_();
            // With no server, the command is silently skipped.
            if (server == null) return;
            // The source comes from m_129893_().m_81324_() with m_81325_ given 4.
            CommandSourceStack source = server.m_129893_().m_81324_().m_81325_(4);
            // Only one leading slash is stripped: "/say hi" runs as "say hi".
            String cmd = command.startsWith("/") ? command.substring(1) : command;
            int res = server.m_129892_().m_230957_(source, cmd);
            // A result below 1 is only logged; the command is not retried and no error reaches the
            // caller.
            if (res < 1) {
                Questory.LOGGER.warn("Command returned code {}: {}", res, command);
            }
        } catch (Throwable t) {
            // Catching Throwable keeps a failing command from propagating into the event listener.
            Questory.LOGGER.error("Failed to run command: {}", t.getMessage());
        }
    }

    /**
     * Minimal entrypoint for scripts: pre-start quest event (cancelable).
     *
     * @param player player
     * @param questId quest id
     * @return true if allowed to start
     */
    public static boolean start(ServerPlayer player, String questId) {
        try {
            Quest quest = QuestoryAPI.getQuest(questId);
            // An unknown quest id returns false without posting any event.
            if (quest == null) return false;
            QuestPreStartEvent pre = new QuestPreStartEvent(player, quest);
            QuestEventBus.post(pre);
            // Only the pre-start event is posted here; the result reports whether any listener
            // canceled it, and any exception also yields false.
            return !pre.isCanceled();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Convenience to push custom progress for a requirement.
     *
     * @param player player
     * @param questId quest id
     * @param requirementId requirement id
     * @param amount amount
     */
    public static void progress(ServerPlayer player, String questId, String requirementId, int amount) {
        try {
            // The player is passed by m_20148_(), and any failure is swallowed, so callers get no
            // signal that progress was not recorded.
            QuestoryAPI.trackCustomProgress(player.m_20148_(), questId, requirementId, amount);
        } catch (Throwable ignored) {}
    }

    /**
     * Completes the quest for the player through the API.
     *
     * @param player player
     * @param questId quest id
     * @return the API's result, false on error
     */
    public static boolean complete(ServerPlayer player, String questId) {
        try {
            // Returns the API's result; an exception from the API becomes false.
            return QuestoryAPI.completeQuest(player, questId);
        } catch (Throwable t) {
            return false;
        }
    }
}
