/*
 * Boots one shared host whose game folder holds a declined telemetry consent, one tracked quest
 * and the advanced editor switched on. The tests then drive the quest map and its settings screen
 * with key presses and button clicks, and check what reaches the two JSON files and the loaded
 * config. openSettings and mapButtons both call m_91152_(null) before pressing J, so every call
 * starts the same way whatever a previous test left open. A test that switches player switches
 * back to Steve at the end, because the current player carries over between tests on the shared
 * host.
 */
package org.braretec.questory.config;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.client.gui.components.AbstractButton;
import org.braretec.questory.HostTest;
import org.braretec.questory.client.ClientConfig;
import org.braretec.questory.client.ClientRuntimeConfig;
import org.braretec.questory.client.gui.QuestGraphScreen;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/** The client side: the settings screen of the quest map, the HUD settings, and the editor flags sent at join. */
class ConfigClientTest extends HostTest {
    @BeforeAll
    static void start() throws Exception {
        // The callback writes the config files before the host starts. Any IOException is rethrown
        // unchecked, so a failed write stops the boot instead of being ignored.
        boot(dir -> {
            try {
                Path config = Files.createDirectories(dir.resolve("config"));
                Files.writeString(config.resolve("questory-telemetry.json"), "{\"consented\":false,\"consentVersion\":1}");
                Files.writeString(config.resolve("questory_client.json"), "{\"trackedQuests\":[\"example_quest\"]}");
                Files.writeString(config.resolve("questory-common.json"), "{\"enableAdvancedEditor\":true}");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Parses the file from disk on every call, so the assertions see what a Save actually wrote
     * and not state held in memory.
     */
    static JsonObject file(String name) throws IOException {
        return JsonParser.parseString(Files.readString(game.resolve("config").resolve(name))).getAsJsonObject();
    }

    static String onOff(boolean b) {
        return b ? "ON" : "OFF";
    }

    /**
     * Each click names a button by its label as currently shown. A toggle's label carries its
     * state, so a caller must pass "Compact: ON" or "Compact: OFF" to match the current value. The
     * output of every step is joined and returned so callers can scan it.
     */
    static String openSettings(String... clicks) {
        host.client.m_91152_(null);
        String out = run("key J", "click ⚙");
        for (String c : clicks) out += run("click " + c);
        return out;
    }

    static List<String> mapButtons() {
        host.client.m_91152_(null);
        run("key J");
        assertInstanceOf(QuestGraphScreen.class, host.client.f_91080_);
        return host.client.buttons().stream().map(b -> b.m_6035_().getString()).toList();
    }

    @Test
    void settingsScreenSavesClientFieldsAndServerFieldsForAnOperator() throws Exception {
        run("as Steve");
        boolean compact = ClientConfig.isHudCompactMode();
        assertFalse(QuestoryConfig.getInstance().showQuestIDInList);
        // The label is built from the current value so that the click finds the button. For
        // example, with compact false the click is on "Compact: OFF", and after the flip the file
        // must hold true.
        String out = openSettings("Compact: " + onOff(compact), "Display", "Show Quest IDs: OFF", "Save");
        assertFalse(out.contains("! "), out);
        assertInstanceOf(QuestGraphScreen.class, host.client.f_91080_, "Save returns to the map");
        assertEquals(!compact, file("questory_client.json").get("hudCompactMode").getAsBoolean());
        assertTrue(file("questory-common.json").get("showQuestIDInList").getAsBoolean());
        assertTrue(QuestoryConfig.getInstance().showQuestIDInList);

        // Dana joins at permission level 0. Reset would change the server field, but only the
        // client toggle may reach disk.
        run("join Dana 0");
        out = openSettings("Compact: " + onOff(!compact), "Display", "Reset", "Save");
        assertFalse(out.contains("! "), out);
        assertEquals(compact, file("questory_client.json").get("hudCompactMode").getAsBoolean(), "client fields are saved for anyone");
        assertTrue(file("questory-common.json").get("showQuestIDInList").getAsBoolean(), "server fields are not written without permission");
        assertTrue(QuestoryConfig.getInstance().showQuestIDInList);
        run("as Steve");
    }

    /**
     * Pulls the x coordinate out of a HUD line of the form "(x,y) Getting Started". The test fails
     * with the whole HUD text if no such line is drawn.
     */
    static int titleX(String hud) {
        Matcher m = Pattern.compile("\\((\\d+),\\d+\\) Getting Started").matcher(hud);
        assertTrue(m.find(), hud);
        return Integer.parseInt(m.group(1));
    }

    @Test
    void hudSettingsChangeWhatTheHudDraws() {
        run("as Steve");
        // Reset and Save first, so the baseline is the default HUD whatever an earlier test
        // changed.
        openSettings("Reset", "Save");
        String before = run("hud");
        assertTrue(before.contains("0/16 minecraft:oak_log") && !before.contains("○"), before);
        // After Reset, icons are on and compact is off, so each click flips its setting to the
        // other state.
        openSettings("Icons: ON", "Compact: OFF", "Save");
        assertFalse(ClientConfig.isHudShowIcons());
        String after = run("hud");
        // A smaller x means the title moved left into the space the icon used to take.
        assertTrue(titleX(after) < titleX(before), "no icon before the title: " + after);
        assertTrue(after.contains("○ "), "compact lines carry a status mark: " + after);
    }

    @Test
    void joinSendsTheAdvancedEditorFlags() {
        // Erin joins at level 0 and Finn at level 2. The Advanced button must follow the flags
        // sent at join, with the editor enabled in questory-common.json.
        run("join Erin 0");
        assertFalse(ClientRuntimeConfig.isPlayerPermitted());
        assertFalse(mapButtons().contains("Advanced"));
        run("join Finn 2");
        assertTrue(ClientRuntimeConfig.shouldShowAdvancedEditor());
        assertTrue(mapButtons().contains("Advanced"));
        run("as Steve");
    }
}
