/*
 * Defines the mod's key mappings, registers them through Architectury, and checks them after every
 * client tick to drive the quest graph screen. The mappings are static fields built at class load,
 * and they only take effect once register has run. The open key acts only when no screen is
 * showing; track, fit, center and zoom act only while a QuestGraphScreen is the current screen.
 * The pan and editor mappings are registered but not checked by this class's tick listener.
 */
package org.braretec.questory.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.architectury.event.events.client.ClientTickEvent;
import dev.architectury.registry.client.keymappings.KeyMappingRegistry;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;
import org.braretec.questory.client.gui.QuestGraphScreen;

public class QuestoryKeybindings {
    /**
     * Each mapping takes a translation key, an input type, a default GLFW code and a shared
     * category key; players can rebind them, so these codes are only defaults.
     */
    public static final KeyMapping OPEN_QUESTS = new KeyMapping(
            "key.questory.open_quests",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_J,
            "key.categories.questory"
    );

    public static final KeyMapping TOGGLE_TRACK = new KeyMapping(
            "key.questory.toggle_pin",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_T,
            "key.categories.questory"
    );

    public static final KeyMapping FIT_VIEW = new KeyMapping(
            "key.questory.fit_view",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_F,
            "key.categories.questory"
    );

    public static final KeyMapping CENTER_VIEW = new KeyMapping(
            "key.questory.center_view",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_C,
            "key.categories.questory"
    );

    public static final KeyMapping ZOOM_IN = new KeyMapping(
            "key.questory.zoom_in",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_EQUAL, // '='
            "key.categories.questory"
    );

    public static final KeyMapping ZOOM_OUT = new KeyMapping(
            "key.questory.zoom_out",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_MINUS, // '-'
            "key.categories.questory"
    );

    /**
     * The only mouse-type mapping, defaulting to the right button; isPanButton and
     * getPanViewDisplayName read this mapping.
     */
    public static final KeyMapping PAN_VIEW = new KeyMapping(
            "key.questory.pan_view",
            InputConstants.Type.MOUSE,
            GLFW.GLFW_MOUSE_BUTTON_RIGHT,
            "key.categories.questory"
    );

    // Editor-specific hotkeys
    public static final KeyMapping EDITOR_UNDO = new KeyMapping(
            "key.questory.editor_undo",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_Z,
            "key.categories.questory"
    );

    public static final KeyMapping EDITOR_REDO = new KeyMapping(
            "key.questory.editor_redo",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_Y,
            "key.categories.questory"
    );

    public static final KeyMapping EDITOR_SAVE = new KeyMapping(
            "key.questory.editor_save",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_S,
            "key.categories.questory"
    );

    public static final KeyMapping EDITOR_NEW = new KeyMapping(
            "key.questory.editor_new",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_N,
            "key.categories.questory"
    );

    public static final KeyMapping EDITOR_DELETE = new KeyMapping(
            "key.questory.editor_delete",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_D,
            "key.categories.questory"
    );

    /**
     * Defaults to F, the same key as FIT_VIEW; only FIT_VIEW is checked in this class's tick
     * listener.
     */
    public static final KeyMapping EDITOR_SEARCH = new KeyMapping(
            "key.questory.editor_search",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_F,
            "key.categories.questory"
    );

    // Helper method to check if a mouse button is the configured pan button
    public static boolean isPanButton(int button) {
        return PAN_VIEW.m_90830_(button);
    }
    
    // Helper method to get the display name of the pan view key
    public static String getPanViewDisplayName() {
        return PAN_VIEW.m_90863_().getString();
    }

    /**
     * Each call registers all thirteen mappings and adds another post-tick listener.
     */
    public static void register() {
        // Registration via KeyMappingRegistry
        KeyMappingRegistry.register(OPEN_QUESTS);
        KeyMappingRegistry.register(TOGGLE_TRACK);
        KeyMappingRegistry.register(FIT_VIEW);
        KeyMappingRegistry.register(CENTER_VIEW);
        KeyMappingRegistry.register(ZOOM_IN);
        KeyMappingRegistry.register(ZOOM_OUT);
        KeyMappingRegistry.register(PAN_VIEW);
        
        // Register editor hotkeys
        KeyMappingRegistry.register(EDITOR_UNDO);
        KeyMappingRegistry.register(EDITOR_REDO);
        KeyMappingRegistry.register(EDITOR_SAVE);
        KeyMappingRegistry.register(EDITOR_NEW);
        KeyMappingRegistry.register(EDITOR_DELETE);
        KeyMappingRegistry.register(EDITOR_SEARCH);

        // Runs after each client tick and reads the current screen fresh for every mapping.
        ClientTickEvent.CLIENT_POST.register((ClientTickEvent.Client) mc -> {
            // Each while loop repeats its mapping's check until it reports false and runs the body
            // once per true result; when no matching screen is open, the body does nothing for
            // that result.
            while (OPEN_QUESTS.m_90859_()) {
                // Opens the quest screen only while the client's current screen field is null, so
                // the key cannot replace an open menu or chat.
                if (mc.f_91080_ == null) {
                    mc.m_91152_(new QuestGraphScreen());
                }
            }

            while (TOGGLE_TRACK.m_90859_()) {
                Screen s = mc.f_91080_;
                // The pattern match binds the screen only when it is a QuestGraphScreen; any other
                // screen, or none, leaves the press without effect.
                if (s instanceof QuestGraphScreen qgs) {
                    qgs.toggleTrackSelected();
                }
            }

            while (FIT_VIEW.m_90859_()) {
                Screen s = mc.f_91080_;
                if (s instanceof QuestGraphScreen qgs) {
                    qgs.doFitToScreen();
                }
            }

            while (CENTER_VIEW.m_90859_()) {
                Screen s = mc.f_91080_;
                if (s instanceof QuestGraphScreen qgs) {
                    qgs.doCenterView();
                }
            }

            // Zoom runs once per true result, so several presses queued in one tick zoom by
            // several steps.
            while (ZOOM_IN.m_90859_()) {
                Screen s = mc.f_91080_;
                if (s instanceof QuestGraphScreen qgs) {
                    qgs.doZoomIn();
                }
            }

            while (ZOOM_OUT.m_90859_()) {
                Screen s = mc.f_91080_;
                if (s instanceof QuestGraphScreen qgs) {
                    qgs.doZoomOut();
                }
            }
        });

        // Goes to standard output, not to a logger, after the listener is attached.
        System.out.println("[Questory] Keybindings registered");
    }
}
