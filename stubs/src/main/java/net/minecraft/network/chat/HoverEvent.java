// Stand-in for Minecraft's HoverEvent, text form only (Minecraft is not served by any reachable registry).
package net.minecraft.network.chat;

import java.util.Objects;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public HoverEvent(HoverEvent.Action<Component> action, Component value) { this.action = action; this.value = value; }
    /** getValue: the value when the action matches, else null. */
    public Component m_130823_(HoverEvent.Action<Component> action) { return this.action == action ? (Component) value : null; }
    public Action<?> getAction() { return action; }
    @Override public boolean equals(Object o) { return o instanceof HoverEvent h && h.action == action && Objects.equals(h.value, value); }
    @Override public int hashCode() { return Objects.hash(action, value); }
    @Override public String toString() { return "HoverEvent{action=" + action + ", value='" + value + "'}"; }

    public static class Action<T> {
        /** SHOW_TEXT */
        public static final HoverEvent.Action<Component> f_130831_ = new Action<>("show_text");
        private final String name;
        protected Action(String name) { this.name = name; }
        @Override public String toString() { return "<action " + name + ">"; }
    }
}
