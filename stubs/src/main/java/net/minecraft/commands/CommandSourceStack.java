// Stand-in for Minecraft's CommandSourceStack (who runs a command; Minecraft is not served by any reachable registry).
package net.minecraft.commands;

import java.util.*;
import java.util.function.*;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final ServerPlayer source;
    private final Vec3 worldPosition;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    /**
     * Typed as ServerPlayer, so only a player can be the executing entity, and getEntity and
     * getPlayer return the same object, whereas Minecraft's source holds any Entity.
     */
    private final ServerPlayer entity;
    private final boolean silent;
    private final List<Component> received;

    /** source is the player receiving the output (null for the server console); entity is the executing player, if any. */
    public CommandSourceStack(ServerPlayer source, Vec3 worldPosition, Vec2 rotation, ServerLevel level, int permissionLevel, String textName, Component displayName, MinecraftServer server, ServerPlayer entity) {
        this(source, worldPosition, rotation, level, permissionLevel, textName, displayName, server, entity, false, new ArrayList<>());
    }

    private CommandSourceStack(ServerPlayer source, Vec3 worldPosition, Vec2 rotation, ServerLevel level, int permissionLevel, String textName, Component displayName, MinecraftServer server, ServerPlayer entity, boolean silent, List<Component> received) {
        this.source = source; this.worldPosition = worldPosition; this.rotation = rotation; this.level = level;
        this.permissionLevel = permissionLevel; this.textName = textName; this.displayName = displayName;
        this.server = server; this.entity = entity; this.silent = silent; this.received = received;
    }

    /** sendSuccess (broadcasting to operators is not modelled). */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) { if (!silent) deliver(message.get()); }

    /** sendFailure: the message in red. */
    public void m_81352_(Component message) { if (!silent) deliver(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED)); }

    private void deliver(Component message) {
        received.add(message);
        // With a null source the message is only recorded here, where Minecraft's console source
        // still receives it.
        if (source != null) source.m_213846_(message);
    }

    /** Host side: every message this source (and its copies) received, feedback and failures, in order. */
    public List<Component> getReceivedMessages() { return Collections.unmodifiableList(received); }

    /** hasPermission */
    public boolean m_6761_(int level) { return permissionLevel >= level; }

    /** withSuppressedOutput */
    public CommandSourceStack m_81324_() {
        return silent ? this : new CommandSourceStack(source, worldPosition, rotation, level, permissionLevel, textName, displayName, server, entity, true, received);
    }

    /** withPermission */
    public CommandSourceStack m_81325_(int permissionLevel) {
        return permissionLevel == this.permissionLevel ? this : new CommandSourceStack(source, worldPosition, rotation, level, permissionLevel, textName, displayName, server, entity, silent, received);
    }

    /** getPlayerOrException */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity != null) return entity;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /** getPlayer (null when not run by a player) */
    public ServerPlayer m_230896_() { return entity; }
    /** getEntity */
    public Entity m_81373_() { return entity; }
    /** getServer */
    public MinecraftServer m_81377_() { return server; }
    /** getLevel */
    public ServerLevel m_81372_() { return level; }
    /** getPosition */
    public Vec3 m_81371_() { return worldPosition; }
    /** getRotation */
    public Vec2 m_81376_() { return rotation; }
    /** getTextName */
    public String m_81368_() { return textName; }
    /** getDisplayName */
    public Component m_81357_() { return displayName; }
}
