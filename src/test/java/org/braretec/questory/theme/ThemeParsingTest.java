/*
 * Exercises the theme reader end to end: ThemeLoader.parseTheme turns a list of text lines into a
 * QuestTheme, which is then asked for property values, either globally or for one quest, and for
 * the panel templates it parsed. Expression and GradientParser are called directly with a
 * BindingContext. That context is built either from a quest and fresh progress or from plain keys
 * put into it. One test assigns the static QuestTheme.instance, so any later lookup of theme
 * values in the same JVM sees that theme.
 */
package org.braretec.questory.theme;

import org.braretec.questory.quest.CheckmarkRequirement;
import org.braretec.questory.quest.ItemRequirement;
import org.braretec.questory.quest.Quest;
import org.braretec.questory.quest.QuestProgress;
import org.braretec.questory.theme.panel.*;
import org.braretec.questory.theme.property.ThemeProperties;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The rules theme files, panel templates, expressions and gradients are read by. */
class ThemeParsingTest {

    /**
     * Builds a quest with the given chapter and, unless tag is null, one tag, so the section tests
     * can match it by id, chapter or tag.
     */
    private static Quest quest(String id, String chapter, String tag) {
        Quest q = new Quest(id, "Title " + id, "");
        q.setChapterId(chapter);
        if (tag != null) q.addTag(tag);
        return q;
    }

    @Test
    void badLinesAreSkippedAndGoodOnesKept() {
        QuestTheme t = ThemeLoader.parseTheme(List.of(
            "\uFEFFTEXT_COLOR: #112233",        // before any header: global, key case-insensitive, 6 digits opaque
            "// comment: text_color: #FF000000",
            "# comment",
            "no colon here",
            "unknown_key: 5",
            "widget_border: not-a-colour",
            "show_quest_titles: abc",
            "quest_shade_strength: 0.5",
            "[]",
            "hover_text_color: #FF010101",   // under a broken header: skipped, not given to [*]
            "[*]",
            "tasks_text_color: rgba(255, 0, 0, 0.5)"));
        // This also shows the leading byte-order mark is dropped, since otherwise the key would
        // not match.
        assertEquals(0xFF112233, t.get(ThemeProperties.TEXT_COLOR));
        // A value that does not parse as a colour leaves the property at its default rather than
        // failing the whole file.
        assertEquals(ThemeProperties.WIDGET_BORDER.getDefaultValue(), t.get(ThemeProperties.WIDGET_BORDER));
        // A non-numeric value for this property is expected to read back as 0.
        assertEquals(0, t.get(ThemeProperties.SHOW_QUEST_TITLES, null));
        assertEquals(0.5, t.get(ThemeProperties.QUEST_SHADE_STRENGTH, null));
        assertEquals(ThemeProperties.HOVER_TEXT_COLOR.getDefaultValue(), t.get(ThemeProperties.HOVER_TEXT_COLOR));
        // An rgba alpha of 0.5 gives 0.5 × 255 = 127.5, and the expected 0x80 (128) shows it is
        // rounded up, not cut down to 0x7F.
        assertEquals(0x80FF0000, t.get(ThemeProperties.TASKS_TEXT_COLOR));
        // getRaw returning null shows the line under the broken header was dropped outright, not
        // stored under another section.
        assertNull(t.getRaw("hover_text_color", null));
    }

    @Test
    void mostSpecificSectionWinsForAQuest() {
        QuestTheme t = ThemeLoader.parseTheme(List.of(
            "[*]", "text_color: #FF000001",
            "[ch1]", "text_color: #FF000002",
            "[#boss]", "text_color: #FF000003",
            "[q1, q9]", "text_color: #FF000004",
            "[*]", "text_color: #FF000005"));
        assertEquals(0xFF000005, t.get(ThemeProperties.TEXT_COLOR), "later [*] wins globally");
        // Precedence traced here: an id list beats a tag, a tag beats a chapter, and a chapter
        // beats [*]. q1 matches all four and gets the id value.
        assertEquals(0xFF000004, t.get(ThemeProperties.TEXT_COLOR, quest("q1", "ch1", "boss")));
        // Tag matching ignores case, so BOSS on the quest matches the #boss header.
        assertEquals(0xFF000003, t.get(ThemeProperties.TEXT_COLOR, quest("q2", "ch1", "BOSS")));
        assertEquals(0xFF000002, t.get(ThemeProperties.TEXT_COLOR, quest("q3", "ch1", null)));
        // A quest that matches no section falls back to the global value, here the later [*].
        assertEquals(0xFF000005, t.get(ThemeProperties.TEXT_COLOR, quest("q4", "ch2", null)));
    }

