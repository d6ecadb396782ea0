// Stand-in for Architectury's NetworkChannel (Architectury is not served by any reachable registry).
package dev.architectury.networking;

import dev.architectury.utils.Env;
import io.netty.buffer.Unpooled;
import java.util.*;
import java.util.function.*;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Messages go through a byte buffer (encoder, then decoder) and reach the handler at once. The client side is
 * whatever the host set: the player shown as the receiving client's player, and the ServerPlayer that this client is.
 */
public final class NetworkChannel {
    private static Function<ServerPlayer, Player> clientPlayer = p -> p;
    private static Supplier<ServerPlayer> clientServerPlayer = () -> null;
    private final ResourceLocation id;
    private final Map<Class<?>, Codec<?>> codecs = new HashMap<>();
    private final List<String> log = new ArrayList<>();
    private record Codec<T>(BiConsumer<T, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, T> decoder, BiConsumer<T, Supplier<NetworkManager.PacketContext>> handler) { }

    private static final Map<ResourceLocation, NetworkChannel> CHANNELS = new HashMap<>();

    private NetworkChannel(ResourceLocation id) { this.id = id; }
    public static NetworkChannel create(ResourceLocation a0) { NetworkChannel c = new NetworkChannel(a0); CHANNELS.put(a0, c); return c; }
    /** Host: a channel created under this id, and the message types registered on it. */
    public static NetworkChannel get(ResourceLocation id) { return CHANNELS.get(id); }
    public java.util.Set<Class<?>> registered() { return java.util.Set.copyOf(codecs.keySet()); }
    public <T> void register(Class<T> a0, BiConsumer<T, FriendlyByteBuf> a1, Function<FriendlyByteBuf, T> a2, BiConsumer<T, Supplier<NetworkManager.PacketContext>> a3) {
        codecs.put(a0, new Codec<>(a1, a2, a3));
    }
    /** Server to client: delivered when this ServerPlayer is the one the host's client plays (one client here); others have no client. */
    public void sendToPlayer(ServerPlayer a0, Object a1) {
        // Any other player's message is only logged and reaches no handler, where Architectury
        // sends it over that player's connection.
        if (a0 != clientServerPlayer.get()) {
            synchronized (log) { log.add("CLIENT to " + a0.m_36316_().getName() + " (no client): " + a1.getClass().getSimpleName()); }
            return;
        }
        deliver(a1, Env.CLIENT, clientPlayer.apply(a0), "to " + a0.m_36316_().getName());
    }
    public void sendToPlayers(Iterable<ServerPlayer> players, Object msg) { for (ServerPlayer p : players) sendToPlayer(p, msg); }
    /** Client to server: delivered to the server as the ServerPlayer the host says this client is. */
    public void sendToServer(Object a0) {
        ServerPlayer sp = clientServerPlayer.get();
        if (sp == null) throw new IllegalStateException("No client player connected (NetworkChannel.setClientPlayer)");
        deliver(a0, Env.SERVER, sp, "from " + sp.m_36316_().getName());
    }
    @SuppressWarnings("unchecked")
    private <T> void deliver(Object msg, Env env, Player player, String how) {
        Codec<T> c = (Codec<T>) codecs.get(msg.getClass());
        if (c == null) throw new IllegalArgumentException("Unregistered message " + msg.getClass().getName() + " on channel " + id);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        c.encoder().accept((T) msg, buf);
        synchronized (log) { log.add(env + " " + how + ": " + msg.getClass().getSimpleName() + " (" + buf.readableBytes() + " bytes)"); }
        // The handler runs on the sending thread before the send call returns, while Architectury
        // decodes and handles it later, on the receiving side.
        T decoded = c.decoder().apply(buf);
        NetworkManager.PacketContext ctx = NetworkManager.context(env, player);
        c.handler().accept(decoded, () -> ctx);
    }
    /** Host: what went through this channel, one line per message. */
    public List<String> log() { synchronized (log) { return new ArrayList<>(log); } }
    /** Host: the ServerPlayer the client is (for sendToServer), and the player a client-bound message shows as its receiver. */
    public static void setClientPlayer(Supplier<ServerPlayer> serverPlayer, Function<ServerPlayer, Player> clientSide) {
        clientServerPlayer = serverPlayer;
        clientPlayer = clientSide != null ? clientSide : p -> p;
    }
}
