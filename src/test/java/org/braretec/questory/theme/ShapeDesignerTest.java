/*
 * Drives the shape designer from the quest editor's General tab, then checks its output files, the
 * icon texture and the quest's hit area on the map. The theme draws quest titles in TEXT and
 * switches them to HOVER when hovered, so hovered() can read hovering from the drawn title's
 * colour and probe the node's shape pixel by pixel. The first test measures the built-in square,
 * designs a triangle and checks that the hit area follows it. The second paints strokes and reads
 * them back from the exported PNG.
 */
package org.braretec.questory.theme;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import org.braretec.questory.quest.Quest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.*;

/** Quest editor → General → Design...: a triangle saved, applied and used as icon, then drawn for the quest on the map. */
class ShapeDesignerTest extends ThemeHostTest {
    /**
     * These match text_color and hover_text_color of the t8_titles theme.
     */
    private static final int TEXT = 0xFF000011, HOVER = 0xFF000022;

    @BeforeAll
    static void start() throws Exception {
        boot(game -> {
            prepare(game, "{\"enableAdvancedEditor\": true, \"customThemeName\": \"t8_titles\"}", new Quest("shp", "Shape Quest", ""));
            startupTheme("t8_titles", "show_quest_titles: 1\ntext_color: #FF000011\nhover_text_color: #FF000022\n");
        });
        host.client.setGuiScale(1);
    }

    /** Whether the map draws the quest as hovered with the mouse at a point (its title takes the hover colour). */
    private static boolean hovered(double x, double y) {
        // Moves the mouse, then looks up the drawn title; any colour other than the two theme
        // colours fails the test.
        host.client.f_91067_.move(x, y);
        int color = drawn("Shape Quest").color();
        assertTrue(color == TEXT || color == HOVER);
        return color == HOVER;
    }

    private static void clickLabel(String text, int dx, int dy) {
        GuiGraphics.DrawnText t = drawn(text);
        assertNotNull(t, text + " drawn");
        clickAt(t.x() + dx, t.y() + dy);
    }

    @Test
    void designedShapeIsSavedAppliedAndDrawnOnTheMap() throws Exception {
        run("key J");
        GuiGraphics.DrawnText title = drawn("Shape Quest");
        double cx = title.x() + host.client.f_91062_.m_92895_("Shape Quest") / 2.0;
        // Starting 3 pixels above the title at column cx, the loop climbs one pixel at a time
        // while the quest stays hovered, so size ends as the height of the node above the title.
        int bottom = title.y() - 3, size = 0;
        while (hovered(cx, bottom - size)) size++;
        assertTrue(size > 10, "square node found");
        // low lies 90% and high 35% of the way down the node from its top; with bottom 139 and
        // size 40, top is 100, low 136 and high 114.
        double top = bottom - size + 1, low = top + 0.9 * size, high = top + 0.35 * size;
        assertTrue(hovered(cx, low) && hovered(cx, high), "the built-in square covers both points");

        run("click Advanced", "click Quest Editor");
        clickLabel("Design...", 10, 4);
        clickLabel("ID:", 80, 4);
        for (int i = 0; i < 7; i++) run("key BACKSPACE");
        // Clear and then Add build one polygon path, as the saved t8tri.json shows; Export PNG
        // writes the icon, and the last two buttons fill the quest's shape and icon fields checked
        // next.
        run("type t8tri", "click Clear", "click Add", "click Save", "click Export PNG", "click Use as Icon", "click Apply to Quest");
        assertNotNull(drawn("t8tri"), "shape field set");
        assertNotNull(drawn("texture:questory:gui/custom_icons/t8tri"), "icon field set");
        assertTrue(run("click Save").contains("[Steve] Saved quest: shp"));

        Path shapes = game.resolve("config/questory/shapes");
        JsonObject def = JsonParser.parseString(Files.readString(shapes.resolve("t8tri.json"))).getAsJsonObject();
        assertEquals("polygon", def.getAsJsonArray("paths").get(0).getAsJsonObject().get("type").getAsString());
        assertTrue(Files.size(shapes.resolve("icons/t8tri.png")) > 0, "Export PNG");
        assertNotNull(host.client.m_91097_().getTexture(new ResourceLocation("questory", "textures/gui/custom_icons/t8tri.png")));

        // Back on the map, high is inside the triangle but low is not, although both were inside
        // the square.
        run("click Close", "click Back");
        assertTrue(hovered(cx, high), "inside the triangle");
        assertFalse(hovered(cx, low), "below the triangle's tip, inside the old square");
    }

    /** The colours (ARGB) of the exported icon. */
    private static Set<Integer> exported() throws Exception {
        run("click Export PNG");
        var img = ImageIO.read(game.resolve("config/questory/shapes/icons/t8paint.png").toFile());
        // Reads all 128x128 pixels and maps every fully transparent one to 0, so an untouched icon
        // gives exactly {0} whatever colour its transparent pixels carry.
        return IntStream.of(img.getRGB(0, 0, 128, 128, null, 0, 128)).map(c -> c >>> 24 == 0 ? 0 : c).boxed().collect(Collectors.toSet());
    }

    @Test
    void strokesReachTheIconOnlyFromThePreviewAndTheEraserClearsThem() throws Exception {
        host.client.m_91152_(null);
        run("key J", "click Advanced", "click Quest Editor");
        clickLabel("Design...", 10, 4);
        clickLabel("ID:", 80, 4);
        for (int i = 0; i < 7; i++) run("key BACKSPACE");
        run("type t8paint");
        clickLabel("FFFFFFFF", 4, 4);
        // Ctrl+A and typing replace the brush colour field with FF00FF00.
        run("hold CTRL", "key A", "release CTRL", "type FF00FF00");
        GuiGraphics.DrawnText brush = drawn("Brush"), preview = drawn("Preview");
        int x = preview.x(), bottom = preview.y() - 6;
        // This drag starts on the Brush label and ends 3 pixels above the reference point below
        // Preview, and must paint nothing.
        run("drag " + (brush.x() + 4) + " " + (brush.y() + 4) + " " + (brush.x() + 4) + " " + (bottom - 3));
        assertEquals(Set.of(0), exported(), "a press on Brush paints nothing");
        // The stroke runs 60 pixels across, 100 pixels above that reference point, and paints
        // green; the Eraser along the same path brings the icon back to all transparent.
        String stroke = "drag " + (x + 30) + " " + (bottom - 100) + " " + (x + 90) + " " + (bottom - 100);
        run(stroke);
        assertEquals(Set.of(0, 0xFF00FF00), exported());
        run("click Eraser", stroke);
        assertEquals(Set.of(0), exported());
    }
}
