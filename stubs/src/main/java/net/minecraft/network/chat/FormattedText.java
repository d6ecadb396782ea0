// Stand-in for Minecraft's FormattedText (Minecraft is not served by any reachable registry).
package net.minecraft.network.chat;

/**
 * Minecraft's FormattedText also declares visit methods; this stub has only getString.
 */
public interface FormattedText {
    /** The plain text, without styling. */
    String getString();
}
