/*
 * Registers the /questify telemetry command tree and implements its five subcommands, which read
 * and change the shared TelemetryManager singleton and report back to the command source as chat
 * lines. status and export show the hardware ID from HardwareIdGenerator. optin and optout switch
 * collection only when the current state differs. delete asks SupabaseClient to remove records
 * keyed by that hardware ID and then disables telemetry. Each handler returns the Brigadier result
 * code: 1 for success and 0 when the requested state is already in effect.
 */
package org.braretec.questory.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

import org.braretec.questory.telemetry.HardwareIdGenerator;
import org.braretec.questory.telemetry.SupabaseClient;
import org.braretec.questory.telemetry.TelemetryManager;

public class TelemetryCommand {
    
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Builds the literal chain questify, then telemetry, then five sibling leaves; only the
        // leaves have executes, so /questify telemetry on its own is an incomplete command.
        dispatcher.register(Commands.m_82127_("questify")
            .then(Commands.m_82127_("telemetry")
                .then(Commands.m_82127_("status")
                    .executes(TelemetryCommand::status))
                .then(Commands.m_82127_("optin")
                    .executes(TelemetryCommand::optIn))
                .then(Commands.m_82127_("optout")
                    .executes(TelemetryCommand::optOut))
                .then(Commands.m_82127_("export")
                    .executes(TelemetryCommand::export))
                .then(Commands.m_82127_("delete")
                    .executes(TelemetryCommand::delete)))
        );
    }
    
    /**
     * Prints a header, the enabled flag and the hardware ID, then branches: when enabled it adds
     * the session ID and the formatted session length from TelemetryManager, otherwise an opt-in
     * hint; it never changes state and always returns 1.
     */
    private static int status(CommandContext<CommandSourceStack> ctx) {
        TelemetryManager tm = TelemetryManager.getInstance();
        boolean enabled = tm.isEnabled();
        // Values read into locals here are captured by the message lambdas below, which Java
        // requires to be effectively final.
        String hwid = HardwareIdGenerator.getHardwareId();
        
        ctx.getSource().m_288197_(() -> Component.m_237113_("§6§l=== Questify Telemetry Status ==="), false);
        ctx.getSource().m_288197_(() -> Component.m_237113_("§7Status: " + (enabled ? "§aEnabled" : "§cDisabled")), false);
        ctx.getSource().m_288197_(() -> Component.m_237113_("§7Hardware ID: §e" + hwid), false);
        ctx.getSource().m_288197_(() -> Component.m_237113_(""), false);
        ctx.getSource().m_288197_(() -> Component.m_237113_("§7Note: This ID is machine-specific, not linked to your account."), false);
        
        if (enabled) {
            ctx.getSource().m_288197_(() -> Component.m_237113_("§7Session ID: §f" + tm.getSessionId()), false);
            ctx.getSource().m_288197_(() -> Component.m_237113_("§7Session Duration: §f" + formatDuration(tm.getSessionDuration())), false);
            ctx.getSource().m_288197_(() -> Component.m_237113_(""), false);
            ctx.getSource().m_288197_(() -> Component.m_237113_("§7You can opt-out at any time with: §f/questify telemetry optout"), false);
        } else {
            ctx.getSource().m_288197_(() -> Component.m_237113_(""), false);
            ctx.getSource().m_288197_(() -> Component.m_237113_("§7Telemetry helps improve quest design for everyone."), false);
            ctx.getSource().m_288197_(() -> Component.m_237113_("§7All data is anonymous and stored in a central database."), false);
            ctx.getSource().m_288197_(() -> Component.m_237113_("§7Opt-in with: §f/questify telemetry optin"), false);
        }
        
        return 1;
    }
    
    private static int optIn(CommandContext<CommandSourceStack> ctx) {
        TelemetryManager tm = TelemetryManager.getInstance();
        // This guard keeps enableTelemetry from running twice; the error line and a result of 0
        // tell Brigadier the command had no effect.
        if (tm.isEnabled()) {
            ctx.getSource().m_81352_(Component.m_237113_("§cTelemetry is already enabled!"));
            return 0;
        }
        tm.enableTelemetry();
        ctx.getSource().m_288197_(() -> Component.m_237113_("§a✓ Telemetry enabled!"), false);
        ctx.getSource().m_288197_(() -> Component.m_237113_("§7Thank you for helping improve quest designs!"), false);
        ctx.getSource().m_288197_(() -> Component.m_237113_("§7Your data is anonymous and helps everyone."), false);
        return 1;
    }
    
    private static int optOut(CommandContext<CommandSourceStack> ctx) {
        TelemetryManager tm = TelemetryManager.getInstance();
        // Mirrors the optin guard: disableTelemetry runs only while collection is on, otherwise 0
        // is returned.
        if (!tm.isEnabled()) {
            ctx.getSource().m_81352_(Component.m_237113_("§cTelemetry is already disabled!"));
            return 0;
        }
        tm.disableTelemetry();
        ctx.getSource().m_288197_(() -> Component.m_237113_("§7Telemetry disabled."), false);
        ctx.getSource().m_288197_(() -> Component.m_237113_("§7No further data will be collected."), false);
        return 1;
    }
    
    /**
     * Only displays the hardware ID and instructions; nothing is fetched or sent, so the result is
     * always 1.
     */
    private static int export(CommandContext<CommandSourceStack> ctx) {
        TelemetryManager.getInstance();
        String hwid = HardwareIdGenerator.getHardwareId();
        
        ctx.getSource().m_288197_(() -> Component.m_237113_("§6§l=== GDPR Data Export ==="), false);
        ctx.getSource().m_288197_(() -> Component.m_237113_("§7Your hardware ID: §f" + hwid), false);
        ctx.getSource().m_288197_(() -> Component.m_237113_(""), false);
        ctx.getSource().m_288197_(() -> Component.m_237113_("§7To request a full data export, contact the mod author"), false);
        ctx.getSource().m_288197_(() -> Component.m_237113_("§7with this hardware ID. They can query the central database."), false);
        ctx.getSource().m_288197_(() -> Component.m_237113_(""), false);
        ctx.getSource().m_288197_(() -> Component.m_237113_("§7Note: This ID is machine-specific, not linked to your account."), false);
        
        return 1;
    }
    
    private static int delete(CommandContext<CommandSourceStack> ctx) {
        TelemetryManager tm = TelemetryManager.getInstance();
        
        ctx.getSource().m_288197_(() -> Component.m_237113_("§c§l=== GDPR Data Deletion ==="), false);
        ctx.getSource().m_288197_(() -> Component.m_237113_("§7This will permanently delete all data associated with your Hardware ID."), false);
        ctx.getSource().m_288197_(() -> Component.m_237113_("§7To confirm, please run this command again."), false);
        
        try {
            // Remote deletion runs first, so telemetry is switched off only if deletePlayerData
            // returns without throwing; a thrown exception skips both the disable and the success
            // lines.
            SupabaseClient.getInstance().deletePlayerData(HardwareIdGenerator.getHardwareId());
            tm.disableTelemetry();
            
            ctx.getSource().m_288197_(() -> Component.m_237113_("§a✓ Data deleted successfully."), false);
            ctx.getSource().m_288197_(() -> Component.m_237113_("§7You have been opted out of telemetry."), false);
        } catch (Exception e) {
            // Any exception becomes a chat line carrying its message, and the method still returns
            // 1 afterwards.
            ctx.getSource().m_288197_(() -> Component.m_237113_("§cFailed to delete data: " + e.getMessage()), false);
        }
        
        return 1;
    }
    
    /**
     * Reduces milliseconds to the two largest units with truncating integer division; for example,
     * 3725000 ms gives 3725 s, 62 min and 1 h, so it returns "1h 2m", while 125000 ms gives "2m
     * 5s" and 999 ms gives "0s".
     */
    private static String formatDuration(long millis) {
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        
        if (hours > 0) {
            return String.format("%dh %dm", hours, minutes % 60);
        } else if (minutes > 0) {
            return String.format("%dm %ds", minutes, seconds % 60);
        } else {
            return String.format("%ds", seconds);
        }
    }
}
