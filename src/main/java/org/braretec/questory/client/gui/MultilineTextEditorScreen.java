/*
 * A multi-line editor screen for tag-formatted rich text or JSON that keeps the document as a list
 * of logical lines, plus a cursor, an optional anchor/end selection and a scroll offset counted in
 * wrapped visual rows. The key, character and mouse handlers change the lines list directly and
 * then call takeSnapshot. That call pushes the previous joined text onto the undo stack whenever
 * the text changed, and undo and redo swap whole snapshots back in. Each draw pass re-wraps every
 * line to the editor width, paints gutter, selection, text, tag underlines and cursor, then layers
 * whichever overlay panels are switched on. The mode must be set before the button row is built,
 * because that setup reads it once to choose JSON buttons or template, color and image buttons.
 * Done passes the newline-joined text to the callback, while Cancel leaves without calling it.
 */
package org.braretec.questory.client.gui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;

/**
 * Multi-line text editing screen with color formatting preview and line
 * numbers
 */
public class MultilineTextEditorScreen extends Screen {
    /**
     * Screen handed to f_96541_.m_91152_ by both Done and Cancel; this class never draws it.
     */
    private final Screen parent;
    /**
     * Only read during construction to seed the lines list; a null argument becomes the empty
     * string.
     */
    private final String initialText;
    /**
     * Receives the whole document, lines joined with \n, only from the Done button; Cancel never
     * calls it.
     */
    private final Consumer<String> callback;

    // Editing mode
    public enum EditorMode {
        /**
         * Only JSON is ever tested in this class, so TEXT and FORMATTED take the same non-JSON
         * branches everywhere.
         */
        TEXT, // Plain text
        JSON, // Raw JSON editing with validation
        FORMATTED // Rich text with visual formatting (default)
    }

    /**
     * The document as logical lines without their \n separators. Editing code calls
     * lines.get(cursorLine) freely, so every path that rebuilds the list leaves at least one
     * entry, and cursorLine is clamped after any rebuild.
     */
    private final List<String> lines = new ArrayList<>();
    /**
     * Index into lines, kept within 0..lines.size()-1; cursorCol is a column in that line from 0
     * to its length, though insertion code still clamps it with Math.min before cutting the line.
     */
    private int cursorLine = 0;
    private int cursorCol = 0;
    /**
     * Index of the first wrapped visual row drawn, not a logical line index; ensureCursorVisible
     * and mouse hit-testing count in the same rows.
     */
    private int scroll = 0;
    /**
     * Checked only by the Enter handler, which refuses to split a line once the document holds 500
     * lines.
     */
    private static final int MAX_LINES = 500;
    /**
     * Checked only in character input: a typed character is dropped when the cursor line already
     * holds 200 characters.
     */
    private static final int MAX_LINE_LENGTH = 200;

    // Custom title (optional) - used to override the default "Edit Text" title
    private Component customTitle = null;

    // Editing mode
    private EditorMode mode = EditorMode.FORMATTED;

    // JSON-specific fields
    private List<String> jsonErrors = new ArrayList<>();
    private boolean jsonAutoValidate = true;
    /**
     * Key names offered by JSON autocomplete; showJsonAutocomplete wraps each as "key": and keeps
     * those starting with the lowercased fragment typed after the last quote.
     */
    private static final String[] JSON_COMMON_KEYS = {
            "type", "text", "color", "font", "size", "spacing", "padding",
            "children", "value", "items", "item", "when", "onClick",
            "enabled", "background", "width", "height", "justify", "align"
    };

    // Selection tracking
    private int selStartLine = -1;
    /**
     * selStart is the anchor where a selection began and selEnd the end that moves with the
     * cursor; all four are -1 when cleared. The anchor may come after the end, so getSelectedText,
     * deleteSelection and the draw pass each normalise the pair before use.
     */
    private int selStartCol = -1;
    private int selEndLine = -1;
    private int selEndCol = -1;

    // Undo/redo stacks
    private final Stack<String> undoStack = new Stack<>();
    /**
     * Both stacks hold whole joined documents, so memory grows with text size times depth; only
     * the undo stack is capped, at 100 entries.
     */
    private final Stack<String> redoStack = new Stack<>();
    /**
     * The joined text of the last recorded state; takeSnapshot compares the current text against
     * it, so an action that leaves the text unchanged records no undo step.
     */
    private String lastSnapshot = "";

    // Drag selection
    private boolean isDragging = false;

    /**
     * Builds the line list from the starting text and records that text as the undo baseline; with
     * the undo stack empty, the first possible undo returns exactly to this text.
     */
    public MultilineTextEditorScreen(Screen parent, String text, Consumer<String> callback) {
        super(Component.m_237113_("Edit Text"));
        this.parent = parent;
        this.initialText = text == null ? "" : text;
        this.callback = callback;

        // Parse initial text into lines
        if (!initialText.isEmpty()) {
            // The -1 limit keeps trailing empty strings: "a\n\n" becomes ["a", "", ""], three
            // lines, which is what String.join turns back into the same text, so opening and
            // pressing Done round-trips the input.
            String[] split = initialText.split("\n", -1);
            for (String line : split) {
                lines.add(line);
            }
        }

        // Every edit path calls lines.get(cursorLine) without a check, so the list must never be
        // empty; null or empty input still yields one empty line. The starting text is then
        // recorded as lastSnapshot, the baseline later changes are compared with.
        if (lines.isEmpty()) {
            lines.add("");
        }

        // Initialize undo stack
        lastSnapshot = String.join("\n", lines);
    }

    /**
     * Set a custom title for the editor screen
     * This overrides the default "Edit Text" title and is useful for
     * context-specific editing like "Edit Subtitle" or "Edit Description"
     * 
     * @param title The custom title component
     */
    public void setCustomTitle(Component title) {
        // Only read by the draw pass, so it may be set before or after the screen is shown; null
        // falls back to the default title.
        this.customTitle = title;
    }
    
    /**
     * Set the editing mode
     * @param mode The editor mode (TEXT, JSON, or FORMATTED)
     */
    public void setMode(EditorMode mode) {
        // The button row is chosen from mode when the screen's setup runs, so a later switch
        // changes key handling and drawing but not which buttons exist.
        this.mode = mode;
        
        // Trigger JSON validation when switching to JSON mode
        if (mode == EditorMode.JSON) {
            // Validating right away fills jsonErrors, so errors appear in the first frame drawn in
            // JSON mode.
            validateJson();
        }
    }
    
    /**
     * Get the current editing mode
     */
    public EditorMode getMode() {
        return mode;
    }

    // Enhanced features
    private boolean showFormatHelp = false;
    /**
     * Popup state shared by tag and JSON completion: the popup is drawn and claims Up, Down, Tab,
     * Enter and Escape only while this flag is set and the option list is non-empty.
     */
    private boolean showAutocomplete = false;
    /**
     * Reassigned to a ten-element subList view when trimmed, so code must read the field each time
     * rather than keep an older reference to the list.
     */
    private List<String> autocompleteOptions = new ArrayList<>();
    /**
     * Kept inside the current option list by updateAutocompleteOptions and by the Up and Down
     * handlers.
     */
    private int autocompleteSelectedIndex = 0;
    /**
     * Text typed after the opening '<' in tag mode, or after the last double quote in JSON mode;
     * matching lowercases it.
     */
    private String autocompletePrefix = "";
    /**
     * Filled when '<' is typed over a selection: the selection is removed and completeAutocomplete
     * puts this text between the chosen opening and closing tag. Every path that closes the popup
     * resets it to null.
     */
    private String textToWrap = null; // Text to wrap when autocompleting with selection

    // Recent tags for autofill
    private final List<String> recentTags = new ArrayList<>();
    /**
     * recentTags is ordered most recent first with no duplicates and at most 10 entries;
     * addRecentTag keeps that shape.
     */
    private static final int MAX_RECENT_TAGS = 10;
    /**
     * Candidates for tag autocomplete. The link and a entries carry an empty href attribute, which
     * completeAutocomplete recognises by prefix and closes with the bare tag name.
     */
    private static final String[] ALL_TAGS = { "red", "blue", "green", "yellow", "gold",
            "aqua", "purple", "white", "gray", "black",
            "dark_red", "dark_blue", "dark_green", "dark_gray",
            "dark_aqua", "dark_purple", "bold", "italic",
            "underline", "strikethrough", "obfuscated", "link href=\"\"",
            "a href=\"\"", "reset" };

    // Templates
    private static final String[][] TEMPLATES = {
            { "Objective", "## <gold><bold>Objective</bold></gold>\n" +
                    "<gray>Complete the following tasks:</gray>\n\n" +
                    "• <green>Task 1</green>\n" +
                    "• <green>Task 2</green>\n" +
                    "• <green>Task 3</green>" },
            { "Warning", "<yellow><bold>⚠ Warning</bold></yellow>\n" +
                    "<red>This quest is dangerous!</red>" },
            { "Reward", "<aqua><bold>🎁 Reward</bold></aqua>\n" +
                    "<gold>1000 Gold</gold>\n" +
                    "<green>Experience Points</green>" },
            { "Lore", "<italic><gray>Long ago, in a distant land...</gray></italic>" },
            { "Tips", "<blue><bold>💡 Tip</bold></blue>\n" +
                    "<gray>Use the right tool for the job!</gray>" },
            { "Requirements", "<red><bold>Requirements:</bold></red>\n" +
                    "<gray>• Level 10+</gray>\n" +
                    "<gray>• Iron Pickaxe</gray>" },
            { "Story", "<dark_purple><italic>\"The ancient texts speak of...\"</italic></dark_purple>\n\n" +
                    "<gray>Your journey begins here.</gray>" }
    };

    /**
     * While this panel is shown, Escape, arrows, Enter and digits 1-9 reach it before the shortcut
     * and editing handlers.
     */
    private boolean showTemplates = false;
    private int selectedTemplateIndex = 0;
    
    // Find & Replace
    private boolean showFindReplace = false;
    /**
     * Filled directly by the character handler while the dialog is open, trimmed from the end by
     * Backspace, and seeded from the selection by Ctrl+F or Ctrl+H.
     */
    private String findText = "";
    private String replaceText = "";
    /**
     * Line of the last Find Next match; replaceSelection refuses to act while it is -1 and resets
     * it after replacing, so each Replace needs a fresh Find Next first.
     */
    private int findResultLine = -1;
    private int findResultCol = -1;
    private boolean findFieldFocused = true; // true = find field, false = replace field
    
    // Live preview
    private boolean showLivePreview = false;
    
    // Tag library browser
    private boolean showTagLibrary = false;
    /**
     * Pixel offset subtracted from the tag library's row positions, clamped by the scroll handler
     * to between 0 and 600 minus the panel height.
     */
    private int tagLibraryScroll = 0;
    
    // Color picker
    private boolean showColorPicker = false;
    /**
     * Presets as 24-bit RGB without alpha; drawing ORs in an opaque alpha byte and insertHexColor
     * formats the value as six hex digits.
     */
    private static final ColorInfo[] COMMON_COLORS = {
        new ColorInfo(0x000000, "Black"),
        new ColorInfo(0xFFFFFF, "White"),
        new ColorInfo(0xFF5555, "Red"),
        new ColorInfo(0x55FF55, "Green"),
        new ColorInfo(0x5555FF, "Blue"),
        new ColorInfo(0xFFFF55, "Yellow"),
        new ColorInfo(0xFF55FF, "Magenta"),
        new ColorInfo(0x55FFFF, "Cyan"),
        new ColorInfo(0xFFAA00, "Orange"),
        new ColorInfo(0xAA00AA, "Purple"),
        new ColorInfo(0x555555, "Gray"),
        new ColorInfo(0xAAAAAA, "Light Gray"),
        new ColorInfo(0xAA0000, "Dark Red"),
        new ColorInfo(0x00AA00, "Dark Green"),
        new ColorInfo(0x0000AA, "Dark Blue"),
        new ColorInfo(0xAAAA00, "Dark Yellow")
    };
    private int selectedColorIndex = 0;
    
    // Advanced color picker state
    private float pickerHue = 0f;          // 0..1
    private float pickerSat = 1f;          // 0..1
    private float pickerVal = 1f;          // 0..1 (brightness)
    private boolean dragPickerSV = false;  // dragging saturation/brightness
    private boolean dragPickerHue = false; // dragging hue
    // Cached picker geometry for event handling
    private int pickerSVX, pickerSVY, pickerSVSize;
    /**
     * Written by renderColorPicker every frame and read by the press and drag handlers, so the
     * square and hue bar respond only after the picker has been drawn at the current screen size.
     */
    private int pickerHueX, pickerHueY, pickerHueW, pickerHueH;
    
    /**
     * Pairs a 24-bit RGB value with a label for the preset swatches.
     */
    private static class ColorInfo {
        int color;
        String name;
        ColorInfo(int color, String name) {
            this.color = color;
            this.name = name;
        }
    }

    /**
     * Wrapped line representation
     */
    private static class WrappedLine {
        int logicalLine; // Which logical line this belongs to
        String text; // The segment text
        int startCol; // Starting column in the logical line
        int endCol; // Ending column in the logical line

        /**
         * The column range is half-open: text equals the logical line's substring(startCol,
         * endCol). Cursor lookups accept col == endCol, so a cursor at a wrap boundary matches the
         * earlier segment first.
         */
        WrappedLine(int logicalLine, String text, int startCol, int endCol) {
            this.logicalLine = logicalLine;
            this.text = text;
            this.startCol = startCol;
            this.endCol = endCol;
        }
    }

    /**
     * Get wrapped lines for display
     * 
     * @param maxWidth Available width for text
     * @return List of wrapped line segments
     */
    private List<WrappedLine> getWrappedLines(int maxWidth) {
        // Produces the visual rows for the whole document in order, each logical line giving one
        // or more rows, so these indices are what scroll and hit-testing count. The list returned
        // by f_96547_.m_92923_ only decides whether a line is broken; the break points come from
        // summing per-character widths, which keeps each row tied to exact column ranges.
        List<WrappedLine> wrapped = new ArrayList<>();

        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);

            if (line.isEmpty()) {
                // Empty lines still get a row, so a blank line takes vertical space and can hold
                // the cursor.
                wrapped.add(new WrappedLine(i, "", 0, 0));
                continue;
            }

            // Split line into multiple segments that fit width
            // Account for line number gutter (~30px)
            int availableWidth = maxWidth - 30;
            List<FormattedCharSequence> segments = this.f_96547_.m_92923_(Component.m_237113_(line), availableWidth);

            // When the width test yields zero or one piece, the line stays a single row spanning
            // all of its columns.
            if (segments.isEmpty()) {
                wrapped.add(new WrappedLine(i, line, 0, line.length()));
                continue;
            }

