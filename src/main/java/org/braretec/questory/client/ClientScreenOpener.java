/*
 * Static entry point that opens the quest screen by delegating to the Forge implementation class.
 */
package org.braretec.questory.client;

import dev.architectury.injectables.annotations.ExpectPlatform;

public class ClientScreenOpener {
    @ExpectPlatform
    public static void openQuestScreen() {
        org.braretec.questory.client.forge.ClientScreenOpenerImpl.openQuestScreen();
    }
}
