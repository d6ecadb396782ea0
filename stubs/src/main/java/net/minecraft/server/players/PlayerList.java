// Stand-in for Minecraft's PlayerList (Minecraft is the host; not served by any reachable registry).
package net.minecraft.server.players;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The online players; MinecraftServer.connect/disconnect add and remove them. */
public class PlayerList {
    private final MinecraftServer server;
    /**
     * A copy-on-write list, unlike the game's plain list, so iterating it while players join or
     * leave does not throw.
     */
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    public PlayerList(MinecraftServer server) { this.server = server; }
    public MinecraftServer m_7873_() { return server; }
    public void add(ServerPlayer p) { if (!players.contains(p)) players.add(p); }
    public void remove(ServerPlayer p) { players.remove(p); }
    /** getPlayerByName(name), ignoring case */
    public ServerPlayer m_11255_(String a0) { for (ServerPlayer p : players) if (p.m_36316_().getName().equalsIgnoreCase(a0)) return p; return null; }
    /** getPlayer(uuid) */
    public ServerPlayer m_11259_(UUID a0) { for (ServerPlayer p : players) if (p.m_20148_().equals(a0)) return p; return null; }
    /** getPlayers() */
    public List<ServerPlayer> m_11314_() { return players; }
    /** getPlayerCount() */
    public int m_11309_() { return players.size(); }
}
