/*
 * Holds the server's advanced-editor flags in static fields that stay false until
 * setAdvancedEditor runs, so the editor stays hidden before that sync arrives.
 */
package org.braretec.questory.client;

/** The advanced-editor flags the server sends at join (ConfigSyncPacket). */
public class ClientRuntimeConfig {
    private static boolean advancedEditorEnabled;
    private static boolean playerPermitted;

    /**
     * Each call overwrites both stored flags.
     */
    public static void setAdvancedEditor(boolean enabled, boolean requiresOp, boolean permitted) {
        advancedEditorEnabled = enabled;
        playerPermitted = permitted;
    }

    public static boolean isPlayerPermitted() {
        return playerPermitted;
    }

    /** Shown when the server enables the editor, this player may use it, and this client has not hidden it. */
    public static boolean shouldShowAdvancedEditor() {
        return advancedEditorEnabled && playerPermitted && ClientConfig.isClientEnableAdvancedEditor();
    }
}
