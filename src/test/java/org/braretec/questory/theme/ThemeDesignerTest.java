/*
 * Exercises the theme designer reached from the map's Advanced menu. The tests edit fields and
 * save a theme file, load a preset and round-trip it through JSON export and import, and reset
 * before leaving with Apply & Back. Each test reopens the designer with a fresh QuestTheme
 * instance, and ThemeHostTest deletes any theme files a test created. The live theme is read
 * through ThemeProperties. Some checks compare QuestTheme.instance identity to tell whether the
 * designer rebuilt the live theme.
 */
package org.braretec.questory.theme;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.client.gui.GuiGraphics;
import org.braretec.questory.client.gui.AdvancedEditorMenuScreen;
import org.braretec.questory.theme.property.ThemeProperties;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Map → Advanced → Theme Designer, at GUI scale 1 (the scale the editor asks for). */
class ThemeDesignerTest extends ThemeHostTest {

    @BeforeAll
    static void start() throws Exception {
        boot(game -> prepare(game, "{\"enableAdvancedEditor\": true}"));
        host.client.setGuiScale(1);
    }

    @BeforeEach
    void openDesigner() {
        // A new QuestTheme and a null passed to m_91152_ come before reopening, so no theme
        // installed by an earlier test carries over.
        QuestTheme.instance = new QuestTheme();
        host.client.m_91152_(null);
        run("key J", "click Advanced", "click Theme Designer");
        assertNotNull(drawn("Preview"), "designer open");
    }

    /** Clicks the editor under a property label (a row is its label with a 20 px editor 12 px below it). */
    private static void clickRow(String label) {
        GuiGraphics.DrawnText t = drawn(label);
        assertNotNull(t, label + " shown");
        // Moving 40 px right keeps the click inside the editor. Moving 20 px down lands within the
        // 20 px editor that starts 12 px under the label.
        clickAt(t.x() + 40, t.y() + 20);
    }

    @Test
    void editSaveAndLoadInstallTheTheme() throws Exception {
        // The fixed point relies on the GUI scale of 1 set at boot. Twelve backspaces clear the
        // field there before t8_saved is typed, and that name becomes the saved file's name.
        clickAt(704, 40);
        for (int i = 0; i < 12; i++) run("key BACKSPACE");
        run("type t8_saved");
        clickRow("Quest Spacing");
        // ENTER commits the edited spacing value.
        run("key BACKSPACE", "type 7", "key ENTER");
        run("click Colors");
        clickRow("Widget Border");
        // After two clicks on this colour editor, widget_border must read #FF000000, both in the
        // saved file and in the live value.
        clickRow("Widget Border");
        String out = run("click Save Theme");
        assertTrue(out.contains("[client] Theme saved: t8_saved.txt"), out);
        String file = Files.readString(THEMES.resolve("t8_saved.txt"));
        // A saved file opens with a header line naming the theme and contains a [*] section line.
        assertTrue(file.startsWith("// Questory Theme: t8_saved") && file.contains("\n[*]\n"), file);
        assertTrue(file.contains("quest_spacing: 7") && file.contains("widget_border: #FF000000"), file);
        assertEquals(7.0, ThemeProperties.QUEST_SPACING.get());
        assertEquals(0xFF000000, ThemeProperties.WIDGET_BORDER.get());
        // Saving also records the theme as preferred in the working folder's questory-common.json,
        // which restoreConfig puts back after the class has run.
        assertTrue(Files.readString(CWD_CONFIG).contains("\"customThemeName\": \"t8_saved\""), Files.readString(CWD_CONFIG));

        QuestTheme saved = QuestTheme.instance;
        // Load must rebuild the live theme from the saved file, so the instance changes while the
        // saved spacing of 7 survives.
        out = run("click Load");
        assertTrue(out.contains("[client] Loaded theme: t8_saved (1 available)"), out);
        assertNotSame(saved, QuestTheme.instance);
        assertEquals(7.0, ThemeProperties.QUEST_SPACING.get());
    }

    @Test
    void presetExportAndImport() throws Exception {
        String out = run("click Preset");
        assertTrue(out.contains("[client] Loaded preset: dark"), out);
        // Loading the dark preset installs its panels, including quest_details, and its text
        // colour at once.
        assertNotNull(QuestTheme.instance.getPanel("quest_details"));
        assertEquals(0xFFE0E0E0, ThemeProperties.TEXT_COLOR.get());
        assertNotNull(drawn("dark"), "name box shows the preset");

        out = run("click Export JSON");
        assertTrue(out.contains("[client] Exported JSON: dark.json"), out);
        Path json = THEMES.resolve("dark.json");
        JsonObject root = JsonParser.parseString(Files.readString(json)).getAsJsonObject();
        assertEquals("dark", root.get("name").getAsString());
        JsonObject props = root.getAsJsonObject("properties");
        // The export keys properties by their display labels and writes numbers as strings, such
        // as 2.0.
        assertEquals("2.0", props.get("Quest Spacing").getAsString());
        // The import is fed an edited spacing of 9, an unknown label it must ignore without
        // failing, and a new name.
        props.addProperty("Quest Spacing", 9);
        props.addProperty("No Such Label", 1);
        root.addProperty("name", "t8_imported");
        Files.writeString(json, root.toString());

        out = run("click Import JSON");
        assertTrue(out.contains("[client] Imported JSON: dark.json"), out);
        // The pause lets the live preview catch up before the screen is read. The spacing field's
        // value is found as the text drawn 18 px below its label.
        Thread.sleep(150);
        assertNotNull(drawn("t8_imported"));
        assertEquals("9", host.client.renderScreen().stream().filter(t -> t.y() == drawn("Quest Spacing").y() + 18)
            .findFirst().orElseThrow().text());
        assertEquals(9.0, ThemeProperties.QUEST_SPACING.get(), "live preview installs the imported values");
    }

    @Test
    void resetRebuildsTheLiveThemeAndApplyAndBackSaves() throws Exception {
        // Two renders 150 ms apart with no edits must keep the same instance, which shows the
        // preview rebuilds only after a change. Reset must then produce a new instance.
        Thread.sleep(150);
        run("screen");
        QuestTheme shown = QuestTheme.instance;
        Thread.sleep(150);
        run("screen");
        assertSame(shown, QuestTheme.instance, "nothing changed, nothing rebuilt");
        run("click Reset");
        Thread.sleep(150);
        run("screen");
        assertNotSame(shown, QuestTheme.instance);

        // With the name left as it was, Apply & Back saves custom_theme.txt and returns to
        // AdvancedEditorMenuScreen.
        String out = run("click Apply & Back", "tick");
        assertTrue(out.contains("[client] Theme saved: custom_theme.txt"), out);
        assertTrue(Files.exists(THEMES.resolve("custom_theme.txt")));
        assertInstanceOf(AdvancedEditorMenuScreen.class, host.client.f_91080_);
    }
}