    @Test
    void panelBlocksNeedValidJsonAndAnEnd() {
        QuestTheme t = ThemeLoader.parseTheme(List.of(
            "@panel broken", "{ \"type\": \"vstack\", ", "@end",
            "@panel quest_details",
            "{ \"type\": \"VStack\", \"padding\": \"1 2 3\", \"children\": [",
            "  { \"type\": \"text\", \"text\": \"a\" }, 7, { \"type\": \"mystery\" },",
            "  { \"type\": \"conditional\", \"when\": \"${true}\", \"child\": { \"type\": \"button\", \"onClick\": \"close\" } } ] }",
            "@end",
            "text_color: #FF445566"));
        // A block whose JSON does not parse yields no panel, even though its @end is present.
        assertNull(t.getPanel("broken"));
        PanelTemplate p = t.getPanel("quest_details");
        // The type name matches regardless of case, and the bad children (the number 7 and the
        // unknown type) do not stop the panel from loading.
        assertInstanceOf(VStackNode.class, p.getRoot());
        // Three padding values read as top, right and bottom, and left copies right, so "1 2 3"
        // gives 1, 2, 3, 2.
        assertEquals(List.of(1, 2, 3, 2), List.of(p.getRoot().getPaddingTop(), p.getRoot().getPaddingRight(),
            p.getRoot().getPaddingBottom(), p.getRoot().getPaddingLeft()));
        assertEquals(0xFF445566, t.get(ThemeProperties.TEXT_COLOR), "lines after @end are read again");
        // A top-level object with a root key is also accepted, its value becoming the panel's
        // root.
        assertEquals(1, ThemeLoader.parseTheme(List.of("@panel x", "{\"root\": {\"type\": \"text\"}}", "@end")).getPanels().size());
    }

    @Test
    void expressionsReadQuestBindingsAndFallBack() {
        Quest q = new Quest("e1", "Find it", "desc");
        q.addRequirement(new CheckmarkRequirement("c", "Tick"));
        q.addRequirement(new ItemRequirement("minecraft:dirt", 2));
        // A fresh QuestProgress has nothing done, so completedRequirements is 0 of the two
        // requirements added above.
        BindingContext ctx = new BindingContext(q, new QuestProgress(java.util.UUID.randomUUID()));
        assertEquals("Find it (0/2) 50%", Expression.evaluate("${quest.title} (${quest.completedRequirements}/${quest.requirementCount}) ${50}%", ctx));
        // requirements[0] is the checkmark one and the quest is not completed, so the && gives
        // yes. The size is 2, not over 5, so the second ternary picks Tick.
        assertEquals("yes-Tick", Expression.evaluate("${quest.requirements[0].checkmark && !quest.completed ? 'yes' : 'no'}-${quest.requirements.size > 5 ? 'x' : 'Tick'}", ctx));
        // Multiplication binds tighter, so 1 + 2 * 3 is 7, not 9.
        assertEquals("7 FIND IT 3", Expression.evaluate("${1 + 2 * 3} ${upper(quest.title)} ${max(1, 3)}", ctx));
        // An unknown name renders as empty text and keeps the spaces on both sides.
        assertEquals("a  b", Expression.evaluate("a ${nothing.here} b", ctx));
        assertEquals("x  y", Expression.evaluate("x ${1 +} y", ctx), "a broken expression gives empty text");
        assertEquals("left ${open", Expression.evaluate("left ${open", ctx));
        assertTrue(Expression.evaluateBoolean("${quest.description.length > 0}", ctx));
        // Both sides are false: the quest is not hidden, and it has 2 requirements, not 3.
        assertFalse(Expression.evaluateBoolean("${quest.hidden || quest.requirementCount == 3}", ctx));
        // Text that yields no integer falls back to the given default.
        assertEquals(42, Expression.evaluateInt("garbage +", ctx, 42));
        assertEquals(5, Expression.evaluateInt("${2 + 3}", ctx, 0));
        assertEquals(0xFF00FF00, Expression.evaluateColor("${quest.completed ? '#FFFF0000' : '#FF00FF00'}", ctx, 0));
        // theme.* names read the static QuestTheme.instance, so it must be set before the call.
        // Nothing here resets it afterwards.
        QuestTheme.instance = ThemeLoader.parseTheme(List.of("text_color: #FF123456"));
        assertEquals(0xFF123456, Expression.evaluateColor("${theme.text_color}", ctx, 0));
        assertEquals(7, Expression.evaluateColor("not a colour", ctx, 7));
    }

    @Test
    void gradientsReadAnglesStopsAndDropBadColours() {
        BindingContext ctx = new BindingContext();
        ctx.put("c", "#FF0000FF");
        // The unparseable bogus stop is dropped and ${c} is filled in from the context, so two
        // colours remain.
        GradientParser.GradientData g = GradientParser.parse("linear-gradient(90deg, #FFFF0000 0%, bogus, ${c} 100%)", ctx);
        assertArrayEquals(new int[]{0xFFFF0000, 0xFF0000FF}, g.colors());
        assertEquals(90f, g.angle());
        assertFalse(g.isRadial());
        // With no direction given, the angle defaults to 180 degrees.
        assertEquals(180f, GradientParser.parse("linear-gradient(#FFFFFFFF, #FF000000)", ctx).angle());
        // "to bottom left" lies midway between bottom (180) and left (270), giving 225.
        assertEquals(225f, GradientParser.parse("linear-gradient(to bottom left, #FFFFFFFF, #FF000000)", ctx).angle());
        // 0.25 of a 360-degree turn is 90.
        assertEquals(90f, GradientParser.parse("linear-gradient(0.25turn, #FFF, #000)", ctx).angle(), 0.01);
        GradientParser.GradientData r = GradientParser.parse("radial-gradient(circle, rgba(255,255,255,1), rgb(0, 0, 0))", ctx);
        assertTrue(r.isRadial());
        // An rgba alpha of 1 and an rgb value without alpha both give opaque FF.
        assertArrayEquals(new int[]{0xFFFFFFFF, 0xFF000000}, r.colors());
        // A plain colour, or text missing the function's parentheses, is not a gradient and gives
        // null.
        assertNull(GradientParser.parse("#FF000000", ctx));
        assertNull(GradientParser.parse("linear-gradient #FFF, #000", ctx));
    }

}
