/*
 * Opens a fresh QuestScreen by passing it to m_91152_ on the Minecraft instance from m_91087_.
 */
package org.braretec.questory.client.forge;

import net.minecraft.client.Minecraft;

import org.braretec.questory.client.gui.QuestScreen;

public class ClientScreenOpenerImpl {
    /**
     * Does nothing when m_91087_ returns null.
     */
    public static void openQuestScreen() {
        Minecraft mc = Minecraft.m_91087_();
        // A new QuestScreen is built on each call.
        if (mc != null) mc.m_91152_(new QuestScreen());
    }
}
