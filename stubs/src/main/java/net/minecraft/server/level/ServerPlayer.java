// Stand-in for Minecraft's ServerPlayer (Minecraft is the host; not served by any reachable registry).
package net.minecraft.server.level;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import dev.architectury.event.events.common.EntityEvent;
import dev.architectury.event.events.common.PlayerEvent;
import java.nio.charset.StandardCharsets;
import java.util.*;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A connected player: messages and packets it receives are kept for the host to read. */
public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl f_8906_; // connection
    public final MinecraftServer f_8924_; // server
    private final PlayerAdvancements advancements = new PlayerAdvancements(this);
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private final List<Component> messages = Collections.synchronizedList(new ArrayList<>());
    private int permissionLevel;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        f_8924_ = server;
        f_8906_ = new ServerGamePacketListenerImpl(this);
    }
    /** Host: an offline-mode player (UUID from "OfflinePlayer:" + name, as the game does). */
    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        this(server, level, new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
    }

    public MinecraftServer m_20194_() { return f_8924_; }
    public ServerLevel m_284548_() { return (ServerLevel) level; }
    /**
     * Compares a settable level that stays 0 until setPermissionLevel is called, whereas the game
     * reads the profile's level from the server's operator list.
     */
    public boolean m_20310_(int a0) { return permissionLevel >= a0; }
    /** sendSystemMessage(component): kept in {@link #messages()}. */
    public void m_213846_(Component a0) { messages.add(a0); }
    public PlayerAdvancements m_8960_() { return advancements; }
    /** getStats() */
    public ServerStatsCounter m_8951_() { return stats; }
    /** hasDisconnected() */
    public boolean m_9232_() { return disconnected; }
    /** createCommandSourceStack() */
    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(this, m_20182_(), m_20155_(), m_284548_(), permissionLevel, gameProfile.getName(), m_5446_(), f_8924_, this);
    }

    // ---- host side ----
    /** Every system message the player received, in order. */
    public List<Component> messages() { synchronized (messages) { return new ArrayList<>(messages); } }
    public void setPermissionLevel(int level) { permissionLevel = level; }
    public int getPermissionLevel() { return permissionLevel; }
    public boolean isOnline() { return !disconnected && f_8924_.m_6846_().m_11314_().contains(this); }
    public void setDisconnected() { disconnected = true; }
    /** Runs a command line as this player; returns the result (0 on failure). */
    public int runCommand(String line) { return f_8924_.m_129892_().m_230957_(m_20203_(), line); }
    /** Moves the player to a position in a level (its own when null); fires changed_dimension when the level changes, then location. */
    public void moveTo(ServerLevel to, double x, double y, double z) {
        ResourceLocation from = level.m_46472_().m_135782_();
        if (to != null && to != level) { level.removeEntity(this); to.addFreshEntity(this); }
        setPos(to, x, y, z);
        ResourceLocation dim = level.m_46472_().m_135782_();
        if (!dim.equals(from)) CriteriaTriggers.CHANGED_DIMENSION.trigger(this, c -> is(c.get("from"), from) && is(c.get("to"), dim));
        // Fired here only when the player moves and judged only on dimension and x/y/z; the game
        // checks location every 20 ticks and also tests biome, structure, light and block.
        CriteriaTriggers.LOCATION.trigger(this, c -> {
            JsonObject l = c.has("player") && c.getAsJsonObject("player").has("location") ? c.getAsJsonObject("player").getAsJsonObject("location") : new JsonObject();
            JsonObject p = l.has("position") ? l.getAsJsonObject("position") : new JsonObject();
            return is(l.get("dimension"), dim) && within(p.get("x"), x) && within(p.get("y"), y) && within(p.get("z"), z);
        });
    }
    /** Picks up a stack from the ground: into the inventory (the rest stays on the ground; inventory_changed when some went in), then PICKUP_ITEM_POST. */
    public void pickUp(ItemStack stack) {
        ItemEntity entity = new ItemEntity(level, x, y, z, stack);
        ItemStack picked = stack.m_41777_();
        if (!inventory.m_36054_(stack)) { picked.m_41774_(stack.m_41613_()); level.addFreshEntity(entity); }
        if (!picked.m_41619_()) CriteriaTriggers.INVENTORY_CHANGED.trigger(this, this::holds);
        PlayerEvent.PICKUP_ITEM_POST.invoker().pickup(this, entity, picked);
    }
    /** Crafts a stack: into the inventory (dropped when full; inventory_changed), then CRAFT_ITEM. */
    public void craft(ItemStack stack) {
        ItemStack crafted = stack.m_41777_();
        if (!inventory.m_36054_(stack)) m_36176_(stack, false);
        CriteriaTriggers.INVENTORY_CHANGED.trigger(this, this::holds);
        PlayerEvent.CRAFT_ITEM.invoker().craft(this, crafted, inventory);
    }
    /** Kills an entity of the given type near the player: LIVING_DEATH with this player as the source, then player_killed_entity. */
    public LivingEntity kill(ResourceLocation entityType) {
        Entity e = BuiltInRegistries.ENTITY_TYPES.m_7745_(entityType).m_20615_(level);
        e.setPos(level, x + 1, y, z);
        EntityEvent.LIVING_DEATH.invoker().die((LivingEntity) e, new DamageSource(this));
        CriteriaTriggers.PLAYER_KILLED_ENTITY.trigger(this, c -> !c.has("entity") || is(c.getAsJsonObject("entity").get("type"), entityType));
        return (LivingEntity) e;
    }
    /** inventory_changed conditions: each predicate of "items" (item ids, count) is met by a stack of the inventory. */
    private boolean holds(JsonObject c) {
        // Only item ids and count are checked; the game's slot, tag, NBT, durability and
        // enchantment predicates are ignored.
        if (!c.has("items")) return true;
        for (JsonElement p : c.getAsJsonArray("items")) {
            JsonObject o = p.getAsJsonObject();
            boolean met = false;
            for (ItemStack s : inventory.f_35974_) {
                if (s.m_41619_() || !within(o.get("count"), s.m_41613_())) continue;
                if (!o.has("items")) met = true;
                else for (JsonElement id : o.getAsJsonArray("items")) met |= is(id, BuiltInRegistries.f_257033_.m_7981_(s.m_41720_()));
            }
            if (!met) return false;
        }
        return true;
    }
    /** A condition on an id: absent, or naming it. */
    private static boolean is(JsonElement e, ResourceLocation id) { return e == null || new ResourceLocation(e.getAsString()).equals(id); }
    /** A condition on a number: absent, exact, or a {min, max} range. */
    private static boolean within(JsonElement e, double v) {
        if (e == null) return true;
        if (e.isJsonPrimitive()) return v == e.getAsDouble();
        JsonObject r = e.getAsJsonObject();
        return (!r.has("min") || v >= r.get("min").getAsDouble()) && (!r.has("max") || v <= r.get("max").getAsDouble());
    }
    /** Awards every criterion of a server advancement (PLAYER_ADVANCEMENT fires when it completes); false when unknown. */
    public boolean awardAdvancement(ResourceLocation id) {
        Advancement a = f_8924_.m_129889_().m_136041_(id);
        if (a == null) return false;
        for (String c : advancements.m_135996_(a).m_8219_()) advancements.m_135988_(a, c);
        return true;
    }
    /** Sets a statistic by name, e.g. "minecraft:jump". */
    public void setStat(String name, int value) { stats.set(name, value); }
    @Override public String toString() { return "ServerPlayer{" + gameProfile.getName() + "}"; }
}
