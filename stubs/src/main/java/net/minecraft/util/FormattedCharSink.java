// Stand-in for Minecraft's FormattedCharSink (Minecraft is not served by any reachable registry).
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSink {
    boolean m_6411_(int position, net.minecraft.network.chat.Style style, int codePoint);
}
