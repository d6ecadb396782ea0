// Stand-in for Minecraft's Commands (the server's command table; Minecraft is not served by any reachable registry).
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() { }

    public enum CommandSelection { ALL, DEDICATED, INTEGRATED }

    /** getDispatcher() */
    public CommandDispatcher<CommandSourceStack> m_82094_() { return dispatcher; }

    /** performPrefixedCommand: runs a line (a leading '/' is dropped); errors go to the source as failures and give 0. */
    public int m_230957_(CommandSourceStack source, String command) {
        command = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
        } catch (Exception e) {
            // A plain failure with the exception text appended, where Minecraft sends a
            // translatable failure that shows the exception only on hover.
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command: " + e));
        }
        return 0;
    }

    /** literal(name) */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) { return LiteralArgumentBuilder.literal(name); }

    /** argument(name, type) */
    public static <T> RequiredArgumentBuilder<CommandSourceStack,T> m_82129_(String name, ArgumentType<T> type) { return RequiredArgumentBuilder.argument(name, type); }
}
