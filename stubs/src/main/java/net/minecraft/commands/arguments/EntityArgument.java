// Stand-in for Minecraft's EntityArgument, player form only: a player name or @s (Minecraft is not served by any reachable registry).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<Object> {
    private EntityArgument() { }

    /** player() */
    public static EntityArgument m_91466_() { return new EntityArgument(); }

    /** getPlayer: the typed name resolved through the server's player list. */
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        String target = context.getArgument(name, String.class);
        CommandSourceStack source = context.getSource();
        if (target.equals("@s")) return source.m_81375_();
        MinecraftServer server = source.m_81377_();
        ServerPlayer player = server == null || server.m_6846_() == null ? null : server.m_6846_().m_11255_(target);
        if (player == null) throw new CommandSyntaxException("No player was found");
        return player;
    }

    @Override
    public Object parse(StringReader reader) throws CommandSyntaxException {
        String text = reader.readWord();
        // Accepts only bare names of at most 16 characters and @s, where Minecraft also takes
        // UUIDs and selectors such as @p.
        if (text.isEmpty() || text.length() > 16 || (text.startsWith("@") && !text.equals("@s"))) throw reader.error("Invalid name or UUID");
        return text;
    }
}
