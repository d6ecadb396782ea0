/*
 * Recognizes editor shortcuts from a raw key code and scan code by combining a Ctrl check (and
 * Shift, for undo and redo) with the editor bindings in QuestoryKeybindings. Left and right
 * modifier keys count equally. Each modifier key is tested with InputConstants.m_84830_ against
 * the same window handle on every call, so the result reflects the key state at the moment of the
 * key event.
 */
package org.braretec.questory.client.gui;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;
import org.braretec.questory.client.QuestoryKeybindings;

/**
 * Helper class for detecting keybinds in GUI screens.
 */
public class ClientInputHelper {

    /**
     * True if either Control key is held; every shortcut check below requires this.
     */
    public static boolean isCtrlDown() {
        return InputConstants.m_84830_(Minecraft.m_91087_().m_91268_().m_85439_(), GLFW.GLFW_KEY_LEFT_CONTROL)
                || InputConstants.m_84830_(Minecraft.m_91087_().m_91268_().m_85439_(), GLFW.GLFW_KEY_RIGHT_CONTROL);
    }

    public static boolean isShiftDown() {
        return InputConstants.m_84830_(Minecraft.m_91087_().m_91268_().m_85439_(), GLFW.GLFW_KEY_LEFT_SHIFT)
                || InputConstants.m_84830_(Minecraft.m_91087_().m_91268_().m_85439_(), GLFW.GLFW_KEY_RIGHT_SHIFT);
    }

    public static boolean isSave(int keyCode, int scanCode) {
        return isCtrlDown() && QuestoryKeybindings.EDITOR_SAVE.m_90832_(keyCode, scanCode);
    }

    public static boolean isNew(int keyCode, int scanCode) {
        return isCtrlDown() && QuestoryKeybindings.EDITOR_NEW.m_90832_(keyCode, scanCode);
    }

    public static boolean isDelete(int keyCode, int scanCode) {
        return isCtrlDown() && QuestoryKeybindings.EDITOR_DELETE.m_90832_(keyCode, scanCode);
    }

    public static boolean isSearch(int keyCode, int scanCode) {
        return isCtrlDown() && QuestoryKeybindings.EDITOR_SEARCH.m_90832_(keyCode, scanCode);
    }

    public static boolean isUndo(int keyCode, int scanCode) {
        // Shift must be up here so that Ctrl+Shift with the undo key is reported as redo, never as
        // both undo and redo.
        return isCtrlDown() && QuestoryKeybindings.EDITOR_UNDO.m_90832_(keyCode, scanCode) && !isShiftDown();
    }

    public static boolean isRedo(int keyCode, int scanCode) {
        // Redo accepts two forms: Ctrl with its own binding, or Ctrl+Shift with the undo binding.
        return (isCtrlDown() && QuestoryKeybindings.EDITOR_REDO.m_90832_(keyCode, scanCode))
                || (isCtrlDown() && isShiftDown() && QuestoryKeybindings.EDITOR_UNDO.m_90832_(keyCode, scanCode));
    }
}
