/*
 * Registers every quest, progress, team and editor message on one Architectury channel and routes
 * each received message to that packet's own handle method. init pairs each class with its static
 * encode and decode methods and with a handler in this class, and sendToClient and sendToServer
 * push instances through the same channel. Each handler takes the context from its supplier,
 * queues the work onto the receiving side's game thread, and checks the environment there.
 * Server-to-client packets run handle() only on the client. Client-to-server packets run
 * handle(player) only on the server, and only when the sender is a ServerPlayer. ConfigSyncPacket
 * is the one handler queued with no environment check.
 */
package org.braretec.questory.network;

import dev.architectury.networking.NetworkChannel;
import dev.architectury.utils.Env;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.braretec.questory.Questory;

/**
 * Architectury platform-agnostic network manager
 */
public class NetworkManager {
    
    // Packet IDs
    public static final ResourceLocation QUEST_SYNC_PACKET = new ResourceLocation("questory", "quest_sync");
    /**
     * These identifiers sit in the questory namespace, but the registrations in init are keyed on
     * packet classes on CHANNEL, not on these locations.
     */
    public static final ResourceLocation PROGRESS_SYNC_PACKET = new ResourceLocation("questory", "progress_sync");
    public static final ResourceLocation CHAPTER_DATA_SYNC_PACKET = new ResourceLocation("questory", "chapter_data_sync");
    public static final ResourceLocation GROUP_TREE_SYNC_PACKET = new ResourceLocation("questory", "group_tree_sync");
    public static final ResourceLocation DAILY_DATA_SYNC_PACKET = new ResourceLocation("questory", "daily_data_sync");
    public static final ResourceLocation QUEST_COMPLETE_PACKET = new ResourceLocation("questory", "quest_complete");
    public static final ResourceLocation OPEN_GUI_PACKET = new ResourceLocation("questory", "open_gui");
    public static final ResourceLocation CONFIG_SYNC_PACKET = new ResourceLocation("questory", "config_sync");
    public static final ResourceLocation CUSTOM_PROGRESS_PACKET = new ResourceLocation("questory", "custom_progress");

    
    /**
     * A single channel named questory:main carries every packet type. Client and server must
     * register the same classes through init, because encoding and decoding are chosen by the
     * packet's class.
     */
    private static final NetworkChannel CHANNEL = NetworkChannel.create(new ResourceLocation("questory", "main"));
    
