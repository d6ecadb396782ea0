/*
 * Runs a configured server command as a quest reward on the player's behalf. grant first fills in
 * the {player}, {uuid}, {x}, {y} and {z} placeholders, then passes the text to OPACPlaceholders
 * when both OPAC config flags are on. It then dispatches the text from a source built around the
 * player with permission level 4. The command and an optional display name round-trip through
 * JSON.
 */
package org.braretec.questory.quest;

import com.google.gson.JsonObject;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.config.QuestoryConfig;
import org.braretec.questory.integration.OPACPlaceholders;

public class CommandReward extends Reward {
    private String command;
    private String displayName;
    
    public CommandReward(String command, String displayName) {
        super("command");
        this.command = command;
        this.displayName = displayName;
    }
    
    public String getCommand() {
        return command;
    }
    
    public String getDisplayName() {
        return displayName;
    }
    
    /**
     * The position values are cast to int, which truncates toward zero, so -3.7 becomes -3. The
     * basic placeholders are replaced before the OPAC step, so that step sees text that already
     * has them filled in.
     */
    @Override
    public void grant(ServerPlayer player) {
        // Replace placeholders in command
        String processedCommand = command
            .replace("{player}", player.m_36316_().getName())
            .replace("{uuid}", player.m_20149_())
            .replace("{x}", String.valueOf((int) player.m_20185_()))
            .replace("{y}", String.valueOf((int) player.m_20186_()))
            .replace("{z}", String.valueOf((int) player.m_20189_()));

        // Process OPAC placeholders if OPAC integration is enabled
        try {
            QuestoryConfig cfg = QuestoryConfig.getInstance();
            // Both flags must be true. Any Throwable here, including one from loading the config
            // or the integration, is swallowed, and the command runs with only the basic
            // placeholders.
            if (cfg.opacIntegrationEnabled && cfg.opacEnablePlaceholders) {
                processedCommand = OPACPlaceholders.process(processedCommand, player);
            }
        } catch (Throwable ignored) {}
        
        // Create command source that represents the player
        CommandSourceStack source = new CommandSourceStack(
            player,
            player.m_20182_(),
            player.m_20155_(),
            player.m_284548_(),
            4, // Permission level (OP)
            player.m_7755_().getString(),
            player.m_5446_(),
            player.f_8924_,
            player
        );
        
        try {
            // A failing command is printed to stderr and not rethrown, so the caller never sees
            // the failure.
            player.f_8924_.m_129892_().m_230957_(source, processedCommand);
        } catch (Exception e) {
            System.err.println("Failed to execute reward command: " + processedCommand);
            e.printStackTrace();
        }
    }
    
    @Override
    public String getDisplayString() {
        // A null display name shows "Execute Command" and is left out of the JSON.
        return displayName != null ? displayName : "Execute Command";
    }
    
    @Override
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", this.type);
        json.addProperty("command", command);
        if (displayName != null) {
            json.addProperty("displayName", displayName);
        }
        return json;
    }
    
    public static CommandReward fromJson(JsonObject json) {
        // "command" is required; if it is absent, get returns null and the call throws.
        String command = json.get("command").getAsString();
        String displayName = json.has("displayName") ? json.get("displayName").getAsString() : null;
        return new CommandReward(command, displayName);
    }
}