            if (segments.size() == 1) {
                wrapped.add(new WrappedLine(i, line, 0, line.length()));
            } else {
                // Line needs wrapping - use character-based approximation
                int startCol = 0;
                // Greedy fill: characters are added while their summed widths fit. Example: with
                // 6-pixel characters and availableWidth 20, three characters fit (18), the fourth
                // would reach 24, so the row ends at column 3 and the next row starts there.
                while (startCol < line.length()) {
                    int endCol = startCol;
                    int currentWidth = 0;

                    // Find how many characters fit in this segment
                    while (endCol < line.length()) {
                        char c = line.charAt(endCol);
                        int charWidth = this.f_96547_.m_92895_(String.valueOf(c));

                        // The endCol > startCol test keeps at least one character per row even
                        // when one glyph is wider than the available width, so the outer loop
                        // always advances.
                        if (currentWidth + charWidth > availableWidth && endCol > startCol) {
                            break;
                        }

                        currentWidth += charWidth;
                        endCol++;
                    }

                    // Ensure we always make progress
                    if (endCol == startCol) {
                        endCol = Math.min(startCol + 1, line.length());
                    }

                    String segment = line.substring(startCol, endCol);
                    wrapped.add(new WrappedLine(i, segment, startCol, endCol));

                    startCol = endCol;
                }
            }
        }

        return wrapped;
    }

    @Override
    protected void m_7856_() {
        // Builds the bottom button row 32 pixels above the lower edge, placed at fixed offsets
        // from the horizontal centre; which middle buttons appear depends on mode at this moment.
        super.m_7856_();

        int btnY = this.f_96544_ - 32;
        int centerX = this.f_96543_ / 2;

        // Main action buttons
        this.m_142416_(Button
                .m_253074_(Component.m_237113_("Done"), b -> {
                    // Joining with \n is the inverse of the constructor's split, so an untouched
                    // document returns the starting text unchanged, with null input coming back as
                    // the empty string.
                    callback.accept(String.join("\n", lines));
                    if (f_96541_ != null) {
                        f_96541_.m_91152_(parent);
                    }
                })
                .m_252987_(centerX - 216, btnY, 45, 20)
                .m_253136_());

        // Preview button
        this.m_142416_(Button
                .m_253074_(Component.m_237113_("Preview"), b -> showLivePreview = !showLivePreview)
                .m_252987_(centerX - 165, btnY, 55, 20)
                .m_253136_());

        // Mode-specific buttons
        if (mode == EditorMode.JSON) {
            // JSON mode buttons
            this.m_142416_(Button
                    .m_253074_(Component.m_237113_("Validate"), b -> validateJson())
                    .m_252987_(centerX - 105, btnY, 60, 20)
                    .m_253136_());

            this.m_142416_(Button
                    .m_253074_(Component.m_237113_("Format"), b -> formatJson())
                    .m_252987_(centerX - 40, btnY, 55, 20)
                    .m_253136_());

            this.m_142416_(Button
                    .m_253074_(Component.m_237113_("Minify"), b -> minifyJson())
                    .m_252987_(centerX + 20, btnY, 50, 20)
                    .m_253136_());
        } else {
            // Text mode buttons
            this.m_142416_(Button
                    .m_253074_(Component.m_237113_("Templates"), b -> {
                        // Opening or closing the template panel resets its highlight to the first
                        // entry.
                        showTemplates = !showTemplates;
                        selectedTemplateIndex = 0;
                    })
                    .m_252987_(centerX - 105, btnY, 65, 20)
                    .m_253136_());

            // Color picker button
            this.m_142416_(Button
                    .m_253074_(Component.m_237113_("Colors"), b -> {
                        showColorPicker = !showColorPicker;
                        selectedColorIndex = 0;
                    })
                    .m_252987_(centerX - 35, btnY, 50, 20)
                    .m_253136_());

            // Image picker button
            this.m_142416_(Button
                    .m_253074_(Component.m_237113_("Images"), b -> openImagePicker())
                    .m_252987_(centerX + 20, btnY, 50, 20)
                    .m_253136_());
        }

        // Tag library browser button (available in both modes)
        this.m_142416_(Button
                .m_253074_(Component.m_237113_("Help"), b -> {
                    // Help toggles the tag library and forces showFormatHelp off so only one copy
                    // of the library is drawn; reopening starts at the top.
                    showTagLibrary = !showTagLibrary;
                    showFormatHelp = false; // Close old help
                    if (showTagLibrary) {
                        tagLibraryScroll = 0;
                    }
                })
                .m_252987_(centerX + 75, btnY, 40, 20)
                .m_253136_());

        // Cancel button
        this.m_142416_(Button
                .m_253074_(Component.m_237113_("Cancel"), b -> {
                    if (f_96541_ != null) {
                        f_96541_.m_91152_(parent);
                    }
                })
                .m_252987_(centerX + 120, btnY, 45, 20)
                .m_253136_());

    }

    // Undo/redo helpers
    private void takeSnapshot() {
        // Records an undo step only when the joined text differs from lastSnapshot: the old text
        // is pushed, the new text becomes lastSnapshot, and redo history is discarded because it
        // no longer follows from the current text. Callers change lines first and call this
        // afterwards.
        String current = String.join("\n", lines);
        if (!current.equals(lastSnapshot)) {
            undoStack.push(lastSnapshot);
            lastSnapshot = current;
            redoStack.clear();

            // Limit undo stack size
            if (undoStack.size() > 100) {
                // Stack extends Vector, so remove(0) drops the oldest entry at the bottom and the
                // depth stays at 100.
                undoStack.remove(0);
            }
        }
    }

    /**
     * Moves the current state onto the redo stack and restores the newest undo entry; the cursor
     * is only clamped into the restored text, not moved back to where the edit happened.
     */
    private void undo() {
        if (!undoStack.isEmpty()) {
            redoStack.push(lastSnapshot);
            lastSnapshot = undoStack.pop();
            restoreFromSnapshot(lastSnapshot);
        }
    }

    /**
     * Mirror of undo: the current state goes back onto the undo stack and the newest redo entry is
     * restored.
     */
    private void redo() {
        if (!redoStack.isEmpty()) {
            undoStack.push(lastSnapshot);
            lastSnapshot = redoStack.pop();
            restoreFromSnapshot(lastSnapshot);
        }
    }

    private void restoreFromSnapshot(String snapshot) {
        lines.clear();
        if (!snapshot.isEmpty()) {
            String[] split = snapshot.split("\n", -1);
            for (String line : split) {
                lines.add(line);
            }
        }
        if (lines.isEmpty()) {
            lines.add("");
        }
        cursorLine = Math.min(cursorLine, lines.size() - 1);
        cursorCol = Math.min(cursorCol, lines.get(cursorLine).length());
        clearSelection();
    }

    private void clearSelection() {
        selStartLine = selStartCol = selEndLine = selEndCol = -1;
    }

    /**
     * Only the line fields are tested; the code sets columns together with their lines.
     */
    private boolean hasSelection() {
        return selStartLine >= 0 && selEndLine >= 0;
    }

    /**
     * Normalises anchor and end so start precedes end: on different lines each column follows its
     * line, on one line the smaller column starts. Example: anchor (3,5) and end (1,2) give start
     * (1,2), end (3,5); anchor (2,8) and end (2,3) give columns 3..8. Multi-line results put \n
     * between lines, matching the document's own join.
     */
    private String getSelectedText() {
        if (!hasSelection())
            return "";

        int startL = Math.min(selStartLine, selEndLine);
        int startC = selStartLine < selEndLine ? selStartCol
                : (selStartLine > selEndLine ? selEndCol : Math.min(selStartCol, selEndCol));
        int endL = Math.max(selStartLine, selEndLine);
        int endC = selStartLine < selEndLine ? selEndCol
                : (selStartLine > selEndLine ? selStartCol : Math.max(selStartCol, selEndCol));

        if (startL == endL) {
            return lines.get(startL).substring(startC, endC);
        }

        StringBuilder sb = new StringBuilder();
        sb.append(lines.get(startL).substring(startC)).append("\n");
        for (int i = startL + 1; i < endL; i++) {
            sb.append(lines.get(i)).append("\n");
        }
        sb.append(lines.get(endL).substring(0, endC));
        return sb.toString();
    }

    /**
     * Uses the same normalisation, joins the text before the start column with the text after the
     * end column onto the start line, and removes the lines in between along with the end line.
     * The cursor lands at the start position; callers record the undo step themselves.
     */
    private void deleteSelection() {
        if (!hasSelection())
            return;

        int startL = Math.min(selStartLine, selEndLine);
        int startC = selStartLine < selEndLine ? selStartCol
                : (selStartLine > selEndLine ? selEndCol : Math.min(selStartCol, selEndCol));
        int endL = Math.max(selStartLine, selEndLine);
        int endC = selStartLine < selEndLine ? selEndCol
                : (selStartLine > selEndLine ? selStartCol : Math.max(selStartCol, selEndCol));

        if (startL == endL) {
            String line = lines.get(startL);
            lines.set(startL, line.substring(0, startC) + line.substring(endC));
        } else {
            String firstPart = lines.get(startL).substring(0, startC);
            String lastPart = lines.get(endL).substring(endC);
            lines.set(startL, firstPart + lastPart);

            // Removing from the highest index down keeps each remaining index valid while the list
            // shrinks; ascending removal would skip every other line.
            for (int i = endL; i > startL; i--) {
                lines.remove(i);
            }
        }

        cursorLine = startL;
        cursorCol = startC;
        clearSelection();
    }

    /**
     * The anchor goes to the document start and the end to the end of the last line; the cursor
     * itself does not move.
     */
    private void selectAll() {
        selStartLine = 0;
        selStartCol = 0;
        selEndLine = lines.size() - 1;
        selEndCol = lines.get(selEndLine).length();
    }

    /**
     * Draws one frame: title and mode help line, the editor box (half width when the preview is
     * on), each visible wrapped row with gutter, selection, text, tag underlines and blinking
     * cursor, then the status line and JSON errors. Overlays follow in a fixed order, so later
     * panels paint over earlier ones and autocomplete lands on top.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);

        // Title (use custom title if set, otherwise default)
        Component displayTitle = customTitle != null ? customTitle : this.f_96539_;
        g.m_280653_(this.f_96547_, displayTitle, this.f_96543_ / 2, 12, 0xFFFFFFFF);

        // Help text - mode-specific
        if (mode == EditorMode.JSON) {
            g.m_280137_(this.f_96547_,
                    "§7Ctrl+S=Save | Ctrl+Shift+F=Format | Ctrl+Shift+M=Minify | Ctrl+Shift+V=Validate",
                    this.f_96543_ / 2, 24, 0xFF888888);
        } else {
            g.m_280137_(this.f_96547_,
                    "§7Ctrl+B/I/U=Bold/Italic/Underline | Ctrl+F=Find | Ctrl+Shift+F=Format | Ctrl+[/]=Navigate",
                    this.f_96543_ / 2, 24, 0xFF888888);
        }

        // Editor area
        int textX = 20;
        int textY = 44;
        // With the preview on, each box is half the screen width minus 30 pixels. The press, drag
        // and findVisualLineForCursor code repeat this formula, so all copies must change
        // together.
        int textW = showLivePreview ? (this.f_96543_ / 2 - 30) : (this.f_96543_ - 40);
        // 88 pixels are kept free: 44 above for title and help line, 44 below for the status line
        // and the button row.
        int textH = this.f_96544_ - 88;

        // Border
        g.m_280509_(textX - 2, textY - 2, textX + textW + 2, textY + textH + 2, 0xFF000000);
        g.m_280509_(textX, textY, textX + textW, textY + textH, 0xFF1A1A1A);

        // Enable scissor clipping for editor area
        g.m_280588_(textX, textY, textX + textW, textY + textH);

        // Fixed row height in pixels, shared with hit-testing, ensureCursorVisible and
        // autocomplete placement.
        int lineHeight = 10;
        
        // Get wrapped lines for display
        List<WrappedLine> wrappedLines = getWrappedLines(textW);
        
        // Calculate which visual lines to show
        int startVisualLine = scroll;
        // Whole rows only. Example: a screen height of 300 gives textH 212 and 21 visible rows.
        int maxVisibleLines = textH / lineHeight;
        int endVisualLine = Math.min(wrappedLines.size(), startVisualLine + maxVisibleLines);

        for (int visualIdx = startVisualLine; visualIdx < endVisualLine; visualIdx++) {
            WrappedLine wrapped = wrappedLines.get(visualIdx);
            // Rows start 4 pixels below the box top and step down by the row height from the first
            // scrolled row.
            int ly = textY + 4 + (visualIdx - startVisualLine) * lineHeight;

            int logicalLine = wrapped.logicalLine;
            String fullLine = lines.get(logicalLine);
            String displayText = wrapped.text; // Get the portion to display

            // Check if this is the first visual line of this logical line
            boolean isFirstSegmentOfLine = (visualIdx == 0) || 
                                          (wrappedLines.get(visualIdx - 1).logicalLine != logicalLine);

            // Highlight current logical line (cursor could be on any of its wrapped segments)
            if (logicalLine == cursorLine && !hasSelection()) {
                // The current-line band is painted for all rows of the line at once while drawing
                // its first row; the y test skips rows of that line that fall outside the box.
                if (isFirstSegmentOfLine) {
                    // Highlight all segments of this line
                    int segmentCount = 0;
                    for (int k = visualIdx; k < wrappedLines.size() && wrappedLines.get(k).logicalLine == logicalLine; k++) {
                        int highlightY = textY + 4 + (k - startVisualLine) * lineHeight;
                        if (highlightY >= textY && highlightY < textY + textH) {
                            g.m_280509_(textX, highlightY - 1, textX + textW, highlightY + lineHeight - 1, 0x40FFFFFF);
                        }
                        segmentCount++;
                    }
                }
            }

            // Draw line number (only on first segment)
            if (isFirstSegmentOfLine) {
                // Line numbers are 1-based and padded to three characters; continuation rows get a
                // marker instead so wrapped text is not read as a new line.
                String lineNum = String.format("%3d ", logicalLine + 1);
                g.m_280488_(this.f_96547_, lineNum, textX + 4, ly, 0xFF666666);
            } else {
                // Draw a marker for wrapped continuation
                g.m_280488_(this.f_96547_, "  » ", textX + 4, ly, 0xFF444444);
            }

            // Draw selection highlight
            if (hasSelection()) {
                // The normalised selection is re-derived for each row, then mapped into this row's
                // startCol..endCol window and clipped to the row text.
                int startL = Math.min(selStartLine, selEndLine);
                int startC = selStartLine < selEndLine ? selStartCol
                        : (selStartLine > selEndLine ? selEndCol : Math.min(selStartCol, selEndCol));
                int endL = Math.max(selStartLine, selEndLine);
                int endC = selStartLine < selEndLine ? selEndCol
                        : (selStartLine > selEndLine ? selStartCol : Math.max(selStartCol, selEndCol));

                if (logicalLine >= startL && logicalLine <= endL) {
                    // Calculate which part of this wrapped segment is selected
                    int segmentStartCol = wrapped.startCol;
                    int segmentEndCol = wrapped.endCol;
                    
                    int selStartInSegment = 0;
                    int selEndInSegment = displayText.length();
                    
                    // Example: selection columns 5..25 on one line wrapped into columns 0..12 and
                    // 12..30 highlights row positions 5..12 on the first row and 0..13 on the
                    // second, which is columns 12..25.
                    if (logicalLine == startL && logicalLine == endL) {
                        // Selection starts and ends on same line
                        if (startC >= segmentStartCol && startC <= segmentEndCol) {
                            selStartInSegment = startC - segmentStartCol;
                        } else if (startC < segmentStartCol) {
                            selStartInSegment = 0;
                        } else {
                            selStartInSegment = displayText.length();
                        }
                        
                        if (endC >= segmentStartCol && endC <= segmentEndCol) {
                            selEndInSegment = endC - segmentStartCol;
                        } else if (endC < segmentStartCol) {
                            selEndInSegment = 0;
                        } else {
                            selEndInSegment = displayText.length();
                        }
                    } else if (logicalLine == startL) {
                        // Selection starts on this line
                        if (startC >= segmentStartCol && startC <= segmentEndCol) {
                            selStartInSegment = startC - segmentStartCol;
                        } else if (startC < segmentStartCol) {
                            selStartInSegment = 0;
                        } else {
                            selStartInSegment = displayText.length();
                        }
                        selEndInSegment = displayText.length();
                    } else if (logicalLine == endL) {
                        // Selection ends on this line
                        selStartInSegment = 0;
                        if (endC >= segmentStartCol && endC <= segmentEndCol) {
                            selEndInSegment = endC - segmentStartCol;
                        } else if (endC < segmentStartCol) {
                            selEndInSegment = 0;
                        } else {
                            selEndInSegment = displayText.length();
                        }
                    }
                    
                    // Highlight edges come from the measured width of the row text before and
                    // inside the selection, so they follow glyph widths; rows outside the range
                    // end with start not below end and draw nothing.
                    if (selStartInSegment < selEndInSegment) {
                        String beforeSel = displayText.substring(0, Math.min(selStartInSegment, displayText.length()));
                        String selText = displayText.substring(Math.min(selStartInSegment, displayText.length()), 
                                                                Math.min(selEndInSegment, displayText.length()));
                        int selX1 = textX + 30 + this.f_96547_.m_92895_(beforeSel);
                        int selX2 = selX1 + this.f_96547_.m_92895_(selText);
                        g.m_280509_(selX1, ly - 1, selX2, ly + lineHeight - 1, 0x803A5A9A);
                    }
                }
            }

            // Draw text
            g.m_280488_(this.f_96547_, displayText, textX + 30, ly, 0xFFFFFFFF);
            
            // Highlight errors in first segment of line
            if (isFirstSegmentOfLine) {
                // Matching opening and closing tags needs the whole logical line, so the check
                // runs once per logical line, from its first row.
                highlightTagErrors(g, fullLine, logicalLine, textX + 30, ly, lineHeight);
            }

            // Draw cursor on this visual line segment
            if (logicalLine == cursorLine && (System.currentTimeMillis() / 500) % 2 == 0) {
                // Check if cursor falls within this wrapped segment
                int cursorPosInLine = cursorCol;
                // The cursor blinks with a 500 ms half-period. A column equal to the row's endCol
                // also matches, so a cursor at the end of the line is drawn after its last
                // character.
                if (cursorPosInLine >= wrapped.startCol && cursorPosInLine <= wrapped.endCol) {
                    int cursorPosInSegment = cursorPosInLine - wrapped.startCol;
                    String textBeforeCursor = displayText.substring(0, Math.min(cursorPosInSegment, displayText.length()));
                    int cursorX = textX + 30 + this.f_96547_.m_92895_(textBeforeCursor);
                    g.m_280509_(cursorX, ly - 1, cursorX + 1, ly + lineHeight - 2, 0xFFFFFFFF);
                }
            }
        }
        
        // Disable scissor
        g.m_280618_();

        // Stats
        String info = String.format("Line %d/%d | Col %d | %d chars",
                cursorLine + 1, lines.size(), cursorCol + 1,
                String.join("\n", lines).length());
        // Line and column are shown 1-based; the character count includes the \n separators, so it
        // equals the length of the text Done would return.
        g.m_280488_(this.f_96547_, info, textX, textY + textH + 4, 0xFFAAAAAA);
        
        // Render JSON errors if in JSON mode and there are errors
        if (mode == EditorMode.JSON && !jsonErrors.isEmpty()) {
            // JSON errors go 250 pixels right of the status line, one font line apart.
            int errorX = textX + 250;
            int errorY = textY + textH + 4;
            for (String error : jsonErrors) {
                g.m_280488_(this.f_96547_, error, errorX, errorY, 0xFFFF4444);
                errorY += this.f_96547_.f_92710_;
            }
        }
        
        // Render tag library browser if visible
        if (showTagLibrary) {
            renderTagLibrary(g);
        }

        // Render help overlay if visible
        if (showFormatHelp) {
            renderFormatHelp(g);
        }

        // Render templates if visible
        if (showTemplates) {
            renderTemplates(g);
        }
        
        // Render color picker if visible
        if (showColorPicker) {
            renderColorPicker(g);
        }
        
        // Render live preview if visible
        if (showLivePreview) {
            renderLivePreview(g);
        }
        
        // Render find & replace if visible
        if (showFindReplace) {
            renderFindReplace(g, mouseX, mouseY);
        }

        // Render autocomplete if visible
        if (showAutocomplete && !autocompleteOptions.isEmpty()) {
            renderAutocomplete(g);
        }
    }

    /**
     * Highlight unclosed or mismatched tags in a line
     */
    private void highlightTagErrors(GuiGraphics g, String line, int lineNum, int x, int y, int lineHeight) {
        // Simple tag tracking for error detection
        Stack<TagInfo> openTags = new Stack<>();
        // Scans one logical line with a stack of open tags: an opening tag is pushed, a closing
        // tag matching the top pops it, any other closing tag gets a red underline, and tags still
        // open at the end get orange underlines. The stack is local to the call, so a tag opened
        // on one line and closed on another is marked on both.
        int i = 0;

        while (i < line.length()) {
            if (line.charAt(i) == '<') {
                // closePos > i treats a '<' with no later '>' as plain text and steps past it.
                int closePos = line.indexOf('>', i);
                if (closePos > i) {
                    String tag = line.substring(i + 1, closePos);
                    boolean isClosing = tag.startsWith("/");
                    String fullTag = isClosing ? tag.substring(1) : tag;
                    // The tag name is the text before any whitespace or '=', so <link href="x">
                    // gives link while <#FF0000> keeps #FF0000, which the test below then skips.
                    String tagName = fullTag.split("\\s+")[0].split("=")[0]; // Get tag name before attributes
                    boolean isSelfClosing = fullTag.endsWith("/");

                    // Ignore single tags, link tags, hex colors and self-closing tags
                    if (tagName.equals("link") || tagName.equals("a") || tagName.equals("reset") ||
                            tagName.startsWith("#") || tagName.equals("img") || isSelfClosing) {
                        // These tags need no partner, so they are neither pushed nor reported.
                        i = closePos + 1;
                        continue;
                    }

                    if (isClosing) {
                        // Closing tag - check if it matches the most recent open tag
                        if (!openTags.isEmpty() && openTags.peek().name.equals(tagName)) {
                            // Valid match - pop the stack
                            openTags.pop();
                        } else {
                            // Unmatched closing tag - draw underline
                            int tagX = x + this.f_96547_.m_92895_(line.substring(0, i));
                            // The underline starts at the measured width of the text before the
                            // tag and sits on the row's bottom pixel.
                            int tagW = this.f_96547_.m_92895_(line.substring(i, closePos + 1));
                            g.m_280509_(tagX, y + lineHeight - 2, tagX + tagW, y + lineHeight - 1, 0xFFFF0000); // Red
                        }
                    } else {
                        // Opening tag (not self-closing) - track for closing
                        openTags.push(new TagInfo(tagName, i));
                    }

                    i = closePos + 1;
                } else {
                    i++;
                }
            } else {
                i++;
            }
        }

        // Any tags still in the stack are unclosed - mark them
        for (TagInfo info : openTags) {
            // The orange underline spans only the width of <name>, not any attributes the original
            // tag carried.
            int tagX = x + this.f_96547_.m_92895_(line.substring(0, info.pos));
            int tagW = this.f_96547_.m_92895_("<" + info.name + ">");
            g.m_280509_(tagX, y + lineHeight - 2, tagX + tagW, y + lineHeight - 1, 0xFFFFAA00); // Orange
        }
    }

    /**
     * Name and character offset of an opening tag, used to place its underline when it is never
     * closed.
     */
    private static class TagInfo {
        String name;
        int pos;

        TagInfo(String name, int pos) {
            this.name = name;
            this.pos = pos;
        }
    }

    /**
     * Render autocomplete suggestions
     */
    private void renderAutocomplete(GuiGraphics g) {
        // Panel height is 14 pixels per option plus 4 padding, capped at 144, enough for the ten
        // options updateAutocompleteOptions keeps.
        int panelW = 200;
        int itemH = 14;
        int panelH = Math.min(autocompleteOptions.size() * itemH + 4, 144); // Max 10 items

        // Position near cursor (simplified - just below current line)
        int textX = 20;
        int textY = 44;
        int lineHeight = 10;
        
        // Calculate X position based on cursor column
        String currentLine = cursorLine < lines.size() ? lines.get(cursorLine) : "";
        String textBeforeCursor = currentLine.substring(0, Math.min(cursorCol, currentLine.length()));
        // X follows the measured width of the cursor line's text before the cursor; y counts
        // logical lines down from scroll.
        int cursorPixelX = textX + 30 + this.f_96547_.m_92895_(textBeforeCursor);
        
        // Position panel below cursor
        int panelX = cursorPixelX;
        int panelY = textY + 4 + (cursorLine - scroll) * lineHeight + lineHeight;
        
        // Ensure panel stays on screen
        panelX = Math.max(10, Math.min(panelX, this.f_96543_ - panelW - 10));
        panelY = Math.max(textY, Math.min(panelY, this.f_96544_ - panelH - 60));

        // Draw background
        g.m_280509_(panelX, panelY, panelX + panelW, panelY + panelH, 0xF0000000);
        g.m_280509_(panelX, panelY, panelX + panelW, panelY + 1, 0xFF888888);

        int y = panelY + 2;
        for (int i = 0; i < autocompleteOptions.size(); i++) {
            String option = autocompleteOptions.get(i);
            boolean selected = i == autocompleteSelectedIndex;

            if (selected) {
                g.m_280509_(panelX + 2, y, panelX + panelW - 2, y + itemH, 0xFF3A5A7A);
            }

            // Options are stored without angle brackets; they are added only here for display.
            g.m_280488_(this.f_96547_, "<" + option + ">", panelX + 4, y + 3,
                    selected ? 0xFFFFFFFF : 0xFFCCCCCC);

            y += itemH;
        }

        // Help text below autocomplete
        g.m_280488_(this.f_96547_, "§7Tab/Enter to complete", panelX + 4, panelY + panelH + 2, 0xFF888888);
    }

    /**
     * Render comprehensive tag library browser
     */
    private void renderTagLibrary(GuiGraphics g) {
        // A fixed-width panel on the right whose content is clipped below a 20-pixel header and
        // shifted up by tagLibraryScroll. Rows use running y steps of 12 after a heading, 10
        // between entries and 14 before the next heading, so adding rows means adjusting these and
        // perhaps the 600-pixel estimate in the scroll handler.
        int panelW = 380;
        int panelH = this.f_96544_ - 80;
        int panelX = this.f_96543_ - panelW - 10;
        int panelY = 40;

        // Background
        g.m_280509_(panelX, panelY, panelX + panelW, panelY + panelH, 0xF0000000);
        g.m_280509_(panelX, panelY, panelX + panelW, panelY + 1, 0xFF888888);
        g.m_280509_(panelX, panelY + panelH - 1, panelX + panelW, panelY + panelH, 0xFF888888);
        
        // Draw scroll indicator at top
        g.m_280488_(this.f_96547_, "§7Scroll ▲▼", panelX + panelW - 60, panelY + 6, 0xFF888888);
        
        // Enable scissor for scrollable content
        g.m_280588_(panelX, panelY + 20, panelX + panelW, panelY + panelH);

        int x = panelX + 8;
        // Subtracting the scroll offset lifts every row by the same amount; 20 pixels of scroll
        // moves the title 20 pixels up under the clip.
        int y = panelY + 20 - tagLibraryScroll; // Apply scroll
        
        // Title
        g.m_280488_(this.f_96547_, "§l§eComplete Tag Library", x, y, 0xFFFFFFFF);
        y += 16;

        // Shortcuts
        g.m_280488_(this.f_96547_, "§l§6Keyboard Shortcuts:", x, y, 0xFFFFAA00);
        y += 12;
        g.m_280488_(this.f_96547_, "§7Ctrl+B/I/U §f- Bold/Italic/Underline", x + 4, y, 0xFFCCCCCC);
        y += 10;
        g.m_280488_(this.f_96547_, "§7Ctrl+F §f- Find text", x + 4, y, 0xFFCCCCCC);
        y += 10;
        g.m_280488_(this.f_96547_, "§7Ctrl+H §f- Find & Replace", x + 4, y, 0xFFCCCCCC);
        y += 10;
        g.m_280488_(this.f_96547_, "§7Ctrl+Shift+F §f- Auto-format", x + 4, y, 0xFFCCCCCC);
        y += 10;
        g.m_280488_(this.f_96547_, "§7Ctrl+Shift+M §f- Convert Markdown", x + 4, y, 0xFFCCCCCC);
        y += 10;
        g.m_280488_(this.f_96547_, "§7Ctrl+[/] §f- Navigate tags", x + 4, y, 0xFFCCCCCC);
        y += 14;

        // Basic Colors
        g.m_280488_(this.f_96547_, "§l§6Basic Colors:", x, y, 0xFFFFAA00);
        y += 12;
        g.m_280488_(this.f_96547_, "§c<red> §9<blue> §a<green> §e<yellow>", x + 4, y, 0xFFCCCCCC);
        y += 10;
        g.m_280488_(this.f_96547_, "§6<gold> §b<aqua> §d<purple> §f<white>", x + 4, y, 0xFFCCCCCC);
        y += 10;
        g.m_280488_(this.f_96547_, "§7<gray> §8<dark_gray> §0<black>", x + 4, y, 0xFFCCCCCC);
        y += 14;

        // Dark Colors
        g.m_280488_(this.f_96547_, "§l§6Dark Colors:", x, y, 0xFFFFAA00);
        y += 12;
        g.m_280488_(this.f_96547_, "§4<dark_red> §1<dark_blue> §2<dark_green>", x + 4, y, 0xFFCCCCCC);
        y += 10;
        g.m_280488_(this.f_96547_, "§3<dark_aqua> §5<dark_purple>", x + 4, y, 0xFFCCCCCC);
        y += 14;

        // Formatting
        g.m_280488_(this.f_96547_, "§l§6Formatting:", x, y, 0xFFFFAA00);
        y += 12;
        g.m_280488_(this.f_96547_, "§l<bold> §o<italic> §n<underline>", x + 4, y, 0xFFCCCCCC);
        y += 10;
        g.m_280488_(this.f_96547_, "§m<strikethrough> §k<obfuscated>", x + 4, y, 0xFFCCCCCC);
        y += 10;
        g.m_280488_(this.f_96547_, "§7<reset> §f- Clears all formatting", x + 4, y, 0xFFCCCCCC);
        y += 14;

        // Hex colors
        g.m_280488_(this.f_96547_, "§l§6Hex Colors:", x, y, 0xFFFFAA00);
        y += 12;
        g.m_280488_(this.f_96547_, "§7<#FF5733>Custom color</#FF5733>", x + 4, y, 0xFFCCCCCC);
        y += 10;
        g.m_280488_(this.f_96547_, "§7Use Colors button for picker", x + 4, y, 0xFF888888);
        y += 14;

        // Links
        g.m_280488_(this.f_96547_, "§l§6Links:", x, y, 0xFFFFAA00);
        y += 12;
        g.m_280488_(this.f_96547_, "§9<link href=\"url\">text</link>", x + 4, y, 0xFFCCCCCC);
        y += 10;
        g.m_280488_(this.f_96547_, "§9<a href=\"url\">text</a>", x + 4, y, 0xFFCCCCCC);
        y += 10;
        g.m_280488_(this.f_96547_, "§7Opens in browser when clicked", x + 4, y, 0xFF888888);
        y += 14;
        
        // Images
        g.m_280488_(this.f_96547_, "§l§6Images:", x, y, 0xFFFFAA00);
        y += 12;
        g.m_280488_(this.f_96547_, "§7<img src=\"path\" width=\"200\" height=\"15\"/>", x + 4, y, 0xFFCCCCCC);
        y += 10;
        g.m_280488_(this.f_96547_, "§7Supports FTB Quest format too", x + 4, y, 0xFF888888);
        y += 10;
        g.m_280488_(this.f_96547_, "§7{image:path width:200 height:15}", x + 4, y, 0xFF888888);
        y += 14;
        
        // Markdown
        g.m_280488_(this.f_96547_, "§l§6Markdown (Ctrl+Shift+M):", x, y, 0xFFFFAA00);
        y += 12;
        g.m_280488_(this.f_96547_, "§7## Header §f→ Bold gold header", x + 4, y, 0xFFCCCCCC);
        y += 10;
        g.m_280488_(this.f_96547_, "§7**text** §f→ <bold>text</bold>", x + 4, y, 0xFFCCCCCC);
        y += 10;
        g.m_280488_(this.f_96547_, "§7*text* §f→ <italic>text</italic>", x + 4, y, 0xFFCCCCCC);
        y += 10;
        g.m_280488_(this.f_96547_, "§7[text](url) §f→ Link", x + 4, y, 0xFFCCCCCC);
        y += 10;
        g.m_280488_(this.f_96547_, "§7- item §f→ • Bullet point", x + 4, y, 0xFFCCCCCC);
        y += 14;

        // Examples
        g.m_280488_(this.f_96547_, "§l§6Examples:", x, y, 0xFFFFAA00);
        y += 12;
        g.m_280488_(this.f_96547_, "§7<red><bold>Important!</bold></red>", x + 4, y, 0xFFCCCCCC);
        y += 10;
        g.m_280488_(this.f_96547_, "§7<gold>Reward: <green>100 Gold</green></gold>", x + 4, y, 0xFFCCCCCC);
        y += 10;
        g.m_280488_(this.f_96547_, "§7<italic><gray>Flavor text...</gray></italic>", x + 4, y, 0xFFCCCCCC);
        y += 14;
        
        // Pro tips
        g.m_280488_(this.f_96547_, "§l§6Pro Tips:", x, y, 0xFFFFAA00);
        y += 12;
        g.m_280488_(this.f_96547_, "§7• Use Templates for quick start", x + 4, y, 0xFF888888);
        y += 10;
        g.m_280488_(this.f_96547_, "§7• Nest tags for combinations", x + 4, y, 0xFF888888);
        y += 10;
        g.m_280488_(this.f_96547_, "§7• Recent tags appear first in autocomplete", x + 4, y, 0xFF888888);
        y += 10;
        g.m_280488_(this.f_96547_, "§7• Ctrl+Shift+F auto-indents tags", x + 4, y, 0xFF888888);
        y += 10;
        g.m_280488_(this.f_96547_, "§7• Red/orange underlines show errors", x + 4, y, 0xFF888888);
        y += 10;
        g.m_280488_(this.f_96547_, "§7• Preview button shows live formatting", x + 4, y, 0xFF888888);
        y += 10;

        // Disable scissor
        g.m_280618_();
    }

    /**
     * Render format help overlay (shows the tag library)
     */
    private void renderFormatHelp(GuiGraphics g) {
        renderTagLibrary(g);
    }

    /**
     * Render quest description templates
     */
    private void renderTemplates(GuiGraphics g) {
        // A centred panel sized from the template count: 16 pixels per entry plus 40 for title and
        // hints, so 7 templates make it 152 pixels tall.
        int panelW = 350;
        int itemH = 16;
        int panelH = TEMPLATES.length * itemH + 40;
        int panelX = (this.f_96543_ / 2) - (panelW / 2);
        int panelY = (this.f_96544_ / 2) - (panelH / 2);

        // Background
        g.m_280509_(panelX, panelY, panelX + panelW, panelY + panelH, 0xF0000000);
        g.m_280509_(panelX, panelY, panelX + panelW, panelY + 1, 0xFF888888);
        g.m_280509_(panelX, panelY + panelH - 1, panelX + panelW, panelY + panelH, 0xFF888888);

        int x = panelX + 8;
        int y = panelY + 8;

        // Title
        g.m_280488_(this.f_96547_, "§l§eQuest Description Templates", x, y, 0xFFFFFFFF);
        y += 16;
        
        // Instructions
        g.m_280488_(this.f_96547_, "§7Select a template to insert", x, y, 0xFF888888);
        y += 16;

        // Template list
        for (int i = 0; i < TEMPLATES.length; i++) {
            boolean selected = i == selectedTemplateIndex;
            String name = TEMPLATES[i][0];
            
            // Highlight selected
            if (selected) {
                g.m_280509_(panelX + 4, y - 2, panelX + panelW - 4, y + itemH - 2, 0xFF3A5A7A);
            }
            
            // Entries are numbered from 1 to match the digit keys, which the key handler maps to
            // zero-based indices.
            g.m_280488_(this.f_96547_, (i + 1) + ". " + name, x, y, selected ? 0xFFFFFFFF : 0xFFCCCCCC);
            y += itemH;
        }

        // Instructions
        y += 8;
        g.m_280488_(this.f_96547_, "§7Use number keys (1-" + TEMPLATES.length + ") or arrows + Enter", x, y, 0xFF888888);
    }

    /**
     * Insert a template at cursor position
     */
    private void insertTemplate(int index) {
        // Out-of-range indices are ignored, so digit keys past the template count do nothing here.
        if (index < 0 || index >= TEMPLATES.length)
            return;

        String template = TEMPLATES[index][1];
        // With -1, a template ending in \n would add an empty final line rather than lose it.
        String[] templateLines = template.split("\n", -1);

        // Delete selection if any
        if (hasSelection()) {
            deleteSelection();
        }

        String currentLine = lines.get(cursorLine);
        String before = currentLine.substring(0, Math.min(cursorCol, currentLine.length()));
        String after = currentLine.substring(Math.min(cursorCol, currentLine.length()));

        if (templateLines.length == 1) {
            // Single line - insert inline
            lines.set(cursorLine, before + templateLines[0] + after);
            cursorCol += templateLines[0].length();
        } else {
            // Multi-line - insert as new lines
            lines.set(cursorLine, before + templateLines[0]);

            // Middle template lines go in as whole lines; the first joins the text before the
            // cursor and the last takes the text after it. Example: cursor at column 2 of "abcd"
            // with the two-line Warning template gives "ab<yellow>..." then "<red>...</red>cd",
            // with the cursor just before "cd".
            for (int i = 1; i < templateLines.length - 1; i++) {
                lines.add(cursorLine + i, templateLines[i]);
            }

            lines.add(cursorLine + templateLines.length - 1,
                    templateLines[templateLines.length - 1] + after);

            cursorLine += templateLines.length - 1;
            cursorCol = templateLines[templateLines.length - 1].length();
        }

        // The panel closes before the undo step is recorded and the cursor scrolled into view.
        showTemplates = false;
        takeSnapshot();
        ensureCursorVisible();
    }

    /**
     * Render advanced color picker with hue/saturation/brightness controls
     */
    private void renderColorPicker(GuiGraphics g) {
        // A centred 460x340 panel laid out top-down: saturation/brightness square, vertical hue
        // bar, preview swatch with hex, RGB and HSV readouts, then two rows of eight presets. The
        // square and bar positions go into fields here, so the mouse handlers always test against
        // what was last drawn.
        int panelW = 460;
        int panelH = 340;
        int panelX = (this.f_96543_ / 2) - (panelW / 2);
        int panelY = (this.f_96544_ / 2) - (panelH / 2);

        // Background
        g.m_280509_(panelX, panelY, panelX + panelW, panelY + panelH, 0xF0000000);
        g.m_280509_(panelX, panelY, panelX + panelW, panelY + 1, 0xFF888888);
        g.m_280509_(panelX, panelY + panelH - 1, panelX + panelW, panelY + panelH, 0xFF888888);

        int x = panelX + 8;
        int y = panelY + 8;

        // Title
        g.m_280488_(this.f_96547_, "§l§eColor Picker", x, y, 0xFFFFFFFF);
        y += 14;

        // Layout:
        // Left: Saturation/Brightness square (with hue background)
        // Right: Hue slider (vertical)
        pickerSVSize = 180; // square size
        pickerSVX = panelX + 12;
        pickerSVY = y;
        drawColorPickerSVSquare(g, pickerSVX, pickerSVY, pickerSVSize);

        pickerHueW = 18;
        pickerHueH = pickerSVSize;
        pickerHueX = pickerSVX + pickerSVSize + 12;
        pickerHueY = pickerSVY;
        drawColorPickerHueSlider(g, pickerHueX, pickerHueY, pickerHueW, pickerHueH);

        // Current color preview with hex and RGB readout
        int previewX = pickerHueX + pickerHueW + 16;
        int previewY = pickerSVY;
        int previewSize = 60;

        int[] rgb = hsvToRgb(pickerHue, pickerSat, pickerVal);
        // The preview color is the current HSV converted to 0-255 channels and packed as ARGB with
        // full alpha.
        int color = 0xFF000000 | (rgb[0] << 16) | (rgb[1] << 8) | rgb[2];

        // Draw preview with checkerboard for alpha (not used, but visually nice)
        g.m_280509_(previewX + 2, previewY + 2, previewX + previewSize + 2, previewY + previewSize + 2, 0x80000000);
        drawCheckerboard(g, previewX, previewY, previewSize, previewSize);
        g.m_280509_(previewX, previewY, previewX + previewSize, previewY + previewSize, color);
        drawBorder(g, previewX, previewY, previewSize, previewSize);

        // The hex readout uses the same six digits insertCurrentPickerColor writes into the tag,
        // so the shown value is the inserted one.
        g.m_280488_(this.f_96547_, String.format("#%02X%02X%02X", rgb[0], rgb[1], rgb[2]), previewX, previewY + previewSize + 6, 0xFFFFFFFF);
        g.m_280488_(this.f_96547_, String.format("RGB: %d,%d,%d", rgb[0], rgb[1], rgb[2]), previewX, previewY + previewSize + 18, 0xFFCCCCCC);
        g.m_280488_(this.f_96547_, String.format("HSV: %.0f°,%.0f%%,%.0f%%", pickerHue * 360f, pickerSat * 100f, pickerVal * 100f), previewX, previewY + previewSize + 30, 0xFFCCCCCC);

        // Draw selection crosshair on SV square
        int svCX = (int)(pickerSVX + pickerSat * pickerSVSize);
        // Saturation maps to x and brightness to y with brightness 1 at the top, the inverse of
        // updatePickerSV. Example: saturation 0.5 and brightness 0.25 in a 180-pixel square put
        // the crosshair 90 across and 135 down.
        int svCY = (int)(pickerSVY + (1f - pickerVal) * pickerSVSize);
        g.m_280509_(svCX - 4, svCY - 4, svCX + 5, svCY + 5, 0xFF000000);
        g.m_280509_(svCX - 3, svCY - 3, svCX + 4, svCY + 4, 0xFFFFFFFF);
        g.m_280509_(svCX - 1, svCY - 1, svCX + 2, svCY + 2, 0xFF000000);

        // Draw selector on hue slider
        int hueCY = (int)(pickerHueY + pickerHue * pickerHueH);
        // The hue marker sits at hue times bar height from the top, hue 0 at the top edge.
        g.m_280509_(pickerHueX - 3, hueCY - 2, pickerHueX + pickerHueW + 3, hueCY + 3, 0xFF000000);
        g.m_280509_(pickerHueX - 2, hueCY - 1, pickerHueX + pickerHueW + 2, hueCY + 2, 0xFFFFFFFF);

        // Common presets row (compact)
        y = pickerSVY + pickerSVSize + 12;
        g.m_280488_(this.f_96547_, "§7Presets:", x, y, 0xFFCCCCCC);
        y += 12;
        int swatchSize = 24;
        for (int i = 0; i < Math.min(16, COMMON_COLORS.length); i++) {
            // Swatches wrap after eight per row, with i / 8 picking the row; the press handler
            // rebuilds this grid from the same numbers.
            int sx = x + 4 + (i % 8) * (swatchSize + 4);
            int sy = y + (i / 8) * (swatchSize + 4);
            int presetColor = COMMON_COLORS[i].color | 0xFF000000;
            g.m_280509_(sx, sy, sx + swatchSize, sy + swatchSize, presetColor);
            // Border
            g.m_280509_(sx, sy, sx + swatchSize, sy + 1, 0xFF666666);
            g.m_280509_(sx, sy + swatchSize - 1, sx + swatchSize, sy + swatchSize, 0xFF666666);
            g.m_280509_(sx, sy, sx + 1, sy + swatchSize, 0xFF666666);
            g.m_280509_(sx + swatchSize - 1, sy, sx + swatchSize, sy + swatchSize, 0xFF666666);
        }
        y += (swatchSize * 2) + 16;

        // Instructions
        g.m_280488_(this.f_96547_, "§7Click color wheel or presets | Enter to insert | ESC to close", x, y, 0xFF888888);
    }

    /**
     * Draw a Saturation/Brightness square for a given hue
     */
    private void drawColorPickerSVSquare(GuiGraphics g, int x, int y, int size) {
        // Fill with an approximation by drawing small columns
        // Columns = saturation, rows = brightness; fill with hue
        int stepsX = size / 2; // performance optimization (2px per step)
        // Saturation varies across columns two pixels wide (90 for a 180 square) and brightness
        // down every pixel row; each cell blends the column's top color (brightness 1) with its
        // bottom color. The bottom color is black because brightness 0 zeroes every channel, so
        // the blend simply scales the top color by t.
        for (int i = 0; i < stepsX; i++) {
            // Dividing by stepsX - 1 makes the last column reach full saturation 1.
            float s = (float) i / (stepsX - 1);
            // Top color (brightness=1) and bottom color (brightness=0)
            int[] top = hsvToRgb(pickerHue, s, 1f);
            int[] bottom = hsvToRgb(pickerHue, s, 0f);
            int colTop = 0xFF000000 | (top[0] << 16) | (top[1] << 8) | top[2];
            int colBottom = 0xFF000000 | (bottom[0] << 16) | (bottom[1] << 8) | bottom[2];
            // Integer column edges: with size 180 and 90 steps each column is exactly 2 pixels
            // wide with no gaps.
            int x1 = x + i * size / stepsX;
            int x2 = x + (i + 1) * size / stepsX;
            for (int j = 0; j < size; j++) {
                float t = 1f - (float) j / (size - 1); // 1 at top, 0 at bottom
                int r = (int)(((colTop >> 16) & 0xFF) * t + ((colBottom >> 16) & 0xFF) * (1 - t));
                int gg = (int)(((colTop >> 8) & 0xFF) * t + ((colBottom >> 8) & 0xFF) * (1 - t));
                int b = (int)((colTop & 0xFF) * t + (colBottom & 0xFF) * (1 - t));
                g.m_280509_(x1, y + j, x2, y + j + 1, 0xFF000000 | (r << 16) | (gg << 8) | b);
            }
        }
        // Border
        drawBorder(g, x, y, size, size);
    }

    /**
     * Draw hue slider (vertical)
     */
    private void drawColorPickerHueSlider(GuiGraphics g, int x, int y, int w, int h) {
        // One-pixel rows sweep hue from 0 to 1 at full saturation and brightness; hsvToRgb folds 1
        // back to 0, so both ends show the same red.
        for (int j = 0; j < h; j++) {
            float hue = (float) j / (h - 1);
            int[] rgb = hsvToRgb(hue, 1f, 1f);
            int col = 0xFF000000 | (rgb[0] << 16) | (rgb[1] << 8) | rgb[2];
            g.m_280509_(x, y + j, x + w, y + j + 1, col);
        }
        drawBorder(g, x, y, w, h);
    }

    /**
     * A one-pixel frame two pixels outside the box, leaving a one-pixel gap so the frame never
     * covers the content.
     */
    private void drawBorder(GuiGraphics g, int x, int y, int w, int h) {
        g.m_280509_(x - 2, y - 2, x + w + 2, y - 1, 0xFF888888);
        g.m_280509_(x - 2, y + h + 1, x + w + 2, y + h + 2, 0xFF888888);
        g.m_280509_(x - 2, y - 1, x - 1, y + h + 1, 0xFF888888);
        g.m_280509_(x + w + 1, y - 1, x + w + 2, y + h + 1, 0xFF888888);
    }

    /**
     * Tiles of 4 pixels alternate by the parity of tile column plus tile row; tiles at the right
     * and bottom edges are cut to the box.
     */
    private void drawCheckerboard(GuiGraphics g, int x, int y, int w, int h) {
        int s = 4;
        for (int yy = 0; yy < h; yy += s) {
            for (int xx = 0; xx < w; xx += s) {
                boolean dark = ((xx / s + yy / s) % 2 == 0);
                g.m_280509_(x + xx, y + yy, x + Math.min(xx + s, w), y + Math.min(yy + s, h), dark ? 0xFFAAAAAA : 0xFFDDDDDD);
            }
        }
    }

    /**
     * Six-sector conversion: h*6 picks a sector and f is the position inside it, while p, q and t
     * are the low, falling and rising channel levels. Example: h 0.5, s 1, v 1 gives sector 3 with
     * f 0, so r = p = 0, g = q = 1 and b = v = 1, which becomes 0,255,255.
     */
    private static int[] hsvToRgb(float h, float s, float v) {
        // h in [0,1), s,v in [0,1]
        h = (h % 1f + 1f) % 1f;
        int i = (int)(h * 6f);
        float f = h * 6f - i;
        float p = v * (1f - s);
        float q = v * (1f - f * s);
        float t = v * (1f - (1f - f) * s);
        float r = 0, g = 0, b = 0;
        switch (i % 6) {
            case 0 -> { r = v; g = t; b = p; }
            case 1 -> { r = q; g = v; b = p; }
            case 2 -> { r = p; g = v; b = t; }
            case 3 -> { r = p; g = q; b = v; }
            case 4 -> { r = t; g = p; b = v; }
            case 5 -> { r = v; g = p; b = q; }
        }
        // Adding 0.5 before truncation rounds each channel to the nearest integer.
        return new int[]{ (int)(r * 255f + 0.5f), (int)(g * 255f + 0.5f), (int)(b * 255f + 0.5f) };
    }

    /**
     * Insert hex color tags for selected color from palette
     */
    private void insertHexColor(int colorIndex) {
        // Wraps the selection, or nothing, in a <#RRGGBB>...</#RRGGBB> pair from the preset table,
        // leaving the cursor after the opening tag plus any wrapped text, just before the closing
        // tag.
        if (colorIndex < 0 || colorIndex >= COMMON_COLORS.length) return;
        
        int color = COMMON_COLORS[colorIndex].color;
        // %06X zero-pads the 24-bit value, so 0x00AA00 becomes <#00AA00>.
        String hexTag = String.format("<#%06X>", color);
        String closeTag = String.format("</#%06X>", color);
        
        String textToInsert = "";
        if (hasSelection()) {
            textToInsert = getSelectedText();
            deleteSelection();
        }
        
        String currentLine = lines.get(cursorLine);
        String before = currentLine.substring(0, Math.min(cursorCol, currentLine.length()));
        String after = currentLine.substring(Math.min(cursorCol, currentLine.length()));
        
        String insertion = hexTag + textToInsert + closeTag;
        lines.set(cursorLine, before + insertion + after);
        cursorCol += hexTag.length() + (textToInsert.isEmpty() ? 0 : textToInsert.length());
        // Text from a multi-line selection carries \n into this one entry; splitCursorLine turns
        // those breaks back into separate lines and moves the cursor onto the piece it falls in.
        splitCursorLine();
        
        showColorPicker = false;
        takeSnapshot();
    }
    
    /**
     * Insert hex color using current picker color
     */
    private void insertCurrentPickerColor() {
        // Same insertion as insertHexColor but from the picker's current HSV; the value is packed
        // without alpha so %06X yields exactly six digits.
        int[] rgb = hsvToRgb(pickerHue, pickerSat, pickerVal);
        int color = (rgb[0] << 16) | (rgb[1] << 8) | rgb[2];
        String hexTag = String.format("<#%06X>", color);
        String closeTag = String.format("</#%06X>", color);
        
        String textToInsert = "";
        if (hasSelection()) {
            textToInsert = getSelectedText();
            deleteSelection();
        }
        
        String currentLine = lines.get(cursorLine);
        String before = currentLine.substring(0, Math.min(cursorCol, currentLine.length()));
        String after = currentLine.substring(Math.min(cursorCol, currentLine.length()));
        
        String insertion = hexTag + textToInsert + closeTag;
        lines.set(cursorLine, before + insertion + after);
        cursorCol += hexTag.length() + (textToInsert.isEmpty() ? 0 : textToInsert.length());
        splitCursorLine();
        
        showColorPicker = false;
        takeSnapshot();
    }
    
    /**
     * Open image picker screen
     */
    private void openImagePicker() {
        // Hands f_96541_.m_91152_ an ImagePickerScreen built with this screen and a callback. The
        // callback inserts the returned tag at this screen's stored cursor, so it lands where the
        // cursor was when the picker opened.
        if (f_96541_ != null) {
            f_96541_.m_91152_(new ImagePickerScreen(this, imageTag -> {
                // Insert image tag at cursor
                String currentLine = lines.get(cursorLine);
                String before = currentLine.substring(0, Math.min(cursorCol, currentLine.length()));
                String after = currentLine.substring(Math.min(cursorCol, currentLine.length()));
                // The tag goes in as is, without splitting on \n, and any selection stays in
                // place.
                lines.set(cursorLine, before + imageTag + after);
                cursorCol += imageTag.length();
                takeSnapshot();
            }));
        }
    }
    
    /**
     * Render Find & Replace dialog
     */
    private void renderFindReplace(GuiGraphics g, int mouseX, int mouseY) {
        // The press handler recomputes this panel position, 300x110 centred and raised 50 pixels,
        // from the same formula.
        int panelW = 300;
        int panelH = 110;
        int panelX = (this.f_96543_ / 2) - (panelW / 2);
        int panelY = (this.f_96544_ / 2) - (panelH / 2) - 50;
        
        // Background
        g.m_280509_(panelX, panelY, panelX + panelW, panelY + panelH, 0xF0000000);
        g.m_280509_(panelX, panelY, panelX + panelW, panelY + 1, 0xFF888888);
        g.m_280509_(panelX, panelY + panelH - 1, panelX + panelW, panelY + panelH, 0xFF888888);
        
        int x = panelX + 8;
        int y = panelY + 8;
        
        // Title
        g.m_280488_(this.f_96547_, "§l§eFind & Replace", x, y, 0xFFFFFFFF);
        y += 16;
        
        // Find field
        g.m_280488_(this.f_96547_, "§7Find:", x, y, 0xFFCCCCCC);
        y += 12;
        int fieldX = x;
        int fieldY = y;
        // Fields are 200 pixels wide, leaving 100 for the buttons to their right.
        int fieldW = panelW - 100;
        
        boolean findFocused = findFieldFocused;
        g.m_280509_(fieldX, fieldY, fieldX + fieldW, fieldY + 14, findFocused ? 0xFF2A3A4A : 0xFF1A1A1A);
        g.m_280509_(fieldX, fieldY, fieldX + fieldW, fieldY + 1, findFocused ? 0xFF5A8ACA : 0xFF888888);
        // The placeholder shows only while a field is empty; since typing only appends and
        // Backspace only trims the end, the field cursor is drawn at the measured end of the text.
        g.m_280488_(this.f_96547_, findText.isEmpty() ? "§8Type to find..." : findText, fieldX + 2, fieldY + 3, 0xFFFFFFFF);
        
        // Blinking cursor in the focused field
        if (findFocused && (System.currentTimeMillis() / 500) % 2 == 0) {
            int cursorX = fieldX + 2 + this.f_96547_.m_92895_(findText);
            g.m_280509_(cursorX, fieldY + 2, cursorX + 1, fieldY + 12, 0xFFFFFFFF);
        }
        
        // Find button
        int btnX = fieldX + fieldW + 4;
        boolean findHovered = mouseX >= btnX && mouseX <= btnX + 90 && mouseY >= fieldY && mouseY <= fieldY + 14;
        g.m_280509_(btnX, fieldY, btnX + 90, fieldY + 14, findHovered ? 0xFF4A6A8A : 0xFF2A2A2A);
        g.m_280509_(btnX, fieldY, btnX + 90, fieldY + 1, 0xFF888888);
        g.m_280488_(this.f_96547_, "Find Next", btnX + 8, fieldY + 3, 0xFFFFFFFF);
        
        y += 18;
        
        // Replace field
        g.m_280488_(this.f_96547_, "§7Replace:", x, y, 0xFFCCCCCC);
        y += 12;
        fieldY = y;
        
        boolean replaceFocused = !findFieldFocused;
        g.m_280509_(fieldX, fieldY, fieldX + fieldW, fieldY + 14, replaceFocused ? 0xFF2A3A4A : 0xFF1A1A1A);
        g.m_280509_(fieldX, fieldY, fieldX + fieldW, fieldY + 1, replaceFocused ? 0xFF5A8ACA : 0xFF888888);
        g.m_280488_(this.f_96547_, replaceText.isEmpty() ? "§8Replace with..." : replaceText, fieldX + 2, fieldY + 3, 0xFFFFFFFF);
        
        // Blinking cursor in the focused field
        if (replaceFocused && (System.currentTimeMillis() / 500) % 2 == 0) {
            int cursorX = fieldX + 2 + this.f_96547_.m_92895_(replaceText);
            g.m_280509_(cursorX, fieldY + 2, cursorX + 1, fieldY + 12, 0xFFFFFFFF);
        }
        
        // Replace button
        btnX = fieldX + fieldW + 4;
        boolean replaceHovered = mouseX >= btnX && mouseX <= btnX + 40 && mouseY >= fieldY && mouseY <= fieldY + 14;
        g.m_280509_(btnX, fieldY, btnX + 40, fieldY + 14, replaceHovered ? 0xFF4A6A8A : 0xFF2A2A2A);
        g.m_280509_(btnX, fieldY, btnX + 40, fieldY + 1, 0xFF888888);
        g.m_280488_(this.f_96547_, "Replace", btnX + 2, fieldY + 3, 0xFFFFFFFF);
        
        // Replace All button
        int btnX2 = btnX + 44;
        boolean replaceAllHovered = mouseX >= btnX2 && mouseX <= btnX2 + 46 && mouseY >= fieldY && mouseY <= fieldY + 14;
        g.m_280509_(btnX2, fieldY, btnX2 + 46, fieldY + 14, replaceAllHovered ? 0xFF4A6A8A : 0xFF2A2A2A);
        g.m_280509_(btnX2, fieldY, btnX2 + 46, fieldY + 1, 0xFF888888);
        g.m_280488_(this.f_96547_, "All", btnX2 + 12, fieldY + 3, 0xFFFFFFFF);
        
        // Instructions
        g.m_280488_(this.f_96547_, "§7ESC=Close | Tab=Switch | Click fields/buttons", x, panelY + panelH - 12, 0xFF888888);
    }
    
    /**
     * Render live preview panel
     */
    private void renderLivePreview(GuiGraphics g) {
        // Preview occupies the right half of the screen; the editor shrinks to the left half
        int previewX = this.f_96543_ / 2 + 10;
        int previewY = 44;
        int previewW = this.f_96543_ / 2 - 30;
        int previewH = this.f_96544_ - 88;
        
        // Background
        g.m_280509_(previewX - 2, previewY - 2, previewX + previewW + 2, previewY + previewH + 2, 0xFF000000);
        g.m_280509_(previewX, previewY, previewX + previewW, previewY + previewH, 0xFF2A2A2A);
        
        // Title
        g.m_280488_(this.f_96547_, "§l§eLive Preview", previewX + 8, previewY + 8, 0xFFFFFFFF);
        
        // Enable scissor
        g.m_280588_(previewX, previewY + 24, previewX + previewW, previewY + previewH);
        
        // Render formatted text with images
        String fullText = String.join("\n", lines);
        // The whole document is parsed by TextFormatter.parseWithImages on every frame; any
        // exception shows an error line instead of ending the draw pass.
        if (!fullText.isEmpty()) {
            try {
                FormattedTextWithImages formatted = 
                    TextFormatter.parseWithImages(fullText);
                
                // Wrap and draw
                List<FormattedCharSequence> previewLines = 
                    this.f_96547_.m_92923_(formatted.getTextComponent(), previewW - 16);
                
                int totalLines = previewLines.size();
                // 32 pixels are kept for the title area and rows are 10 pixels tall.
                int visibleLines = (previewH - 32) / 10;
                
                // Use cursor position to auto-scroll preview (sync with editor)
                // Estimate which preview line corresponds to cursor line
                int estimatedPreviewLine = (int)((float)cursorLine / lines.size() * totalLines);
                int previewScroll = Math.max(0, Math.min(totalLines - visibleLines, 
                    estimatedPreviewLine - visibleLines / 2));
                
                int y = previewY + 28;
                int textStartY = y;
                for (int i = previewScroll; i < Math.min(previewLines.size(), previewScroll + visibleLines); i++) {
                    g.m_280648_(this.f_96547_, previewLines.get(i), previewX + 8, y, 0xFFFFFFFF);
                    y += 10;
                }
                
                // Render images overlay if present
                if (formatted.hasImages()) {
                    ImageRenderer.renderAllImages(g, formatted, previewX + 8, 
                        textStartY, previewW - 16, 10);
                }
                
                // Show scroll indicators if needed
                if (totalLines > visibleLines) {
                    g.m_280488_(this.f_96547_, "§7▲▼", previewX + previewW - 20, previewY + 8, 0xFF888888);
                }
            } catch (Exception e) {
                g.m_280488_(this.f_96547_, "§cFormatting error", previewX + 8, previewY + 28, 0xFFFF5555);
            }
        } else {
            g.m_280488_(this.f_96547_, "§7(Empty text)", previewX + 8, previewY + 28, 0xFF888888);
        }
        
        g.m_280618_();
    }

    /**
     * Character input: while the find dialog is open it fills the focused field, otherwise it
     * replaces any selection, inserts the character at the cursor and drives tag autocomplete.
     * Control characters other than \n are refused.
     */
    @Override
    public boolean m_5534_(char c, int modifiers) {
        if (c < 32 && c != '\n')
            return false;
        
        // Handle find & replace text input
        if (showFindReplace && c >= 32) {
            if (findFieldFocused) {
                findText += c;
            } else {
                replaceText += c;
            }
            return true;
        }

        // Check if we should wrap selected text in tags
        if (c == '<' && hasSelection()) {
            // Typing '<' over a selection keeps the selected text in textToWrap so the completed
            // tag can enclose it; any other character just replaces the selection.
            textToWrap = getSelectedText();
            deleteSelection();
            takeSnapshot();
        } else if (hasSelection()) {
            deleteSelection();
            takeSnapshot();
        }

        // Enforce max line length
        String line = lines.get(cursorLine);
        // A dropped character returns false with no snapshot; a selection already deleted above
        // stays deleted, with its own undo step.
        if (line.length() >= MAX_LINE_LENGTH)
            return false;

        // Insert character
        String before = line.substring(0, Math.min(cursorCol, line.length()));
        String after = line.substring(Math.min(cursorCol, line.length()));
        lines.set(cursorLine, before + c + after);
        // The cursor moves past the inserted character, which sets up the prefix lookup below.
        cursorCol++;

        // Trigger autocomplete for '<'
        if (c == '<') {
            // A fresh '<' restarts completion with an empty prefix, so recent tags come first and
            // the whole tag list follows.
            showAutocomplete = true;
            autocompletePrefix = "";
            updateAutocompleteOptions();
            autocompleteSelectedIndex = 0;
        } else if (showAutocomplete) {
            // Update autocomplete as typing continues
            updateAutocompletePrefix();

            // Close autocomplete if no matches
            if (autocompleteOptions.isEmpty()) {
                showAutocomplete = false;
                textToWrap = null;
            }
        }

        // Each typed character becomes its own undo step.
        takeSnapshot();

        return true;
    }

    /**
     * The prefix is the text between the nearest '<' at or left of the character before the cursor
     * and the cursor. Example: "a<bo" with cursor 4 finds '<' at 1, giving prefix "bo". At column
     * 0 the search starts from -1, finds nothing, and the popup closes.
     */
    private void updateAutocompletePrefix() {
        String line = lines.get(cursorLine);
        int searchStart = cursorCol - 1;

        // Find the < that started this tag
        int openBracket = line.lastIndexOf('<', searchStart);
        if (openBracket >= 0 && openBracket < cursorCol) {
            autocompletePrefix = line.substring(openBracket + 1, cursorCol);
            updateAutocompleteOptions();
        } else {
            showAutocomplete = false;
        }
    }

    /**
     * Case-insensitive prefix filter over recentTags and then ALL_TAGS, skipping tags already
     * taken from the recent set, capped at 10. The selected index is pulled back inside the new
     * size, or to 0 when nothing matches.
     */
    private void updateAutocompleteOptions() {
        autocompleteOptions.clear();
        String prefix = autocompletePrefix.toLowerCase();

        // Recent tags first (higher priority)
        List<String> matchingRecent = new ArrayList<>();
        for (String tag : recentTags) {
            if (tag.toLowerCase().startsWith(prefix)) {
                matchingRecent.add(tag);
            }
        }

        // Then all other tags
        List<String> matchingOthers = new ArrayList<>();
        for (String tag : ALL_TAGS) {
            if (tag.toLowerCase().startsWith(prefix) && !matchingRecent.contains(tag)) {
                matchingOthers.add(tag);
            }
        }

        // Combine: recent first, then others
        autocompleteOptions.addAll(matchingRecent);
        autocompleteOptions.addAll(matchingOthers);

        // Limit to 10 options
        if (autocompleteOptions.size() > 10) {
            // The field now refers to a ten-element view of the list just built.
            autocompleteOptions = autocompleteOptions.subList(0, 10);
        }

        if (autocompleteSelectedIndex >= autocompleteOptions.size()) {
            autocompleteSelectedIndex = Math.max(0, autocompleteOptions.size() - 1);
        }
    }

    /**
     * Replaces the text from the last '<' before the cursor up to the cursor with
     * <tag>content</tag> and puts the cursor after the opening tag plus any wrapped text. Example:
     * "x<bo" with cursor 4, choosing bold with nothing to wrap, gives "x<bold></bold>" and cursor
     * 1 + 4 + 2 = 7, between the tags.
     */
    private void completeAutocomplete() {
        if (!showAutocomplete || autocompleteOptions.isEmpty())
            return;

        String selected = autocompleteOptions.get(autocompleteSelectedIndex);
        String line = lines.get(cursorLine);

        // Find the tag being completed
        int openBracket = line.lastIndexOf('<', cursorCol - 1);
        if (openBracket >= 0) {
            String before = line.substring(0, openBracket);
            String after = line.substring(cursorCol);

            // Handle special cases like link tags
            String content = textToWrap != null ? textToWrap : "";
            boolean hasWrapText = textToWrap != null && !textToWrap.isEmpty();

            // Link entries carry href="" in their text, so the closing tag uses the name before
            // the first space and TEXT fills the body when nothing is wrapped; the cursor lands
            // after the opening tag, at the start of the body.
            if (selected.startsWith("link href=") || selected.startsWith("a href=")) {
                String tagName = selected.split(" ")[0]; // "link" or "a"
                String linkContent = hasWrapText ? textToWrap : "TEXT";
                lines.set(cursorLine, before + "<" + selected + ">" + linkContent + "</" + tagName + ">" + after);
                cursorCol = openBracket + selected.length() + 2; // Position cursor after the opening tag
            } else {
                // Regular tag
                lines.set(cursorLine, before + "<" + selected + ">" + content + "</" + selected + ">" + after);
                cursorCol = openBracket + selected.length() + 2 + (hasWrapText ? content.length() : 0);
            }

            // Wrapped text from a multi-line selection contains \n; splitting restores separate
            // lines before the undo step is taken.
            splitCursorLine();
            showAutocomplete = false;
            textToWrap = null;

            // Add to recent tags
            addRecentTag(selected);

            takeSnapshot();
        }
    }

    /**
     * Move-to-front list: an existing copy is removed, the tag goes in at index 0, and the entry
     * at index 10 is dropped once the list exceeds its cap.
     */
    private void addRecentTag(String tag) {
        // Remove if already exists
        recentTags.remove(tag);

        // Add to beginning
        recentTags.add(0, tag);

        // Limit size
        if (recentTags.size() > MAX_RECENT_TAGS) {
            recentTags.remove(MAX_RECENT_TAGS);
        }
    }

    /**
     * Auto-format document with consistent indentation
     */
    private void autoFormatDocument() {
        // Re-indents every line by two spaces per level from a running tag balance: a line
        // starting with </ is outdented before it is written, and afterwards the level moves by
        // its opening count minus its closing count, never below 0. Blank lines become empty and
        // leave the level alone. The line count is unchanged, so the cursor clamp only trims the
        // column.
        List<String> formattedLines = new ArrayList<>();
        int indentLevel = 0;
        String indent = "  "; // 2 spaces per level

        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                formattedLines.add("");
                continue;
            }

            // Decrease indent before closing tags at start of line
            if (trimmed.startsWith("</")) {
                indentLevel = Math.max(0, indentLevel - 1);
            }

            // Add indented line
            StringBuilder indentedLine = new StringBuilder();
            for (int i = 0; i < indentLevel; i++) {
                indentedLine.append(indent);
            }
            indentedLine.append(trimmed);
            formattedLines.add(indentedLine.toString());

            // Adjust indent by the balance of opening and closing tags
            int opens = countOccurrences(trimmed, "<") - countOccurrences(trimmed, "</");
            // Hex color tags and <reset> are left out of both counts so they never change the
            // indent. Example: "<gold>Reward <#FF0000>x</#FF0000>" has one counted open and no
            // counted close, raising the level by one for the following lines.
            int closes = countOccurrences(trimmed, "</") - countOccurrences(trimmed, "</#");

            indentLevel = Math.max(0, indentLevel + opens - closes);
        }

        // Replace lines
        lines.clear();
        lines.addAll(formattedLines);

        // Adjust cursor
        cursorLine = Math.min(cursorLine, lines.size() - 1);
        cursorCol = Math.min(cursorCol, lines.get(cursorLine).length());

        takeSnapshot();
    }

    /**
     * Counts non-overlapping matches of each pattern and sums them. For the single-character
     * pattern "<", positions that begin "<#" or "<reset>" are skipped, which is how the caller
     * keeps hex colors and reset out of its open count.
     */
    private int countOccurrences(String text, String... patterns) {
        int count = 0;
        for (String pattern : patterns) {
            int index = 0;
            while ((index = text.indexOf(pattern, index)) != -1) {
                // Don't count <reset> or <# as regular opens
                if (pattern.equals("<") && (text.indexOf("<#", index) == index ||
                        text.indexOf("<reset>", index) == index)) {
                    index++;
                    continue;
                }
                count++;
                index += pattern.length();
            }
        }
        return count;
    }

    /**
     * Find next occurrence of text
     */
    private void findNext(String searchText) {
        // Searches from one column past the cursor to the document end, then wraps to the top and
        // stops before the cursor column on the starting line; a match moves the cursor to its
        // start and selects it. No match leaves cursor and selection unchanged.
        if (searchText.isEmpty()) return;
        
        // Search from cursor position forward
        int startLine = cursorLine;
        // Starting one past the cursor lets repeated Enter presses step past the match just
        // selected. Example: in "ab ab" with the cursor at 0, searching "ab" starts at column 1
        // and selects columns 3..5.
        int startCol = cursorCol + 1;
        
        for (int i = startLine; i < lines.size(); i++) {
            String line = lines.get(i);
            // Only the starting line begins mid-line; a start column past the line end simply
            // finds nothing there.
            int col = (i == startLine) ? startCol : 0;
            
            int found = line.indexOf(searchText, col);
            if (found >= 0) {
                cursorLine = i;
                cursorCol = found;
                findResultLine = i;
                findResultCol = found;
                
                // Select the found text
                selStartLine = i;
                selStartCol = found;
                selEndLine = i;
                selEndCol = found + searchText.length();
                
                ensureCursorVisible();
                return;
            }
        }
        
        // Wrap around to beginning
        for (int i = 0; i <= startLine; i++) {
            String line = lines.get(i);
            int col = (i == startLine) ? 0 : 0;
            // On the starting line only matches that begin before the cursor column count during
            // the wrap, so the forward part is not searched twice.
            int maxCol = (i == startLine) ? startCol - 1 : line.length();
            
            int found = line.indexOf(searchText, col);
            if (found >= 0 && found < maxCol) {
                cursorLine = i;
                cursorCol = found;
                findResultLine = i;
                findResultCol = found;
                
                // Select the found text
                selStartLine = i;
                selStartCol = found;
                selEndLine = i;
                selEndCol = found + searchText.length();
                
                ensureCursorVisible();
                return;
            }
        }
    }
    
    /**
     * Replace selected text
     */
    private void replaceSelection(String replacement) {
        // Acts only on a selection after a successful find: the selection is deleted, the
        // replacement inserted at its start, and the cursor left after the replacement, with one
        // undo step.
        if (!hasSelection() || findResultLine < 0) return;
        
        // Delete selection and insert replacement
        deleteSelection();
        
        String line = lines.get(cursorLine);
        String before = line.substring(0, Math.min(cursorCol, line.length()));
        String after = line.substring(Math.min(cursorCol, line.length()));
        lines.set(cursorLine, before + replacement + after);
        cursorCol += replacement.length();
        
        clearSelection();
        findResultLine = -1;
        takeSnapshot();
    }
    
    /**
     * Replace all occurrences
     */
    private void replaceAll(String searchText, String replacement) {
        // String.replace is applied per line, so matches are literal and never span a line break.
        // An empty search is refused, since replacing an empty target inserts the replacement
        // between every character.
        if (searchText.isEmpty()) return;
        
        int count = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            String newLine = line.replace(searchText, replacement);
            if (!newLine.equals(line)) {
                lines.set(i, newLine);
                count++;
            }
        }
        
        // Only when some line changed is the selection dropped, the column clamped to a possibly
        // shorter line, and one undo step recorded for all the replacements together.
        if (count > 0) {
            clearSelection();
            cursorCol = Math.min(cursorCol, lines.get(cursorLine).length());
            takeSnapshot();
        }
    }
    
    /**
     * Convert basic markdown to formatting tags
     */
    private void convertMarkdownToTags() {
        // Rewrites each line on its own with passes in a fixed order: headers, bold, italic,
        // strikethrough, links, then bullets. Bold runs before italic so **x** is consumed first,
        // and the italic pattern also rejects stars touching another star. The line count is
        // unchanged.
        List<String> convertedLines = new ArrayList<>();
        
        for (String line : lines) {
            String converted = line;
            
            // Headers: ## -> <gold><bold>..., # -> <yellow><bold>...
            if (converted.startsWith("## ")) {
                // Headers are recognised only at the very start of a line with a following space;
                // ## is tested first because the # test would also match it.
                converted = "<gold><bold>" + converted.substring(3) + "</bold></gold>";
            } else if (converted.startsWith("# ")) {
                converted = "<yellow><bold>" + converted.substring(2) + "</bold></yellow>";
            }
            
            // Bold: **text** -> <bold>text</bold>
            converted = converted.replaceAll("\\*\\*(.+?)\\*\\*", "<bold>$1</bold>");
            
            // Italic: *text* -> <italic>text</italic>
            converted = converted.replaceAll("(?<!\\*)\\*([^*]+?)\\*(?!\\*)", "<italic>$1</italic>");
            
            // Strikethrough: ~~text~~ -> <strikethrough>text</strikethrough>
            converted = converted.replaceAll("~~(.+?)~~", "<strikethrough>$1</strikethrough>");
            
            // Links: [text](url) -> <link href="url">text</link>
            converted = converted.replaceAll("\\[(.+?)\\]\\((.+?)\\)", "<link href=\"$2\">$1</link>");
            
            // Bullet points: - item -> • item
            if (converted.trim().startsWith("- ")) {
                // Bullets are found after trimming, so indentation is dropped and the body is
                // wrapped in gray. Example: "  - **Key**" has already become "  -
                // <bold>Key</bold>" and ends as "• <gray><bold>Key</bold></gray>".
                converted = "• <gray>" + converted.trim().substring(2) + "</gray>";
            }
            
            convertedLines.add(converted);
        }
        
        lines.clear();
        lines.addAll(convertedLines);
        cursorLine = Math.min(cursorLine, lines.size() - 1);
        cursorCol = Math.min(cursorCol, lines.get(cursorLine).length());
        takeSnapshot();
    }
    
    /**
     * Jump to matching opening/closing tag
     */
    private void jumpToMatchingTag(boolean findOpening) {
        // Takes the tag at or near the cursor on its line, then walks lines backward or forward
        // with a depth stack of that tag name until its partner empties the stack, moving the
        // cursor to the partner's '<'. The direction depends on whether the tag closes and which
        // key was pressed. Names compare exactly, so a tag carrying attributes only matches the
        // same full text.
        String currentLine = lines.get(cursorLine);
        // lastIndexOf from the cursor column finds a '<' at or before the cursor; only when none
        // exists is the next '<' after the cursor used.
        int tagStart = currentLine.lastIndexOf('<', cursorCol);
        
        if (tagStart == -1) {
            // Search for next tag
            tagStart = currentLine.indexOf('<', cursorCol);
            if (tagStart == -1) return;
        }
        
        int tagEnd = currentLine.indexOf('>', tagStart);
        if (tagEnd == -1) return;
        
        String tag = currentLine.substring(tagStart + 1, tagEnd);
        boolean isClosing = tag.startsWith("/");
        String tagName = isClosing ? tag.substring(1) : tag;
        
        // Skip special tags
        if (tagName.equals("reset") || tagName.startsWith("#") || 
            tagName.startsWith("link") || tagName.startsWith("a href")) {
            // These tags have no partner, so nothing moves.
            return;
        }
        
        // Search for matching tag
        boolean searchBackward = (isClosing && findOpening) || (!isClosing && !findOpening);
        
        if (searchBackward) {
            // Search backward for opening tag
            Stack<String> stack = new Stack<>();
            stack.push(tagName);
            
            // The backward scan starts just left of the tag's '<' and on each earlier line from
            // its last character.
            int col = tagStart - 1;
            int line = cursorLine;
            
            while (line >= 0 && !stack.isEmpty()) {
                String searchLine = lines.get(line);
                
                while (col >= 0) {
                    if (searchLine.charAt(col) == '>') {
                        // Each '>' is paired with the nearest '<' before it, and scanning resumes
                        // left of that '<' so the tag's text is not rescanned.
                        int openPos = searchLine.lastIndexOf('<', col);
                        if (openPos >= 0) {
                            String foundTag = searchLine.substring(openPos + 1, col);
                            boolean foundIsClosing = foundTag.startsWith("/");
                            String foundName = foundIsClosing ? foundTag.substring(1) : foundTag;
                            
                            if (foundName.equals(tagName)) {
                                if (foundIsClosing) {
                                    stack.push(foundName);
                                } else {
                                    // The first push stands for the starting tag, so the first
                                    // same-name opening tag without its own closer empties the
                                    // stack. Example: from the last </b> in "<b><b></b></b>", the
                                    // inner </b> pushes, the inner <b> pops, and the outer <b>
                                    // empties the stack and becomes the target.
                                    stack.pop();
                                    if (stack.isEmpty()) {
                                        // Found match
                                        cursorLine = line;
                                        cursorCol = openPos;
                                        ensureCursorVisible();
                                        return;
                                    }
                                }
                            }
                            
                            col = openPos - 1;
                            continue;
                        }
                    }
                    col--;
                }
                
                line--;
                if (line >= 0) {
                    // An empty earlier line gets column -1, so its inner loop is skipped.
                    col = lines.get(line).length() - 1;
                }
            }
        } else {
            // Search forward for closing tag
            Stack<String> stack = new Stack<>();
            stack.push(tagName);
            
            // The forward scan starts just after the starting tag's '>' and restarts at column 0
            // on each following line.
            int col = tagEnd + 1;
            int line = cursorLine;
            
            while (line < lines.size() && !stack.isEmpty()) {
                String searchLine = lines.get(line);
                
                while (col < searchLine.length()) {
                    if (searchLine.charAt(col) == '<') {
                        int closePos = searchLine.indexOf('>', col);
                        // A '<' with no later '>' on the line is stepped over as text.
                        if (closePos > col) {
                            String foundTag = searchLine.substring(col + 1, closePos);
                            boolean foundIsClosing = foundTag.startsWith("/");
                            String foundName = foundIsClosing ? foundTag.substring(1) : foundTag;
                            
                            if (foundName.equals(tagName)) {
                                if (foundIsClosing) {
                                    stack.pop();
                                    if (stack.isEmpty()) {
                                        // Found match
                                        cursorLine = line;
                                        cursorCol = col;
                                        ensureCursorVisible();
                                        return;
                                    }
                                } else {
                                    stack.push(foundName);
                                }
                            }
                            
                            col = closePos + 1;
                            continue;
                        }
                    }
                    col++;
                }
                
                line++;
                col = 0;
            }
        }
    }
    
    /**
     * Wrap selection in tags
     */
    private void wrapSelectionInTag(String tagName) {
        // With a selection, the text is removed and put back inside <tag>...</tag>; without one an
        // empty pair is inserted. Either way the cursor ends right after the opening tag, the tag
        // joins the recent list, and one undo step is recorded.
        if (hasSelection()) {
            String selectedText = getSelectedText();
            deleteSelection();
            
            // Insert wrapped text
            String line = lines.get(cursorLine);
            String before = line.substring(0, Math.min(cursorCol, line.length()));
            String after = line.substring(Math.min(cursorCol, line.length()));
            
            String wrapped = "<" + tagName + ">" + selectedText + "</" + tagName + ">";
            lines.set(cursorLine, before + wrapped + after);
            cursorCol += tagName.length() + 2; // Position cursor inside tags
            // A multi-line selection brings \n into the line; the cursor sits before the first
            // break, so after splitting it stays on the first resulting line.
            splitCursorLine();
        } else {
            // No selection - just insert tags at cursor
            String line = lines.get(cursorLine);
            String before = line.substring(0, Math.min(cursorCol, line.length()));
            String after = line.substring(Math.min(cursorCol, line.length()));
            
            String tags = "<" + tagName + "></" + tagName + ">";
            lines.set(cursorLine, before + tags + after);
            cursorCol += tagName.length() + 2;
        }
        
        addRecentTag(tagName);
        clearSelection();
        takeSnapshot();
    }

    /**
     * Turns embedded \n characters in the cursor line into separate entries and maps the cursor
     * column into the piece it falls in. Example: "ab\ncd" with cursor 4 becomes ["ab", "cd"]; 4
     * is past "ab", so 3 (2 plus the break) is subtracted, leaving the cursor on the next line at
     * column 1.
     */
    private void splitCursorLine() {
        String[] parts = lines.get(cursorLine).split("\n", -1);
        if (parts.length == 1)
            return;
        int index = 0;
        int col = cursorCol;
        // A column equal to a piece's length stays on that piece, so a cursor right before a break
        // ends at the end of the earlier line.
        while (index < parts.length - 1 && col > parts[index].length()) {
            col -= parts[index].length() + 1;
            index++;
        }
        lines.set(cursorLine, parts[0]);
        for (int i = 1; i < parts.length; i++) {
            lines.add(cursorLine + i, parts[i]);
        }
        cursorLine += index;
        cursorCol = col;
    }

    /**
     * Key dispatch in priority order: the find dialog, template panel, color picker and
     * autocomplete popup each get first claim on their keys, then Ctrl shortcuts, then editing and
     * navigation, and anything left goes to the superclass. A branch that returns true hides the
     * key from later ones, so this order settles conflicts over keys such as Enter and Tab.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        boolean ctrl = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
        boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;

        // Find & Replace dialog
        if (showFindReplace) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                showFindReplace = false;
                return true;
            }
            
            // Tab only moves focus between the two fields while the dialog is open, and the
            // Tab-inserts-spaces branch below is skipped when showFindReplace is set.
            if (keyCode == GLFW.GLFW_KEY_TAB) {
                findFieldFocused = !findFieldFocused;
                return true;
            }
            
            if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
                if (findFieldFocused && !findText.isEmpty()) {
                    findText = findText.substring(0, findText.length() - 1);
                } else if (!findFieldFocused && !replaceText.isEmpty()) {
                    replaceText = replaceText.substring(0, replaceText.length() - 1);
                }
                return true;
            }
            
            // Other keys fall through to the handlers below while the dialog stays open.
            if (keyCode == GLFW.GLFW_KEY_ENTER) {
                // Find next
                findNext(findText);
                return true;
            }
        }

        // Templates screen
        if (showTemplates) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                showTemplates = false;
                return true;
            }

            if (keyCode == GLFW.GLFW_KEY_UP) {
                selectedTemplateIndex = Math.max(0, selectedTemplateIndex - 1);
                return true;
            }

            if (keyCode == GLFW.GLFW_KEY_DOWN) {
                selectedTemplateIndex = Math.min(TEMPLATES.length - 1, selectedTemplateIndex + 1);
                return true;
            }

            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                insertTemplate(selectedTemplateIndex);
                return true;
            }

            // Number keys for quick selection
            if (keyCode >= GLFW.GLFW_KEY_1 && keyCode <= GLFW.GLFW_KEY_9) {
                // Key 1 maps to the first template; keys past the template count fall through.
                int index = keyCode - GLFW.GLFW_KEY_1;
                if (index < TEMPLATES.length) {
                    insertTemplate(index);
                    return true;
                }
            }
        }
        
        // Color picker screen
        if (showColorPicker) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                showColorPicker = false;
                return true;
            }
            
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                // Insert current picker HSV color as hex
                insertCurrentPickerColor();
                return true;
            }
            
            // Number keys for preset quick selection
            if (keyCode >= GLFW.GLFW_KEY_1 && keyCode <= GLFW.GLFW_KEY_9) {
                // Keys 1-9 insert presets 0-8 and key 0 inserts preset 9 directly as hex tags,
                // without touching the picker's HSV.
                int index = keyCode - GLFW.GLFW_KEY_1;
                if (index < COMMON_COLORS.length) {
                    insertHexColor(index);
                    return true;
                }
            } else if (keyCode == GLFW.GLFW_KEY_0) {
                int index = 9;
                if (index < COMMON_COLORS.length) {
                    insertHexColor(index);
                    return true;
                }
            }
        }

        // Handle autocomplete navigation
        if (showAutocomplete && !autocompleteOptions.isEmpty()) {
            if (keyCode == GLFW.GLFW_KEY_UP) {
                autocompleteSelectedIndex = Math.max(0, autocompleteSelectedIndex - 1);
                return true;
            }

            if (keyCode == GLFW.GLFW_KEY_DOWN) {
                autocompleteSelectedIndex = Math.min(autocompleteOptions.size() - 1, autocompleteSelectedIndex + 1);
                return true;
            }

            // Completion uses the JSON or tag variant according to mode.
            if (keyCode == GLFW.GLFW_KEY_TAB || keyCode == GLFW.GLFW_KEY_ENTER) {
                if (mode == EditorMode.JSON) {
                    completeJsonAutocomplete();
                } else {
                    completeAutocomplete();
                }
                return true;
            }

            // Escape closes only the popup and forgets the text held for wrapping; what was
            // already typed stays in the line.
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                showAutocomplete = false;
                textToWrap = null;
                return true;
            }
        }

        // Keyboard shortcuts
        if (ctrl && !shift && keyCode == GLFW.GLFW_KEY_B) {
            // Ctrl+B: Bold
            wrapSelectionInTag("bold");
            return true;
        }

        if (ctrl && !shift && keyCode == GLFW.GLFW_KEY_I) {
            // Ctrl+I: Italic
            wrapSelectionInTag("italic");
            return true;
        }

        if (ctrl && !shift && keyCode == GLFW.GLFW_KEY_U) {
            // Ctrl+U: Underline
            wrapSelectionInTag("underline");
            return true;
        }

        if (ctrl && shift && keyCode == GLFW.GLFW_KEY_F) {
            // Ctrl+Shift+F: Format/Pretty document (or format JSON)
            if (mode == EditorMode.JSON) {
                formatJson();
            } else {
                autoFormatDocument();
            }
            return true;
        }

        if (ctrl && shift && keyCode == GLFW.GLFW_KEY_M) {
            // Ctrl+Shift+M: Minify JSON (or convert markdown)
            if (mode == EditorMode.JSON) {
                minifyJson();
            } else {
                convertMarkdownToTags();
            }
            return true;
        }

        // In other modes Ctrl+Shift+V falls through to the paste branch below, which tests only
        // ctrl.
        if (mode == EditorMode.JSON && ctrl && shift && keyCode == GLFW.GLFW_KEY_V) {
            // Ctrl+Shift+V: Validate JSON
            validateJson();
            return true;
        }

        if (ctrl && !shift && keyCode == GLFW.GLFW_KEY_F) {
            // Ctrl+F: Find
            showFindReplace = !showFindReplace;
            // Ctrl+F toggles the dialog and Ctrl+H always opens it; both focus the find field and
            // take the selection, possibly multi-line, as the search text.
            if (showFindReplace) {
                findFieldFocused = true;
                // If there's selected text, use it as initial search
                if (hasSelection()) {
                    findText = getSelectedText();
                }
            }
            return true;
        }
        
        if (ctrl && keyCode == GLFW.GLFW_KEY_H) {
            // Ctrl+H: Open Find & Replace
            showFindReplace = true;
            findFieldFocused = true;
            if (hasSelection()) {
                findText = getSelectedText();
            }
            return true;
        }
        
        if (ctrl && keyCode == GLFW.GLFW_KEY_LEFT_BRACKET) {
            // Ctrl+[: Jump to opening tag
            jumpToMatchingTag(true);
            return true;
        }
        
        if (ctrl && keyCode == GLFW.GLFW_KEY_RIGHT_BRACKET) {
            // Ctrl+]: Jump to closing tag
            jumpToMatchingTag(false);
            return true;
        }

        if (ctrl && keyCode == GLFW.GLFW_KEY_A) {
            // Ctrl+A: Select all
            selectAll();
            return true;
        }

        if (ctrl && keyCode == GLFW.GLFW_KEY_C) {
            // Ctrl+C: Copy
            if (hasSelection()) {
                // Copy leaves document and selection unchanged, so no undo step is taken.
                f_96541_.f_91068_.m_90911_(getSelectedText());
            }
            return true;
        }

        if (ctrl && keyCode == GLFW.GLFW_KEY_X) {
            // Ctrl+X: Cut
            if (hasSelection()) {
                f_96541_.f_91068_.m_90911_(getSelectedText());
                // Cut records an undo step only when a selection existed to remove.
                deleteSelection();
                takeSnapshot();
            }
            return true;
        }

        if (ctrl && keyCode == GLFW.GLFW_KEY_V) {
            // Ctrl+V: Paste
            String clipboard = f_96541_.f_91068_.m_90876_();
            // Pasting drops any selection, converts & and section-sign codes into tags, then
            // splices the text in like insertTemplate: the first piece after the text before the
            // cursor, the last piece before the text after it, middle pieces as whole lines, with
            // one undo step for the lot.
            if (clipboard != null && !clipboard.isEmpty()) {
                if (hasSelection()) {
                    deleteSelection();
                }
                
                // Convert old-style formatting codes to new tag-based format
                clipboard = convertFormattingCodes(clipboard);

                String[] pasteLines = clipboard.split("\n", -1);
                String currentLine = lines.get(cursorLine);
                String before = currentLine.substring(0, Math.min(cursorCol, currentLine.length()));
                String after = currentLine.substring(Math.min(cursorCol, currentLine.length()));

                if (pasteLines.length == 1) {
                    lines.set(cursorLine, before + pasteLines[0] + after);
                    cursorCol += pasteLines[0].length();
                } else {
                    lines.set(cursorLine, before + pasteLines[0]);

                    for (int i = 1; i < pasteLines.length - 1; i++) {
                        lines.add(cursorLine + i, pasteLines[i]);
                    }

                    // Example: pasting "x\ny" at column 1 of "ab" gives "ax" and "yb", with the
                    // cursor on the second line at column 1.
                    lines.add(cursorLine + pasteLines.length - 1, pasteLines[pasteLines.length - 1] + after);

                    cursorLine += pasteLines.length - 1;
                    cursorCol = pasteLines[pasteLines.length - 1].length();
                }

                takeSnapshot();
                ensureCursorVisible();
            }
            return true;
        }

        if (ctrl && !shift && keyCode == GLFW.GLFW_KEY_Z) {
            // Ctrl+Z: Undo
            undo();
            return true;
        }

        if (ctrl && (keyCode == GLFW.GLFW_KEY_Y || (shift && keyCode == GLFW.GLFW_KEY_Z))) {
            // Ctrl+Y or Ctrl+Shift+Z: Redo
            redo();
            return true;
        }

        // Navigation and editing
        if (keyCode == GLFW.GLFW_KEY_ENTER) {
            // Enter deletes any selection and splits the line at the cursor; the text after the
            // cursor moves to a new line and the cursor goes to its start. Example: "hello" at
            // column 2 becomes "he" and "llo".
            if (hasSelection()) {
                deleteSelection();
            }

            if (lines.size() >= MAX_LINES)
                return false;

            String line = lines.get(cursorLine);
            String before = line.substring(0, Math.min(cursorCol, line.length()));
            String after = line.substring(Math.min(cursorCol, line.length()));
            lines.set(cursorLine, before);
            lines.add(cursorLine + 1, after);
            cursorLine++;
            cursorCol = 0;
            clearSelection();
            // Breaking the line ends any tag completion in progress.
            showAutocomplete = false;
            textToWrap = null;
            takeSnapshot();
            ensureCursorVisible();
            return true;
        }

        // Backspace removes the selection if there is one; otherwise the character left of the
        // cursor; at column 0 it joins this line onto the end of the previous one, with the cursor
        // at the join point.
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            if (hasSelection()) {
                deleteSelection();
                takeSnapshot();
            } else if (cursorCol > 0) {
                String line = lines.get(cursorLine);
                String before = line.substring(0, cursorCol - 1);
                String after = line.substring(Math.min(cursorCol, line.length()));
                lines.set(cursorLine, before + after);
                cursorCol--;

                // Update autocomplete if active
                if (showAutocomplete) {
                    // Deleting inside a tag refilters the completions; with no '<' left before the
                    // cursor the popup closes.
                    updateAutocompletePrefix();
                    if (autocompleteOptions.isEmpty()) {
                        showAutocomplete = false;
                        textToWrap = null;
                    }
                }

                takeSnapshot();
            } else if (cursorLine > 0) {
                // Join with previous line
                String currentLine = lines.get(cursorLine);
                // The line is removed before the decrement, so the new cursorLine indexes the line
                // that receives the join.
                lines.remove(cursorLine);
                cursorLine--;
                String prevLine = lines.get(cursorLine);
                cursorCol = prevLine.length();
                lines.set(cursorLine, prevLine + currentLine);
                showAutocomplete = false;
                textToWrap = null;
                takeSnapshot();
                ensureCursorVisible();
            }
            return true;
        }

        // Delete mirrors Backspace forward: it removes the character at the cursor or, at the line
        // end, pulls the next line up; the cursor does not move.
        if (keyCode == GLFW.GLFW_KEY_DELETE) {
            if (hasSelection()) {
                deleteSelection();
                takeSnapshot();
            } else {
                String line = lines.get(cursorLine);
                if (cursorCol < line.length()) {
                    String before = line.substring(0, cursorCol);
                    String after = line.substring(Math.min(cursorCol + 1, line.length()));
                    lines.set(cursorLine, before + after);

                    // Update autocomplete if active
                    if (showAutocomplete) {
                        updateAutocompletePrefix();
                        if (autocompleteOptions.isEmpty()) {
                            showAutocomplete = false;
                            textToWrap = null;
                        }
                    }

                    takeSnapshot();
                } else if (cursorLine < lines.size() - 1) {
                    // Join with next line
                    String nextLine = lines.get(cursorLine + 1);
                    lines.remove(cursorLine + 1);
                    lines.set(cursorLine, line + nextLine);
                    showAutocomplete = false;
                    textToWrap = null;
                    takeSnapshot();
                }
            }
            return true;
        }

        // Shift+arrow keeps the anchor where the selection began and moves only the end to the new
        // cursor; without Shift the selection is cleared after the move. The column is clamped to
        // the new line's length and the wider column is not remembered.
        if (keyCode == GLFW.GLFW_KEY_UP) {
            if (shift && !hasSelection()) {
                selStartLine = cursorLine;
                selStartCol = cursorCol;
            }

            if (cursorLine > 0) {
                cursorLine--;
                cursorCol = Math.min(cursorCol, lines.get(cursorLine).length());
                ensureCursorVisible();
            }

            if (shift) {
                selEndLine = cursorLine;
                selEndCol = cursorCol;
            } else {
                clearSelection();
            }
            return true;
        }

        // Down works like Up, stopping at the last line.
        if (keyCode == GLFW.GLFW_KEY_DOWN) {
            if (shift && !hasSelection()) {
                selStartLine = cursorLine;
                selStartCol = cursorCol;
            }

            if (cursorLine < lines.size() - 1) {
                cursorLine++;
                cursorCol = Math.min(cursorCol, lines.get(cursorLine).length());
                ensureCursorVisible();
            }

            if (shift) {
                selEndLine = cursorLine;
                selEndCol = cursorCol;
            } else {
                clearSelection();
            }
            return true;
        }

        // Left and Right close the popup first unless it is showing options; while it is, moving
        // within the line refilters them instead, and crossing to another line closes it.
        if (keyCode == GLFW.GLFW_KEY_LEFT) {
            // Close autocomplete on cursor movement
            if (!showAutocomplete || autocompleteOptions.isEmpty()) {
                showAutocomplete = false;
                textToWrap = null;
            }

            if (shift && !hasSelection()) {
                selStartLine = cursorLine;
                selStartCol = cursorCol;
            }

            if (cursorCol > 0) {
                cursorCol--;

                // Update autocomplete if active
                if (showAutocomplete) {
                    updateAutocompletePrefix();
                    if (autocompleteOptions.isEmpty()) {
                        showAutocomplete = false;
                        textToWrap = null;
                    }
                }
            } else if (cursorLine > 0) {
                // At column 0 Left wraps to the end of the previous line.
                cursorLine--;
                cursorCol = lines.get(cursorLine).length();
                showAutocomplete = false;
                textToWrap = null;
                ensureCursorVisible();
            }

            if (shift) {
                selEndLine = cursorLine;
                selEndCol = cursorCol;
            } else {
                clearSelection();
            }
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_RIGHT) {
            // Close autocomplete on cursor movement
            if (!showAutocomplete || autocompleteOptions.isEmpty()) {
                showAutocomplete = false;
                textToWrap = null;
            }

            if (shift && !hasSelection()) {
                selStartLine = cursorLine;
                selStartCol = cursorCol;
            }

            String line = lines.get(cursorLine);
            if (cursorCol < line.length()) {
                cursorCol++;

                // Update autocomplete if active
                if (showAutocomplete) {
                    updateAutocompletePrefix();
                    if (autocompleteOptions.isEmpty()) {
                        showAutocomplete = false;
                        textToWrap = null;
                    }
                }
            } else if (cursorLine < lines.size() - 1) {
                // At the line end Right wraps to the start of the next line.
                cursorLine++;
                cursorCol = 0;
                showAutocomplete = false;
                textToWrap = null;
                ensureCursorVisible();
            }

            if (shift) {
                selEndLine = cursorLine;
                selEndCol = cursorCol;
            } else {
                clearSelection();
            }
            return true;
        }

        // Home and End move within the logical line, not the wrapped row, and follow the same
        // Shift selection rule as the arrows.
        if (keyCode == GLFW.GLFW_KEY_HOME) {
            if (shift && !hasSelection()) {
                selStartLine = cursorLine;
                selStartCol = cursorCol;
            }

            cursorCol = 0;

            if (shift) {
                selEndLine = cursorLine;
                selEndCol = cursorCol;
            } else {
                clearSelection();
            }
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_END) {
            if (shift && !hasSelection()) {
                selStartLine = cursorLine;
                selStartCol = cursorCol;
            }

            cursorCol = lines.get(cursorLine).length();

            if (shift) {
                selEndLine = cursorLine;
                selEndCol = cursorCol;
            } else {
                clearSelection();
            }
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_PAGE_UP) {
            // Page up: move up by an approximate viewport height and clear the selection
            int jump = Math.max(1, 20); // approximate visible lines
            cursorLine = Math.max(0, cursorLine - jump);
            cursorCol = Math.min(cursorCol, lines.get(cursorLine).length());
            clearSelection();
            ensureCursorVisible();
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_PAGE_DOWN) {
            // Page down: move down by an approximate viewport height and clear the selection
            int jump = Math.max(1, 20);
            // Clamped to the last line, with the column clamped as the arrow keys do.
            cursorLine = Math.min(lines.size() - 1, cursorLine + jump);
            cursorCol = Math.min(cursorCol, lines.get(cursorLine).length());
            clearSelection();
            ensureCursorVisible();
            return true;
        }

        // Tab gets here only when no panel is open and no popup with options took it above; JSON
        // mode opens key suggestions, other modes insert two spaces as their own undo step.
        if (keyCode == GLFW.GLFW_KEY_TAB && !showFindReplace && !showTemplates && !showColorPicker) {
            // Trigger autocomplete for JSON mode
            if (mode == EditorMode.JSON) {
                triggerJsonAutocomplete();
                return true;
            }
            
            // Insert 2 spaces (in text mode)
            insertTextAtCursor("  ");
            return true;
        }

        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Mouse press: the superclass gets the click first, then the find dialog, then the color
     * picker for the left button only, and last the text area, where the click places the cursor,
     * clears the selection and starts a drag.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (super.m_6375_(mouseX, mouseY, button))
            return true;
        
        // Handle find & replace dialog clicks
        if (showFindReplace) {
            // The dialog position is recomputed from the same formula renderFindReplace uses.
            int panelW = 300;
            int panelH = 110;
            int panelX = (this.f_96543_ / 2) - (panelW / 2);
            int panelY = (this.f_96544_ / 2) - (panelH / 2) - 50;
            
            int fieldX = panelX + 8;
            int fieldW = panelW - 100;
            
            // Find field
            int findFieldY = panelY + 36;
            if (mouseX >= fieldX && mouseX <= fieldX + fieldW && 
                mouseY >= findFieldY && mouseY <= findFieldY + 14) {
                findFieldFocused = true;
                return true;
            }
            
            // Replace field
            int replaceFieldY = panelY + 72;
            if (mouseX >= fieldX && mouseX <= fieldX + fieldW && 
                mouseY >= replaceFieldY && mouseY <= replaceFieldY + 14) {
                findFieldFocused = false;
                return true;
            }
            
            // Find button
            int findBtnX = fieldX + fieldW + 4;
            if (mouseX >= findBtnX && mouseX <= findBtnX + 90 && 
                mouseY >= findFieldY && mouseY <= findFieldY + 14) {
                // An empty search makes Find Next do nothing, but the click is still consumed.
                if (!findText.isEmpty()) {
                    findNext(findText);
                }
                return true;
            }
            
            // Replace button
            int replaceBtnX = fieldX + fieldW + 4;
            if (mouseX >= replaceBtnX && mouseX <= replaceBtnX + 40 && 
                mouseY >= replaceFieldY && mouseY <= replaceFieldY + 14) {
                if (!findText.isEmpty()) {
                    replaceSelection(replaceText);
                }
                return true;
            }
            
            // Replace All button
            int replaceAllBtnX = replaceBtnX + 44;
            if (mouseX >= replaceAllBtnX && mouseX <= replaceAllBtnX + 46 && 
                mouseY >= replaceFieldY && mouseY <= replaceFieldY + 14) {
                if (!findText.isEmpty()) {
                    replaceAll(findText, replaceText);
                    // Replace All closes the dialog after any non-empty search, whether or not
                    // something matched.
                    showFindReplace = false;
                }
                return true;
            }
            
            // Consume clicks outside the dialog without closing it
            if (mouseX < panelX || mouseX > panelX + panelW || 
                mouseY < panelY || mouseY > panelY + panelH) {
                return true;
            }
        }
        
        // Handle color picker clicks
        if (showColorPicker && button == 0) {
            // Picking in SV square
            if (mouseX >= pickerSVX && mouseX < pickerSVX + pickerSVSize &&
                mouseY >= pickerSVY && mouseY < pickerSVY + pickerSVSize) {
                // The drag flag lets the drag handler keep updating saturation and brightness
                // after the pointer leaves the square; updatePickerSV clamps those values.
                dragPickerSV = true;
                updatePickerSV(mouseX, mouseY);
                return true;
            }
            // Picking hue slider
            if (mouseX >= pickerHueX && mouseX < pickerHueX + pickerHueW &&
                mouseY >= pickerHueY && mouseY < pickerHueY + pickerHueH) {
                dragPickerHue = true;
                updatePickerHue(mouseY);
                return true;
            }

            // Preset swatches
            int panelW = 460;
            int panelH = 340;
            int panelX = (this.f_96543_ / 2) - (panelW / 2);
            int panelY = (this.f_96544_ / 2) - (panelH / 2);
            int x = panelX + 8;
            // The swatch grid begins at pickerSVY + pickerSVSize + 24, the point renderColorPicker
            // reaches after the Presets label.
            int y = pickerSVY + pickerSVSize + 24;
            int swatchSize = 24;
            for (int i = 0; i < Math.min(16, COMMON_COLORS.length); i++) {
                int sx = x + 4 + (i % 8) * (swatchSize + 4);
                int sy = y + (i / 8) * (swatchSize + 4);
                if (mouseX >= sx && mouseX < sx + swatchSize &&
                    mouseY >= sy && mouseY < sy + swatchSize) {
                    // Seed HSV picker from clicked swatch
                    int color = COMMON_COLORS[i].color;
                    int r = (color >> 16) & 0xFF;
                    int g = (color >> 8) & 0xFF;
                    int b = color & 0xFF;
                    // A preset click loads the picker with the swatch's HSV instead of inserting
                    // it, so Enter then inserts that color or any adjustment made after.
                    float[] hsv = rgbToHsv(r, g, b);
                    pickerHue = hsv[0];
                    pickerSat = hsv[1];
                    pickerVal = hsv[2];
                    return true;
                }
            }
        }

        // Handle text area clicks
        int textX = 20;
        int textY = 44;
        int textW = showLivePreview ? (this.f_96543_ / 2 - 30) : (this.f_96543_ - 40);
        int textH = this.f_96544_ - 88;

        // The hit area starts after the 30-pixel gutter, so clicks on line numbers do not move the
        // cursor.
        if (mouseX >= textX + 30 && mouseX <= textX + textW &&
                mouseY >= textY && mouseY < textY + textH) {

            int lineHeight = 10;
            
            // Calculate which visual line was clicked
            int clickedVisualLine = scroll + ((int) mouseY - textY - 4) / lineHeight;
            
            // Get wrapped lines
            List<WrappedLine> wrappedLines = getWrappedLines(textW);
            
            // The row is scroll plus the pointer's offset below the 4-pixel top padding in
            // 10-pixel rows; clicks below the last row are ignored.
            if (clickedVisualLine >= 0 && clickedVisualLine < wrappedLines.size()) {
                WrappedLine wrapped = wrappedLines.get(clickedVisualLine);
                int logicalLine = wrapped.logicalLine;
                String segmentText = wrapped.text;
                
                // Calculate column position within the segment
                int clickedCol = wrapped.startCol;
                
                // Walks prefix widths until one passes the pointer and takes the last prefix that
                // did not. Example: with 6-pixel characters, a click 8 pixels into the text first
                // fails at i = 2 (12 pixels), giving column 1, the boundary left of the clicked
                // character.
                for (int i = 0; i <= segmentText.length(); i++) {
                    int charX = textX + 30 + this.f_96547_.m_92895_(segmentText.substring(0, i));
                    if (mouseX < charX) {
                        clickedCol += Math.max(0, i - 1);
                        break;
                    }
                    if (i == segmentText.length()) {
                        clickedCol += i;
                    }
                }

                // Clamp to actual line length
                clickedCol = Math.min(clickedCol, lines.get(logicalLine).length());

                cursorLine = logicalLine;
                cursorCol = clickedCol;
                // The press only arms dragging; the selection starts at the first drag event.
                isDragging = true;
                clearSelection();
                return true;
            }
        }

        return false;
    }

    /**
     * Ends every kind of drag at once, whichever button was released, before passing the event on.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        isDragging = false;
        dragPickerSV = false;
        dragPickerHue = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * Picker drags take priority; otherwise, after a text-area press, the first drag event fixes
     * the anchor at the press position and each event moves the end to the pointer's row and
     * column, found as in the press handler.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (dragPickerSV) {
            updatePickerSV(mouseX, mouseY);
            return true;
        }
        if (dragPickerHue) {
            updatePickerHue(mouseY);
            return true;
        }
        if (isDragging) {
            // Same logic as the click handler
            int textX = 20;
            int textY = 44;
            int textW = showLivePreview ? (this.f_96543_ / 2 - 30) : (this.f_96543_ - 40);
            int textH = this.f_96544_ - 88;

            // The press cleared the selection and placed the cursor, so the cursor is exactly
            // where the anchor belongs.
            if (!hasSelection()) {
                selStartLine = cursorLine;
                selStartCol = cursorCol;
            }

            int lineHeight = 10;
            
            // Calculate which visual line
            int clickedVisualLine = scroll + ((int) mouseY - textY - 4) / lineHeight;
            
            // Get wrapped lines
            List<WrappedLine> wrappedLines = getWrappedLines(textW);
            
            // Clamp to bounds
            clickedVisualLine = Math.max(0, Math.min(wrappedLines.size() - 1, clickedVisualLine));
            
            // The row is clamped into the document, so dragging above or below the area selects to
            // the first or last row.
            WrappedLine wrapped = wrappedLines.get(clickedVisualLine);
            int logicalLine = wrapped.logicalLine;
            String segmentText = wrapped.text;
            
            int clickedCol = wrapped.startCol;
            
            for (int i = 0; i <= segmentText.length(); i++) {
                int charX = textX + 30 + this.f_96547_.m_92895_(segmentText.substring(0, i));
                if (mouseX < charX) {
                    clickedCol += Math.max(0, i - 1);
                    break;
                }
                if (i == segmentText.length()) {
                    clickedCol += i;
                }
            }

            clickedCol = Math.min(clickedCol, lines.get(logicalLine).length());

            cursorLine = logicalLine;
            cursorCol = clickedCol;
            selEndLine = cursorLine;
            selEndCol = cursorCol;
            // Scroll follows the selection end when it leaves the view.
            ensureCursorVisible();
            
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Over the open tag library, the wheel scrolls that panel 20 pixels per unit of delta;
     * elsewhere it moves the editor one row per event by the sign of delta, clamped to between 0
     * and lines.size() - 10.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Handle scrolling in tag library
        if (showTagLibrary) {
            int panelW = 380;
            int panelX = this.f_96543_ - panelW - 10;
            int panelY = 40;
            int panelH = this.f_96544_ - 80;
            
            // Only scroll if mouse is over the tag library panel
            if (mouseX >= panelX && mouseX <= panelX + panelW &&
                mouseY >= panelY && mouseY <= panelY + panelH) {
                
                int maxScroll = Math.max(0, 600 - panelH); // Approximate content height
                // Positive delta lowers the offset, bringing earlier rows back into view.
                tagLibraryScroll = (int) Math.max(0, Math.min(maxScroll, tagLibraryScroll - (delta * 20)));
                return true;
            }
        }
        
        int newScroll = (int) Math.max(0, Math.min(Math.max(0, lines.size() - 10),
                scroll - Math.signum(delta)));
        scroll = newScroll;
        return true;
    }

    /**
     * Find the visual line index for a given logical line and column
     */
    private int findVisualLineForCursor(int logicalLine, int col) {
        // Rebuilds the wrapped rows at the current editor width and returns the first row of the
        // logical line whose column range contains col, so a cursor at a wrap boundary maps to the
        // earlier row; otherwise the line's first row, then 0.
        int textW = showLivePreview ? (this.f_96543_ / 2 - 30) : (this.f_96543_ - 40);
        List<WrappedLine> wrappedLines = getWrappedLines(textW);
        
        for (int i = 0; i < wrappedLines.size(); i++) {
            WrappedLine wrapped = wrappedLines.get(i);
            if (wrapped.logicalLine == logicalLine) {
                // Check if column falls within this segment
                if (col >= wrapped.startCol && col <= wrapped.endCol) {
                    return i;
                }
            }
        }
        
        // Fallback - return first visual line of logical line
        for (int i = 0; i < wrappedLines.size(); i++) {
            if (wrappedLines.get(i).logicalLine == logicalLine) {
                return i;
            }
        }
        
        return 0;
    }
    
    /**
     * Moves scroll by the least amount needed: a row above the view becomes the top row, a row
     * below becomes the bottom row. Example: 21 visible rows, scroll 0 and the cursor on row 30
     * give scroll 10.
     */
    private void ensureCursorVisible() {
        int lineHeight = 10;
        int textH = this.f_96544_ - 88;
        int maxVisibleLines = textH / lineHeight;
        
        // Find which visual line contains the cursor
        int visualLine = findVisualLineForCursor(cursorLine, cursorCol);
        
        if (visualLine < scroll) {
            scroll = visualLine;
        } else if (visualLine >= scroll + maxVisibleLines) {
            scroll = visualLine - maxVisibleLines + 1;
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
    
    /**
     * Convert old-style formatting codes (& and §) to new tag-based format
     * Example:
     * - §aHello &bWorld -> <green>Hello </green><aqua>World</aqua>
     */
    private static String convertFormattingCodes(String text) {
        // Null or empty input comes back unchanged.
        if (text == null || text.isEmpty()) return text;
        
        // Replace legacy § codes with & for processing
        text = text.replace('§', '&');
        
        // Single pass with a stack of open tags: a color code closes every open color, opens the
        // new one and keeps open formatting tags on the stack after it; a formatting code just
        // opens its tag; reset closes everything. Tags still open at the end are closed in reverse
        // order, and unknown codes are copied through as text.
        StringBuilder result = new StringBuilder();
        Stack<String> openTags = new Stack<>();
        
        int i = 0;
        while (i < text.length()) {
            // The length test needs a code character after '&', so a final '&' is copied as text.
            if (i < text.length() - 1 && text.charAt(i) == '&') {
                // Codes are lowercased, so &A and &a both give green.
                char code = Character.toLowerCase(text.charAt(i + 1));
                
                // Convert code to tag
                String tag = getTagForCode(code);
                if (tag != null) {
                    if (tag.equals("reset")) {
                        // Close all open tags
                        while (!openTags.isEmpty()) {
                            result.append("</").append(openTags.pop()).append(">");
                        }
                    } else {
                        // Check if it's a color (which should close other colors)
                        if (isColorCode(code)) {
                            // Close open color tags, set formatting tags aside
                            Stack<String> formatTags = new Stack<>();
                            while (!openTags.isEmpty()) {
                                String openTag = openTags.peek();
                                if (isFormattingTag(openTag)) {
                                    formatTags.push(openTags.pop());
                                } else {
                                    result.append("</").append(openTags.pop()).append(">");
                                }
                            }
                            // Open new color tag
                            result.append("<").append(tag).append(">");
                            openTags.push(tag);
                            // Keep tracking the formatting tags (not re-emitted)
                            while (!formatTags.isEmpty()) {
                                // Popping the aside stack puts the formatting tags back in their
                                // original relative order, now above the new color.
                                String fmt = formatTags.pop();
                                openTags.push(fmt);
                            }
                        } else {
                            // Formatting code - just open it
                            result.append("<").append(tag).append(">");
                            openTags.push(tag);
                        }
                    }
                    // Both the '&' and its code character are consumed; an unknown code instead
                    // copies the '&' and leaves the next character for the following step.
                    i += 2; // Skip both & and code
                    continue;
                }
            }
            
            result.append(text.charAt(i));
            i++;
        }
        
        // Close all remaining open tags
        while (!openTags.isEmpty()) {
            result.append("</").append(openTags.pop()).append(">");
        }
        
        return result.toString();
    }
    
    /**
     * Get tag name for formatting code
     */
    private static String getTagForCode(char code) {
        // Maps 0-9 and a-f to color names and k, l, m, n, o and r to formatting tags and reset;
        // every other character returns null and stays plain text.
        return switch (code) {
            case '0' -> "black";
            case '1' -> "dark_blue";
            case '2' -> "dark_green";
            case '3' -> "dark_aqua";
            case '4' -> "dark_red";
            case '5' -> "dark_purple";
            case '6' -> "gold";
            case '7' -> "gray";
            case '8' -> "dark_gray";
            case '9' -> "blue";
            case 'a' -> "green";
            case 'b' -> "aqua";
            case 'c' -> "red";
            case 'd' -> "light_purple";
            case 'e' -> "yellow";
            case 'f' -> "white";
            case 'k' -> "obfuscated";
            case 'l' -> "bold";
            case 'm' -> "strikethrough";
            case 'n' -> "underline";
            case 'o' -> "italic";
            case 'r' -> "reset";
            default -> null;
        };
    }
    
    /**
     * Check if code is a color code
     */
    private static boolean isColorCode(char code) {
        // True for the sixteen characters getTagForCode maps to colors; callers pass lowercased
        // codes.
        return "0123456789abcdef".indexOf(code) >= 0;
    }
    
    /**
     * Check if tag is a formatting tag (not color)
     */
    private static boolean isFormattingTag(String tag) {
        // Covers the five tags produced for k, l, m, n and o; reset is handled before this is
        // consulted.
        return tag.equals("bold") || tag.equals("italic") || tag.equals("underline") ||
               tag.equals("strikethrough") || tag.equals("obfuscated");
    }

    /**
     * Inverse of the crosshair mapping: x across the square gives saturation and y down gives
     * falling brightness, each clamped to [0,1] so drags outside pin to the edges. Example: 45
     * pixels across and 45 down in a 180 square give saturation 0.25 and brightness 0.75.
     */
    private void updatePickerSV(double mx, double my) {
        pickerSat = (float) Math.max(0, Math.min(1, (mx - pickerSVX) / (double) pickerSVSize));
        // Top = 1 (bright), bottom = 0
        pickerVal = 1f - (float) Math.max(0, Math.min(1, (my - pickerSVY) / (double) pickerSVSize));
    }

    /**
     * Hue is the pointer's clamped fraction down the bar; the bottom edge gives 1, which hsvToRgb
     * folds back to 0.
     */
    private void updatePickerHue(double my) {
        pickerHue = (float) Math.max(0, Math.min(1, (my - pickerHueY) / (double) pickerHueH));
    }

    /**
     * Inverse of hsvToRgb with h in [0,1): the largest channel picks the sector base 0, 2 or 4,
     * the difference of the other two over the range places h inside it, and +6 keeps red-sector
     * hues non-negative. Greys get hue 0 and black gets saturation 0. Example: 255,170,0 gives h =
     * (0.667 - 0) / 1 / 6, about 0.111 or 40 degrees.
     */
    private static float[] rgbToHsv(int r, int g, int b) {
        float rf = r / 255f, gf = g / 255f, bf = b / 255f;
        float max = Math.max(rf, Math.max(gf, bf));
        float min = Math.min(rf, Math.min(gf, bf));
        float h, s, v = max;
        float d = max - min;
        s = (max == 0) ? 0 : d / max;
        if (max == min) h = 0;
        else {
            if (max == rf) h = (gf - bf) / d + (gf < bf ? 6 : 0);
            else if (max == gf) h = (bf - rf) / d + 2;
            else h = (rf - gf) / d + 4;
            h /= 6f;
        }
        return new float[]{h, s, v};
    }
    
    /**
     * Validate JSON in the editor and display any errors
     */
    private void validateJson() {
        // Runs quick checks before a real parse and stops at the first problem, so jsonErrors
        // holds at most one entry: empty content, an unmatched closer with its line, unclosed
        // counts, trailing commas, then JsonParser.parseString.
        jsonErrors.clear();
        String content = String.join("\n", lines);
        
        if (content.trim().isEmpty()) {
            jsonErrors.add("JSON content is empty");
            return;
        }
        
        // Track brackets and line numbers
        int openBraces = 0;
        int openBrackets = 0;
        int lineNum = 1;
        boolean inString = false;
        // A quote toggles inString unless the previous character is a backslash, so braces inside
        // string values are not counted.
        char prevChar = ' ';
        
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            
            // Track strings (to ignore brackets inside strings)
            if (c == '"' && prevChar != '\\') {
                inString = !inString;
            }
            
            if (!inString) {
                // Count brackets, stopping at the first unexpected closing one
                if (c == '{') {
                    openBraces++;
                } else if (c == '}') {
                    // The count is tested after this closer; below zero means a closer with no
                    // opener, reported with its 1-based line.
                    if (--openBraces < 0) {
                        jsonErrors.add(String.format("§cLine %d: Unexpected closing brace '}'", lineNum));
                        return;
                    }
                } else if (c == '[') {
                    openBrackets++;
                } else if (c == ']' && --openBrackets < 0) {
                    jsonErrors.add(String.format("§cLine %d: Unexpected closing bracket ']'", lineNum));
                    return;
                }
            }
            
            // The line counter advances after the character is checked, so a reported error names
            // the line that character is on.
            if (c == '\n') lineNum++;
            prevChar = c;
        }
        
        // Final bracket validation
        if (openBraces > 0) {
            jsonErrors.add(String.format("§cMissing %d closing brace%s '}'", openBraces, openBraces > 1 ? "s" : ""));
            return;
        }
        if (openBrackets > 0) {
            jsonErrors.add(String.format("§cMissing %d closing bracket%s ']'", openBrackets, openBrackets > 1 ? "s" : ""));
            return;
        }
        
        // Check for trailing commas
        String trimmed = content.replaceAll("\\s+", "");
        // Whitespace is stripped from the whole text, string contents included, before looking for
        // a comma directly before a closer.
        if (trimmed.contains(",}") || trimmed.contains(",]")) {
            jsonErrors.add("§cTrailing comma detected (remove comma before } or ])");
            return;
        }
        
        // Try actual JSON parse for deeper validation
        try {
            // Passing the quick checks still requires a full parse; success leaves jsonErrors
            // empty and only posts a message.
            JsonParser.parseString(content);

            // No errors, valid JSON!
            if (f_96541_ != null && f_96541_.f_91080_ == this) {
                // The message is posted only when f_96541_.f_91080_ refers to this screen.
                f_96541_.f_91065_.m_93063_(
                        Component.m_237113_("§aJSON is valid!"), false);
            }
        } catch (JsonSyntaxException e) {
            String msg = e.getMessage();
            
            // Parse error message for better display
            if (msg.contains("Expected name")) {
                // Known parser message fragments become shorter hints; unrecognised messages are
                // shown whole.
                jsonErrors.add("§cExpected property name (use \"name\": value)");
            } else if (msg.contains("Expected value")) {
                jsonErrors.add("§cExpected value after ':'");
            } else if (msg.contains("Unterminated")) {
                jsonErrors.add("§cUnterminated string (missing closing quote)");
            } else if (msg.contains("line ")) {
                // Message already includes line info
                jsonErrors.add("§c" + msg);
            } else {
                jsonErrors.add("§cJSON Syntax Error: " + msg);
            }
        } catch (Exception e) {
            jsonErrors.add("§cError: " + e.getMessage());
        }
    }
    
    /**
     * Format (prettify) the JSON in the editor
     */
    private void formatJson() {
        // Parses the whole text and rewrites it pretty-printed with HTML escaping off, so < and >
        // inside rich-text strings stay literal. The cursor and scroll return to the top and one
        // undo step is recorded; invalid JSON leaves the text untouched and replaces the error
        // list with the parse message.
        String content = String.join("\n", lines);
        
        try {
            // Parse JSON
            JsonElement element = JsonParser.parseString(content);
            
            // Format with pretty printing
            Gson gson = new GsonBuilder()
                    .setPrettyPrinting()
                    .disableHtmlEscaping()
                    .create();
            String formatted = gson.toJson(element);
            
            // Update lines
            lines.clear();
            // split drops trailing empty strings; any parsed value prints as non-empty text, so
            // the list gets at least one line.
            for (String line : formatted.split("\n")) {
                lines.add(line);
            }
            
            // Reset cursor and take snapshot
            cursorLine = 0;
            cursorCol = 0;
            scroll = 0;
            takeSnapshot();
            
            if (f_96541_ != null && f_96541_.f_91080_ == this) {
                f_96541_.f_91065_.m_93063_(
                        Component.m_237113_("§aJSON formatted!"), false);
            }
        } catch (Exception e) {
            jsonErrors.clear();
            jsonErrors.add("§cCannot format invalid JSON: " + e.getMessage());
        }
    }
    
    /**
     * Minify (compact) the JSON in the editor
     */
    private void minifyJson() {
        // Same parse as formatJson but with compact output placed on a single line, so the
        // document becomes one line.
        String content = String.join("\n", lines);
        
        try {
            // Parse JSON
            JsonElement element = JsonParser.parseString(content);
            
            // Format without pretty printing (compact)
            Gson gson = new GsonBuilder()
                    .disableHtmlEscaping()
                    .create();
            String minified = gson.toJson(element);
            
            // Update lines
            lines.clear();
            lines.add(minified);
            
            // Reset cursor and take snapshot
            cursorLine = 0;
            cursorCol = 0;
            scroll = 0;
            takeSnapshot();
            
            if (f_96541_ != null && f_96541_.f_91080_ == this) {
                f_96541_.f_91065_.m_93063_(
                        Component.m_237113_("§aJSON minified!"), false);
            }
        } catch (Exception e) {
            jsonErrors.clear();
            jsonErrors.add("§cCannot minify invalid JSON: " + e.getMessage());
        }
    }
    
    /**
     * Trigger autocomplete for JSON mode
     */
    private void triggerJsonAutocomplete() {
        // Looks at the text before the cursor: after its last double quote the typed fragment
        // becomes the filter, while with no quote, or a quote right before the cursor, every
        // suggestion is offered.
        String currentLine = lines.get(cursorLine);
        String beforeCursor = currentLine.substring(0, Math.min(cursorCol, currentLine.length()));
        
        // Find word being typed
        int wordStart = beforeCursor.lastIndexOf('"');
        if (wordStart == -1 || wordStart == beforeCursor.length() - 1) {
            // No quote or just opened quote - suggest common keys
            showJsonAutocomplete("");
        } else {
            // Inside string - extract what's being typed
            String partial = beforeCursor.substring(wordStart + 1);
            showJsonAutocomplete(partial);
        }
    }
    
    /**
     * Show JSON autocomplete suggestions
     */
    private void showJsonAutocomplete(String partial) {
        // Fills the shared option list with quoted keys ending in a colon, the literals true,
        // false and null, and quoted node type names, all filtered by prefix; with no match the
        // list stays empty and no popup is drawn.
        autocompleteOptions.clear();
        autocompletePrefix = partial.toLowerCase();
        
        // Add matching common keys
        for (String key : JSON_COMMON_KEYS) {
            if (key.toLowerCase().startsWith(autocompletePrefix)) {
                autocompleteOptions.add("\"" + key + "\":");
            }
        }
        
        // Add common values
        if (autocompletePrefix.isEmpty() || "true".startsWith(autocompletePrefix)) {
            autocompleteOptions.add("true");
        }
        if (autocompletePrefix.isEmpty() || "false".startsWith(autocompletePrefix)) {
            autocompleteOptions.add("false");
        }
        if (autocompletePrefix.isEmpty() || "null".startsWith(autocompletePrefix)) {
            autocompleteOptions.add("null");
        }
        
        // Common node types
        String[] nodeTypes = {"vstack", "hstack", "stack", "scroll", "text", 
                              "richtext", "icon", "image", "list", "button", 
                              "spacer", "conditional"};
        for (String type : nodeTypes) {
            if (type.toLowerCase().startsWith(autocompletePrefix)) {
                autocompleteOptions.add("\"" + type + "\"");
            }
        }
        
        if (!autocompleteOptions.isEmpty()) {
            showAutocomplete = true;
            autocompleteSelectedIndex = 0;
        }
    }
    
    /**
     * Complete JSON autocomplete selection
     */
    private void completeJsonAutocomplete() {
        // When the cursor follows a quote and some typed text, everything from that quote to the
        // cursor is replaced by the completion, which brings its own quotes; otherwise the
        // completion is inserted at the cursor. Example: x "te with the cursor at 5 and completion
        // "text": becomes x "text": with the cursor at its end.
        if (autocompleteOptions.isEmpty()) return;
        
        String completion = autocompleteOptions.get(autocompleteSelectedIndex);
        
        // Replace word being typed
        String currentLine = lines.get(cursorLine);
        String beforeCursor = currentLine.substring(0, Math.min(cursorCol, currentLine.length()));
        int wordStart = beforeCursor.lastIndexOf('"');
        
        if (wordStart != -1 && wordStart < beforeCursor.length() - 1) {
            // Replace from quote to cursor
            String before = currentLine.substring(0, wordStart);
            String after = currentLine.substring(cursorCol);
            lines.set(cursorLine, before + completion + after);
            cursorCol = (before + completion).length();
        } else {
            // Just insert completion
            insertTextAtCursor(completion);
        }
        
        showAutocomplete = false;
        autocompleteOptions.clear();
        takeSnapshot();
    }
    
    /**
     * Insert text at cursor position
     */
    private void insertTextAtCursor(String text) {
        // Inserts into the current line at the clamped cursor column without splitting on \n,
        // advances the cursor past the text and records an undo step; any selection is left alone.
        String currentLine = lines.get(cursorLine);
        String before = currentLine.substring(0, Math.min(cursorCol, currentLine.length()));
        String after = currentLine.substring(Math.min(cursorCol, currentLine.length()));
        lines.set(cursorLine, before + text + after);
        cursorCol += text.length();
        takeSnapshot();
    }
}