    /**
     * Run this once on each side during setup, before any sendToClient or sendToServer call, since
     * a class that was never registered here has no encoder on the channel. The direction comments
     * below are not enforced by the channel; direction is enforced only by the environment check
     * inside each handler.
     */
    public static void init() {
        // Register packets using Architectury's NetworkChannel
        
        CHANNEL.register(QuestSyncPacket.class, 
                QuestSyncPacket::encode, 
                QuestSyncPacket::decode, 
                NetworkManager::handleQuestSync);
                
        // Progress travels as its own message, separate from quest definitions, so
        // QuestCompleteRequestPacket can reply with just the sender's progress.
        CHANNEL.register(ProgressSyncPacket.class, 
                ProgressSyncPacket::encode, 
                ProgressSyncPacket::decode, 
                NetworkManager::handleProgressSync);
                
        CHANNEL.register(ChapterDataSyncPacket.class, 
                ChapterDataSyncPacket::encode, 
                ChapterDataSyncPacket::decode, 
                NetworkManager::handleChapterDataSync);
                
        CHANNEL.register(GroupTreeSyncPacket.class, 
                GroupTreeSyncPacket::encode, 
                GroupTreeSyncPacket::decode, 
                NetworkManager::handleGroupTreeSync);
                
        CHANNEL.register(DailyDataSyncPacket.class, 
                DailyDataSyncPacket::encode, 
                DailyDataSyncPacket::decode, 
                NetworkManager::handleDailyDataSync);
                
        // Registered with the other sync messages, but its handler skips the environment check, so
        // it is handled on whichever side receives it.
        CHANNEL.register(ConfigSyncPacket.class, 
                ConfigSyncPacket::encode, 
                ConfigSyncPacket::decode, 
                NetworkManager::handleConfigSync);
                
        CHANNEL.register(OpenGuiPacket.class, 
                OpenGuiPacket::encode, 
                OpenGuiPacket::decode, 
                NetworkManager::handleOpenGui);

        // QuestTelemetryPacket is handled like the server-to-client sync messages: handle() runs
        // only when it is received on the client.
        CHANNEL.register(QuestTelemetryPacket.class,
                QuestTelemetryPacket::encode,
                QuestTelemetryPacket::decode,
                NetworkManager::handleQuestTelemetry);
        
        // ===== Client-to-Server Packets =====
        
        CHANNEL.register(QuestCompleteRequestPacket.class, 
                QuestCompleteRequestPacket::encode, 
                QuestCompleteRequestPacket::decode, 
                NetworkManager::handleQuestCompleteRequest);
                
        CHANNEL.register(RequirementCompletePacket.class, 
                RequirementCompletePacket::encode, 
                RequirementCompletePacket::decode, 
                NetworkManager::handleRequirementComplete);
                
        CHANNEL.register(QuestPositionUpdatePacket.class, 
                QuestPositionUpdatePacket::encode, 
                QuestPositionUpdatePacket::decode, 
                NetworkManager::handleQuestPositionUpdate);

        // The create, update, delete and chapter update requests use the server-only guard. The
        // shown create, delete and position handlers each check the editor config and permission
        // level again themselves.
        CHANNEL.register(QuestCreateRequestPacket.class, 
                QuestCreateRequestPacket::encode, 
                QuestCreateRequestPacket::decode, 
                NetworkManager::handleQuestCreateRequest);

        CHANNEL.register(QuestUpdateRequestPacket.class, 
                QuestUpdateRequestPacket::encode, 
                QuestUpdateRequestPacket::decode, 
                NetworkManager::handleQuestUpdateRequest);

        CHANNEL.register(QuestDeleteRequestPacket.class, 
                QuestDeleteRequestPacket::encode, 
                QuestDeleteRequestPacket::decode, 
                NetworkManager::handleQuestDeleteRequest);

        CHANNEL.register(ChapterDataUpdateRequestPacket.class, 
                ChapterDataUpdateRequestPacket::encode, 
                ChapterDataUpdateRequestPacket::decode, 
                NetworkManager::handleChapterDataUpdateRequest);

        // ===== Team Packets =====
        
        // Server -> Client
        CHANNEL.register(TeamSyncPacket.class, 
                TeamSyncPacket::encode, 
                TeamSyncPacket::decode, 
                NetworkManager::handleTeamSync);
                
        // Client -> Server
        CHANNEL.register(TeamCreatePacket.class, 
                TeamCreatePacket::encode, 
                TeamCreatePacket::decode, 
                NetworkManager::handleTeamCreate);
                
        // Team action and settings requests follow the same server-side pattern and receive the
        // sending ServerPlayer.
        CHANNEL.register(TeamActionPacket.class, 
                TeamActionPacket::encode, 
                TeamActionPacket::decode, 
                NetworkManager::handleTeamAction);
                
        CHANNEL.register(TeamSettingsPacket.class, 
                TeamSettingsPacket::encode, 
                TeamSettingsPacket::decode, 
                NetworkManager::handleTeamSettings);
                
        // Custom Progress (Client -> Server)
        CHANNEL.register(CustomProgressPacket.class, 
                CustomProgressPacket::encode, 
                CustomProgressPacket::decode, 
                NetworkManager::handleCustomProgress);

        // This is reached only if every register call above returned normally.
        Questory.LOGGER.info("Network handlers registered");
    }
    
