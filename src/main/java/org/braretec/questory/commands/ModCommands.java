/*
 * Gathers every command registration of the mod behind one entry point, passing the same
 * dispatcher to each command group in turn.
 */
package org.braretec.questory.commands;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;

import org.braretec.questory.command.TelemetryCommand;

public class ModCommands {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        QuestCommands.register(dispatcher);
        TeamCommands.register(dispatcher);
        StorageCommands.register(dispatcher);
        TelemetryCommand.register(dispatcher);
    }
}
