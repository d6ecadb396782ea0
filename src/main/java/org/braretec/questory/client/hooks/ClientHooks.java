/*
 * Holds a static, process-wide list of button specs that any code may append to; the quest screen
 * reads a copy of it.
 */
package org.braretec.questory.client.hooks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Extension point for other mods and scripts: extra action buttons shown on the quest screen.
 */
public class ClientHooks {
    /**
     * Copy-on-write, so additions from other threads never break a reader that is iterating the
     * list.
     */
    private static final List<ButtonSpec> ACTION_BUTTONS = new CopyOnWriteArrayList<>();

    protected ClientHooks() { }

    public static void addActionButton(String title, Runnable onClick) {
        ACTION_BUTTONS.add(new ButtonSpec(title, onClick));
    }

    public static List<ButtonSpec> getActionButtons() {
        // A new list on each call, so changing it has no effect on the registered buttons.
        return new ArrayList<>(ACTION_BUTTONS);
    }

    public static class ButtonSpec {
        public final String title;
        public final Runnable onClick;

        public ButtonSpec(String title, Runnable onClick) {
            this.title = title == null ? "" : title;
            this.onClick = onClick;
        }
    }
}