    /**
     * Handle GROUP_TREE_SYNC packet
     */
    private static void handleGroupTreeSync(GroupTreeSyncPacket packet, Supplier<dev.architectury.networking.NetworkManager.PacketContext> contextSupplier) {
        // The context is fetched once, outside the lambda, so the queued task captures the same
        // context object for its environment check.
        dev.architectury.networking.NetworkManager.PacketContext context = contextSupplier.get();
        
        // queue defers the work to the receiving side's game thread, because the handler itself
        // may be called off that thread. Touching client or server state directly here would race
        // with the game loop.
        context.queue(() -> {
            // The Env.CLIENT guard keeps client-only code inside handle() from running if this
            // packet ever arrives on the server side.
            if (context.getEnvironment() == Env.CLIENT) {
                packet.handle();
            }
        });
    }
    
    /**
     * Handle CHAPTER_DATA_SYNC packet
     */
    private static void handleChapterDataSync(ChapterDataSyncPacket packet, Supplier<dev.architectury.networking.NetworkManager.PacketContext> contextSupplier) {
        // Same client-only pattern as the group tree sync; handle() takes no arguments because
        // nothing on the client needs a sender.
        dev.architectury.networking.NetworkManager.PacketContext context = contextSupplier.get();
        
        context.queue(() -> {
            if (context.getEnvironment() == Env.CLIENT) {
                packet.handle();
            }
        });
    }
    
    /**
     * Send packet to a player (Server -> Client)
     */
    public static void sendToClient(ServerPlayer player, Object packet) {
        // The packet must be an instance of a class registered in init, and the channel encodes it
        // with that class's encode method. Server handlers such as
        // QuestCompleteRequestPacket.handle call this to send results back.
        CHANNEL.sendToPlayer(player, packet);
    }
    
    /**
     * Send packet to server (Client -> Server)
     */
    public static void sendToServer(Object packet) {
        // The server learns the sender from the packet context in its handler, not from any field
        // carried in the packet.
        CHANNEL.sendToServer(packet);
    }
    
    // ===== Packet Handlers =====
    
    private static void handleQuestSync(QuestSyncPacket packet, Supplier<dev.architectury.networking.NetworkManager.PacketContext> contextSupplier) {
        // Decoding has already rebuilt every Quest from JSON by the time this runs. The queued
        // handle() replaces the client quest list and refreshes map markers.
        dev.architectury.networking.NetworkManager.PacketContext context = contextSupplier.get();
        
        context.queue(() -> {
            if (context.getEnvironment() == Env.CLIENT) {
                packet.handle();
            }
        });
    }
    
    /**
     * The packet carries progress rebuilt by QuestProgress.fromJson; handle() stores it in
     * ClientQuestManager.
     */
    private static void handleProgressSync(ProgressSyncPacket packet, Supplier<dev.architectury.networking.NetworkManager.PacketContext> contextSupplier) {
        dev.architectury.networking.NetworkManager.PacketContext context = contextSupplier.get();
        
        context.queue(() -> {
            if (context.getEnvironment() == Env.CLIENT) {
                packet.handle();
            }
        });
    }
    
    /**
     * OpenGuiPacket has no payload, so the server opens the quest screen on a client simply by
     * sending an instance to it.
     */
    private static void handleOpenGui(OpenGuiPacket packet, Supplier<dev.architectury.networking.NetworkManager.PacketContext> contextSupplier) {
        dev.architectury.networking.NetworkManager.PacketContext context = contextSupplier.get();
        
        context.queue(() -> {
            if (context.getEnvironment() == Env.CLIENT) {
                packet.handle();
            }
        });
    }

    /**
     * Telemetry is accepted only on the client, like the other sync messages.
     */
    private static void handleQuestTelemetry(QuestTelemetryPacket packet, Supplier<dev.architectury.networking.NetworkManager.PacketContext> contextSupplier) {
        dev.architectury.networking.NetworkManager.PacketContext context = contextSupplier.get();

        context.queue(() -> {
            if (context.getEnvironment() == Env.CLIENT) {
                packet.handle();
            }
        });
    }
    
    private static void handleDailyDataSync(DailyDataSyncPacket packet, Supplier<dev.architectury.networking.NetworkManager.PacketContext> contextSupplier) {
        dev.architectury.networking.NetworkManager.PacketContext context = contextSupplier.get();
        
        context.queue(() -> {
            if (context.getEnvironment() == Env.CLIENT) {
                packet.handle();
            }
        });
    }
    
