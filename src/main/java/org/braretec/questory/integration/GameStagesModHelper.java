/*
 * Bridges Questory's stage checks to GameStages through reflection. Class initialisation registers
 * one listener on Forge's event bus for both stage-added and stage-removed events, and that
 * listener passes each server player's change on to QuestEvents.onStageChanged. The overrides
 * forward to GameStageHelper's static methods via call. Unlike Reflect.call, call throws an
 * unchecked IllegalStateException, so GameStages failures reach the callers.
 */
package org.braretec.questory.integration;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.events.QuestEvents;

/**
 * Stages from the GameStages mod, used when it is loaded. Reached through reflection, like FTBTeamsProvider,
 * so the class loads without the mod: its GameStageHelper, and its stage events on Forge's event bus, which
 * reach the quests.
 */
public class GameStagesModHelper extends GameStagesHelper {
    private static final String API = "net.darkhax.gamestages.GameStageHelper";

    static {
        Consumer<Object> listener = event -> {
            try {
                if (Reflect.call(event, "getEntity") instanceof ServerPlayer player) {
                    String stage = (String) Reflect.call(event, "getStageName");
                    // The flag is whatever hasStage reports while the event is handled, so one
                    // listener serves both event types without knowing which one fired. Entities
                    // that are not server players are ignored.
                    QuestEvents.onStageChanged(player, stage, (Boolean) call("hasStage", player, stage));
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("GameStages cannot be reached", e);
            }
        };
        // A failure here aborts class initialisation and surfaces as ExceptionInInitializerError
        // on first use, so the class must only be loaded when GameStages and Forge are present.
        try {
            Class<?> priority = Class.forName("net.minecraftforge.eventbus.api.EventPriority");
            Object bus = Class.forName("net.minecraftforge.common.MinecraftForge").getField("EVENT_BUS").get(null);
            Method addListener = Class.forName("net.minecraftforge.eventbus.api.IEventBus")
                .getMethod("addListener", priority, boolean.class, Class.class, Consumer.class);
            for (String type : List.of("Added", "Removed")) {
                // NORMAL priority, with false so that cancelled events are not received.
                addListener.invoke(bus, priority.getField("NORMAL").get(null), false,
                    Class.forName("net.darkhax.gamestages.event.GameStageEvent$" + type), listener);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("GameStages cannot be reached", e);
        }
    }

    /** A static method of GameStageHelper, by name and number of parameters. */
    private static Object call(String name, Object... args) {
        try {
            for (Method m : Class.forName(API).getMethods()) {
                // Methods are matched by name and parameter count only. Argument types are not
                // checked, so the first such method found must accept the given arguments.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) return m.invoke(null, args);
            }
            throw new NoSuchMethodException(API + "." + name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("GameStages cannot be reached", e);
        }
    }

    @Override
    public boolean isGameStagesLoaded() {
        return true;
    }

    @Override
    public boolean hasStage(ServerPlayer player, String stage) {
        return (Boolean) call("hasStage", player, stage);
    }

    @Override
    public void addStage(ServerPlayer player, String stage) {
        // The stage goes in a one-element String array, the form in which the matched
        // two-parameter method receives it; removeStage does the same.
        call("addStage", player, new String[] {stage});
    }

    @Override
    public void removeStage(ServerPlayer player, String stage) {
        call("removeStage", player, new String[] {stage});
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<String> getStages(ServerPlayer player) {
        try {
            // getStages is looked up on the IStageData interface, not on the data object's class,
            // and is invoked on the object that getPlayerData returns.
            return (Collection<String>) Class.forName("net.darkhax.gamestages.data.IStageData").getMethod("getStages")
                .invoke(call("getPlayerData", player));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("GameStages cannot be reached", e);
        }
    }
}
