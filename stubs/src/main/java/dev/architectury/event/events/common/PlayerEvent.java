// Stand-in for Architectury's PlayerEvent (Architectury is not served by any reachable registry).
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import net.minecraft.advancements.Advancement;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface PlayerEvent {
    Event<PlayerJoin> PLAYER_JOIN = EventFactory.createLoop();
    Event<PlayerQuit> PLAYER_QUIT = EventFactory.createLoop();
    Event<PickupItem> PICKUP_ITEM_POST = EventFactory.createLoop();
    Event<CraftItem> CRAFT_ITEM = EventFactory.createLoop();
    Event<PlayerAdvancement> PLAYER_ADVANCEMENT = EventFactory.createLoop();
    interface PlayerJoin { void join(ServerPlayer player); }
    interface PlayerQuit { void quit(ServerPlayer player); }
    interface PickupItem { void pickup(Player player, ItemEntity entity, ItemStack stack); }
    interface CraftItem { void craft(Player player, ItemStack constructed, Container inventory); }
    interface PlayerAdvancement { void award(ServerPlayer player, Advancement advancement); }
}
