/*
 * Runs script text stored in the reward when it is granted, after filling in player placeholders.
 * grant replaces {player}, {uuid} and {x}, {y}, {z}, whose coordinates are cast to int and so cut
 * toward zero (x = -3.7 gives -3), applies OPAC placeholders when both config flags are on, then
 * issues a kubejs run_server command from a source built around the player. If that command
 * throws, each line is run as its own command instead, and failures are printed rather than
 * thrown.
 */
package org.braretec.questory.quest;

import com.google.gson.JsonObject;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.config.QuestoryConfig;
import org.braretec.questory.integration.OPACPlaceholders;

/**
 * KubeJS Script Reward - executes a KubeJS script on quest completion.
 *
 * The script is stored directly in quests.json.
 *
 * Example:
 * {
 *   "type": "script",
 *   "script": "server.runCommandSilent('say {player} finished a quest');",
 *   "displayName": "Announce Completion"
 * }
 */
public class ScriptReward extends Reward {
    private String script;
    private String displayName;

    public ScriptReward(String script, String displayName) {
        super("script");
        // Null becomes an empty string here and in setScript, so grant can call string methods on
        // the field.
        this.script = script != null ? script : "";
        this.displayName = displayName;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script != null ? script : "";
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public void grant(ServerPlayer player) {
        // A blank or whitespace-only script grants nothing.
        if (script == null || script.trim().isEmpty()) {
            return;
        }

        // Process placeholders in script
        String processedScript = script
            .replace("{player}", player.m_36316_().getName())
            .replace("{uuid}", player.m_20149_())
            .replace("{x}", String.valueOf((int)player.m_20185_()))
            .replace("{y}", String.valueOf((int)player.m_20186_()))
            .replace("{z}", String.valueOf((int)player.m_20189_()));

        // Process OPAC placeholders if enabled
        try {
            // A Throwable catch covers both the config read and OPAC processing, so any failure
            // leaves only the basic placeholders replaced.
            QuestoryConfig cfg = QuestoryConfig.getInstance();
            if (cfg.opacIntegrationEnabled && cfg.opacEnablePlaceholders) {
                processedScript = OPACPlaceholders.process(processedScript, player);
            }
        } catch (Throwable t) {
            // OPAC placeholders not available - silently skip
        }

        // Execute as KubeJS script using the kubejs command
        try {
            // One source, with permission level 4, serves the whole-script command and every
            // fallback line.
            CommandSourceStack source = new CommandSourceStack(
                player,
                player.m_20182_(),
                player.m_20155_(),
                player.m_284548_(),
                4, // Permission level
                player.m_7755_().getString(),
                player.m_5446_(),
                player.f_8924_,
                player
            );

            // Execute via kubejs run_server command
            String kubeCommand = "kubejs run_server " + escapeForCommand(processedScript);
            // escapeForCommand backslashes each double and single quote, e.g. say 'hi' becomes say
            // \'hi\'.
            try {
                player.f_8924_.m_129892_().m_230957_(source, kubeCommand);
            } catch (Exception e) {
                // If the command fails, try running each line
                String[] lines = processedScript.split("\n");
                // The fallback runs lines as plain commands from the unescaped text; blank lines
                // and lines starting with // are skipped.
                for (String line : lines) {
                    String trimmed = line.trim();
                    if (!trimmed.isEmpty() && !trimmed.startsWith("//")) {
                        // Per-line catch: one bad line is logged and the rest still run.
                        try {
                            player.f_8924_.m_129892_().m_230957_(source, trimmed);
                        } catch (Exception ex) {
                            System.err.println("[Questory] Failed to execute script line: " + trimmed);
                            ex.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("[Questory] Failed to execute script reward");
            e.printStackTrace();
        }
    }

    /**
     * Escape script content for use in command string
     */
    private String escapeForCommand(String script) {
        // Replace quotes with escaped quotes
        return script.replace("\"", "\\\"").replace("'", "\\'");
    }

    @Override
    public String getDisplayString() {
        if (displayName != null && !displayName.trim().isEmpty()) {
            return displayName;
        }
        return "Execute KubeJS Script";
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        json.addProperty("script", script);
        // Written only when non-blank; fromJson reads a missing key as null.
        if (displayName != null && !displayName.trim().isEmpty()) {
            json.addProperty("displayName", displayName);
        }
        return json;
    }

    public static ScriptReward fromJson(JsonObject json) {
        // Every key is optional: no script gives an empty one, no displayName gives null.
        String script = json.has("script") ? json.get("script").getAsString() : "";
        String displayName = json.has("displayName") ? json.get("displayName").getAsString() : null;
        return new ScriptReward(script, displayName);
    }
}