    /**
     * ConfigSyncPacket.handle must work on both sides, because it runs wherever the packet is
     * received.
     */
    private static void handleConfigSync(ConfigSyncPacket packet, Supplier<dev.architectury.networking.NetworkManager.PacketContext> contextSupplier) {
        dev.architectury.networking.NetworkManager.PacketContext context = contextSupplier.get();
        
        context.queue(() -> {
            packet.handle();
        });
    }
    
    /**
     * Server-side path: the sender is read from context.getPlayer() inside the queued task. handle
     * receives the sender only if it is a ServerPlayer; otherwise the request is dropped without a
     * reply.
     */
    private static void handleQuestCompleteRequest(QuestCompleteRequestPacket packet, Supplier<dev.architectury.networking.NetworkManager.PacketContext> contextSupplier) {
        dev.architectury.networking.NetworkManager.PacketContext context = contextSupplier.get();
        
        context.queue(() -> {
            if (context.getEnvironment() == Env.SERVER) {
                // The acting player comes from the connection context rather than from packet
                // data, so the packet has no say in whose quest is completed.
                Player contextPlayer = context.getPlayer();
                // The pattern match both filters and casts. A null player fails instanceof, which
                // drops the request.
                if (contextPlayer instanceof ServerPlayer player) {
                    packet.handle(player);
                }
            }
        });
    }
    
    /**
     * Same server-only flow as quest completion; RequirementCompletePacket.handle receives the
     * sending player.
     */
    private static void handleRequirementComplete(RequirementCompletePacket packet, Supplier<dev.architectury.networking.NetworkManager.PacketContext> contextSupplier) {
        dev.architectury.networking.NetworkManager.PacketContext context = contextSupplier.get();
        
        context.queue(() -> {
            if (context.getEnvironment() == Env.SERVER) {
                Player contextPlayer = context.getPlayer();
                if (contextPlayer instanceof ServerPlayer player) {
                    packet.handle(player);
                }
            }
        });
    }
    
    /**
     * Position updates come from the editor. QuestPositionUpdatePacket.handle checks the editor
     * config and permission level itself before moving the quest.
     */
    private static void handleQuestPositionUpdate(QuestPositionUpdatePacket packet, Supplier<dev.architectury.networking.NetworkManager.PacketContext> contextSupplier) {
        dev.architectury.networking.NetworkManager.PacketContext context = contextSupplier.get();
        
        context.queue(() -> {
            if (context.getEnvironment() == Env.SERVER) {
                Player contextPlayer = context.getPlayer();
                if (contextPlayer instanceof ServerPlayer player) {
                    packet.handle(player);
                }
            }
        });
    }

    /**
     * Create, update and delete requests use this compact form of the server-only guard. The
     * create and delete handlers broadcast a fresh QuestSyncPacket to every player after changing
     * the quest set.
     */
    private static void handleQuestCreateRequest(QuestCreateRequestPacket packet, Supplier<dev.architectury.networking.NetworkManager.PacketContext> contextSupplier) {
        dev.architectury.networking.NetworkManager.PacketContext context = contextSupplier.get();
        context.queue(() -> {
            if (context.getEnvironment() == Env.SERVER) {
                Player contextPlayer = context.getPlayer();
                if (contextPlayer instanceof ServerPlayer player) packet.handle(player);
            }
        });
    }

    /**
     * Update requests follow the same guard; any checks beyond it are up to
     * QuestUpdateRequestPacket.handle.
     */
    private static void handleQuestUpdateRequest(QuestUpdateRequestPacket packet, Supplier<dev.architectury.networking.NetworkManager.PacketContext> contextSupplier) {
        dev.architectury.networking.NetworkManager.PacketContext context = contextSupplier.get();
        context.queue(() -> {
            if (context.getEnvironment() == Env.SERVER) {
                Player contextPlayer = context.getPlayer();
                if (contextPlayer instanceof ServerPlayer player) packet.handle(player);
            }
        });
    }

