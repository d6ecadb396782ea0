/*
 * Shared helpers for the client host tests: bootWithQuests writes config and quest JSON files into
 * the boot directory, and the other helpers script the single shared host client. Quest files are
 * built as raw JSON strings by quest and item. text renders the current screen on every call, so
 * clickText and node always use the current layout. node reads private fields of the open map
 * screen reflectively and calls its gridToScreen.
 */
package org.braretec.questory.client;

import net.minecraft.client.gui.GuiGraphics;
import org.braretec.questory.HostTest;
import org.braretec.questory.client.gui.SidebarPanel;
import org.braretec.questory.quest.Quest;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Host tests of the client: the advanced editor allowed, consent answered, and a few quests in two chapters. */
abstract class ClientHost extends HostTest {
    static void bootWithQuests(String... quests) throws Exception {
        boot(dir -> {
            // The advanced editor is switched on and telemetry consent is given a recorded answer,
            // so no prompt blocks the scripted clicks.
            write(dir.resolve("config/questory-common.json"), "{\"enableAdvancedEditor\": true}");
            write(dir.resolve("config/questory-telemetry.json"), "{\"consented\":false,\"consentVersion\":1}");
            // The file name comes from the id at the head of the JSON: quest("mine_a", ...) starts
            // with {"id":"mine_a", so it is written to quests/mine_a.json. A string that does not
            // start this way would keep its whole text as the name.
            for (String q : quests) write(dir.resolve("config/questory/quests/" + q.replaceAll("^\\{\"id\":\"([^\"]+)\".*", "$1") + ".json"), q);
        });
    }

    /**
     * extra is pasted raw after y, so it must be empty or start with a comma. y is always 0, and
     * requirement is a single JSON object.
     */
    static String quest(String id, String title, String group, int x, String extra, String requirement) {
        return "{\"id\":\"" + id + "\",\"title\":\"" + title + "\",\"group\":\"" + group + "\",\"x\":" + x + ",\"y\":0" + extra
            + ",\"requirements\":[" + requirement + "]}";
    }

    static String item(String item, int count) {
        return "{\"type\":\"item_obtain\",\"item\":\"minecraft:" + item + "\",\"count\":" + count + "}";
    }

    static void write(Path file, String text) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The screen's text as printed by the example's "screen" line. */
    static String screen() {
        return run("screen");
    }

    static GuiGraphics.DrawnText text(String start) {
        List<GuiGraphics.DrawnText> drawn = host.client.renderScreen();
        // Only the first drawn text with a matching start is used, so a short prefix such as "Dig"
        // hits whichever text is drawn first.
        return drawn.stream().filter(t -> t.text().startsWith(start)).findFirst()
            .orElseThrow(() -> new AssertionError("no text '" + start + "' in " + drawn));
    }

    /** Clicks where a text is drawn (widgets drawn by the screen rather than buttons). */
    static void clickText(String start) {
        GuiGraphics.DrawnText t = text(start);
        // Clicks 2 pixels right of and 3 pixels below the text's origin, inside its first glyph.
        host.client.click(t.x() + 2, t.y() + 3);
    }

    static void selectAll() {
        // Holds a modifier, presses one key and releases the modifier again, so later typing is
        // not modified.
        host.client.holdKey(341, true);
        host.client.pressKey(65);
        host.client.holdKey(341, false);
    }

    static void close() {
        // Passes null to m_91152_. Tests call this before opening a screen with key J, so they all
        // start alike.
        host.client.m_91152_(null);
    }

    /** Centre of a quest node on the open quest map. */
    static int[] node(String id) throws Exception {
        Object s = host.client.f_91080_;
        Class<?> c = s.getClass();
        // visibleQuests and sidebar are private fields of the screen in f_91080_, so a map screen
        // must be open; an id that is not shown throws.
        Quest q = ((List<?>) field(s, "visibleQuests")).stream().map(Quest.class::cast).filter(v -> v.getId().equals(id)).findFirst().orElseThrow();
        Method m = c.getDeclaredMethod("gridToScreen", int.class, int.class, int.class, int.class);
        m.setAccessible(true);
        // The origin passed to gridToScreen is 8 pixels right of the sidebar's occupied width and
        // 30 pixels down.
        return (int[]) m.invoke(s, q.getX(), q.getY(), 8 + ((SidebarPanel) field(s, "sidebar")).getOccupiedWidth(), 30);
    }

    static void clickNode(String id) throws Exception {
        // Renders once first, so the screen's fields hold the current layout before node reads
        // them.
        run("screen");
        int[] p = node(id);
        host.client.click(p[0], p[1]);
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field declared in a
        // superclass is not found.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
