// Stand-in for FTB Teams' /ftbteams party commands (FTB Teams is not served by any reachable registry).
package dev.ftb.mods.ftbteams;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.api.TeamManager;
import dev.ftb.mods.ftbteams.api.TeamRank;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** create &lt;name&gt; (players in no party), invite/kick &lt;player&gt; (party owner only), join/decline &lt;team id&gt; (invited players), leave. */
public final class FTBTeamsCommands {
    private FTBTeamsCommands() { }

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.m_82127_("ftbteams").then(Commands.m_82127_("party")
            .then(Commands.m_82127_("create").then(Commands.m_82129_("name", StringArgumentType.greedyString()).executes(c -> {
                ServerPlayer p = c.getSource().m_81375_();
                if (manager().getTeamForPlayer(p).isPresent()) return fail(c.getSource(), "You are already in a party");
                return ok(c.getSource(), "Created " + manager().createPartyTeam(p, StringArgumentType.getString(c, "name"), null, null).getShortName());
            })))
            .then(Commands.m_82127_("invite").then(Commands.m_82129_("player", EntityArgument.m_91466_())
                .executes(c -> invite(c.getSource(), EntityArgument.m_91474_(c, "player"), false))))
            .then(Commands.m_82127_("kick").then(Commands.m_82129_("player", EntityArgument.m_91466_())
                .executes(c -> invite(c.getSource(), EntityArgument.m_91474_(c, "player"), true))))
            .then(Commands.m_82127_("join").then(Commands.m_82129_("team", StringArgumentType.string())
                .executes(c -> answer(c.getSource(), StringArgumentType.getString(c, "team"), true))))
            .then(Commands.m_82127_("decline").then(Commands.m_82129_("team", StringArgumentType.string())
                .executes(c -> answer(c.getSource(), StringArgumentType.getString(c, "team"), false))))
            .then(Commands.m_82127_("leave").executes(c -> {
                ServerPlayer p = c.getSource().m_81375_();
                if (manager().getTeamForPlayer(p).isEmpty()) return fail(c.getSource(), "You are not in a party");
                manager().leave(p);
                return ok(c.getSource(), "Left the party");
            }))));
    }

    private static TeamManager manager() { return FTBTeamsAPI.api().getManager(); }

    private static int invite(CommandSourceStack src, ServerPlayer target, boolean kick) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        Optional<Team> team = manager().getTeamForPlayer(src.m_81375_());
        if (team.isEmpty() || team.get().getRankForPlayer(src.m_81375_().m_20148_()) != TeamRank.OWNER) return fail(src, "You are not the owner of a party");
        String name = target.m_7755_().getString();
        if (kick) {
            if (!team.get().getMembers().contains(target.m_20148_()) || target == src.m_81375_()) return fail(src, name + " is not a member you can kick");
            manager().leave(target);
            return ok(src, "Kicked " + name);
        }
        if (manager().getTeamForPlayer(target).isPresent()) return fail(src, name + " is already in a party");
        manager().invite(team.get(), target.m_20148_());
        return ok(src, "Invited " + name);
    }

    private static int answer(CommandSourceStack src, String teamId, boolean join) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer p = src.m_81375_();
        Optional<Team> team;
        try { team = manager().getTeamByID(UUID.fromString(teamId)); } catch (IllegalArgumentException e) { team = Optional.empty(); }
        if (team.isEmpty() || team.get().getRankForPlayer(p.m_20148_()) != TeamRank.INVITED) return fail(src, "No invite from that party");
        if (!join) { manager().decline(team.get(), p.m_20148_()); return ok(src, "Declined the invite of " + team.get().getShortName()); }
        if (manager().getTeamForPlayer(p).isPresent()) return fail(src, "You are already in a party");
        manager().join(p, team.get());
        return ok(src, "Joined " + team.get().getShortName());
    }

    private static int ok(CommandSourceStack src, String text) { src.m_288197_(() -> Component.m_237113_("[FTB Teams] " + text), false); return 1; }
    /**
     * Reports a failure as a chat error and returns 0, whereas FTB Teams signals such failures by
     * throwing a CommandSyntaxException.
     */
    private static int fail(CommandSourceStack src, String text) { src.m_81352_(Component.m_237113_("[FTB Teams] " + text)); return 0; }
}