    /**
     * Queued onto the server thread like the others, so the quest removal and the broadcast that
     * follows run as one uninterrupted task.
     */
    private static void handleQuestDeleteRequest(QuestDeleteRequestPacket packet, Supplier<dev.architectury.networking.NetworkManager.PacketContext> contextSupplier) {
        dev.architectury.networking.NetworkManager.PacketContext context = contextSupplier.get();
        context.queue(() -> {
            if (context.getEnvironment() == Env.SERVER) {
                Player contextPlayer = context.getPlayer();
                if (contextPlayer instanceof ServerPlayer player) packet.handle(player);
            }
        });
    }

    /**
     * Chapter data edits arrive here from the client. The server-to-client ChapterDataSyncPacket
     * is handled separately, above.
     */
    private static void handleChapterDataUpdateRequest(ChapterDataUpdateRequestPacket packet, Supplier<dev.architectury.networking.NetworkManager.PacketContext> contextSupplier) {
        dev.architectury.networking.NetworkManager.PacketContext context = contextSupplier.get();
        context.queue(() -> {
            if (context.getEnvironment() == Env.SERVER) {
                Player contextPlayer = context.getPlayer();
                if (contextPlayer instanceof ServerPlayer player) packet.handle(player);
            }
        });
    }
    
    // ===== Team Handlers =====
    
    private static void handleTeamSync(TeamSyncPacket packet, Supplier<dev.architectury.networking.NetworkManager.PacketContext> contextSupplier) {
        // Team state from the server is applied only on the client.
        dev.architectury.networking.NetworkManager.PacketContext context = contextSupplier.get();
        context.queue(() -> {
            if (context.getEnvironment() == Env.CLIENT) {
                packet.handle();
            }
        });
    }
    
    /**
     * Team creation runs on the server thread for the sending ServerPlayer.
     */
    private static void handleTeamCreate(TeamCreatePacket packet, Supplier<dev.architectury.networking.NetworkManager.PacketContext> contextSupplier) {
        dev.architectury.networking.NetworkManager.PacketContext context = contextSupplier.get();
        context.queue(() -> {
            if (context.getEnvironment() == Env.SERVER) {
                Player contextPlayer = context.getPlayer();
                if (contextPlayer instanceof ServerPlayer player) {
                    packet.handle(player);
                }
            }
        });
    }
    
    /**
     * Team actions use the same server-only guard and ServerPlayer filter as team creation.
     */
    private static void handleTeamAction(TeamActionPacket packet, Supplier<dev.architectury.networking.NetworkManager.PacketContext> contextSupplier) {
        dev.architectury.networking.NetworkManager.PacketContext context = contextSupplier.get();
        context.queue(() -> {
            if (context.getEnvironment() == Env.SERVER) {
                Player contextPlayer = context.getPlayer();
                if (contextPlayer instanceof ServerPlayer player) {
                    packet.handle(player);
                }
            }
        });
    }
    
    /**
     * Settings changes also act on behalf of the player taken from the context.
     */
    private static void handleTeamSettings(TeamSettingsPacket packet, Supplier<dev.architectury.networking.NetworkManager.PacketContext> contextSupplier) {
        dev.architectury.networking.NetworkManager.PacketContext context = contextSupplier.get();
        context.queue(() -> {
            if (context.getEnvironment() == Env.SERVER) {
                Player contextPlayer = context.getPlayer();
                if (contextPlayer instanceof ServerPlayer player) {
                    packet.handle(player);
                }
            }
        });
    }

    /**
     * Custom progress comes from the client, but the handler supplies the sending player from the
     * context.
     */
    private static void handleCustomProgress(CustomProgressPacket packet, Supplier<dev.architectury.networking.NetworkManager.PacketContext> contextSupplier) {
        dev.architectury.networking.NetworkManager.PacketContext context = contextSupplier.get();
        context.queue(() -> {
            if (context.getEnvironment() == Env.SERVER) {
                Player contextPlayer = context.getPlayer();
                if (contextPlayer instanceof ServerPlayer player) {
                    packet.handle(player);
                }
            }
        });
    }
}
