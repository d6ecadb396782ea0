// Stand-in for Minecraft's ClickEvent (Minecraft is not served by any reachable registry).
package net.minecraft.network.chat;

import java.util.Objects;

public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(ClickEvent.Action action, String value) { this.action = action; this.value = value; }
    /** getAction */
    public ClickEvent.Action m_130622_() { return action; }
    /** getValue */
    public String m_130623_() { return value; }
    @Override public boolean equals(Object o) { return o instanceof ClickEvent c && c.action == action && Objects.equals(c.value, value); }
    @Override public int hashCode() { return Objects.hash(action, value); }
    @Override public String toString() { return "ClickEvent{action=" + action + ", value='" + value + "'}"; }

    public static enum Action {
        /**
         * Only OPEN_URL is defined here; Minecraft's enum also has RUN_COMMAND, SUGGEST_COMMAND,
         * COPY_TO_CLIPBOARD and other actions.
         */
        OPEN_URL;
    }
}
