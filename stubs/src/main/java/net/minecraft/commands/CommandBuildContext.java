// Stand-in for Minecraft's CommandBuildContext, registry access for command arguments; nothing here needs it (Minecraft is not served by any reachable registry).
package net.minecraft.commands;

public interface CommandBuildContext {
}
