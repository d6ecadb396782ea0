/*
 * Edits a quest's behaviour, visibility, progression and display settings through toggle buttons
 * and three numeric text fields. Each setting is held in a private field of this panel.
 * loadFromQuest copies a quest's values into those fields and button labels, and saveToQuest
 * writes them back. Each button click updates its field and label and then calls
 * editor.saveCurrentTabToQuest(). initWidgets sets starting positions, but updateFieldPositions
 * recomputes them before each render and click, and render steps its own y-offset by the same
 * amounts so headings and field labels line up with the widgets.
 */
package org.braretec.questory.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import org.braretec.questory.quest.Quest;

/**
 * Advanced tab panel for the quest editor.
 * Contains quest behavior, visibility/unlocking, progression control,
 * and display options.
 */
public class AdvancedTabPanel extends TabPanel {

    // Quest Behavior
    private Button optionalBtn;
    private Button canRepeatBtn;
    private Button ignoreRewardBlockingBtn;
    /**
     * These panel copies, not the button text, are what saveToQuest writes, so each handler
     * changes the field and its label together.
     */
    private boolean optional = false;
    /**
     * A three-state value cycled by canRepeatBtn: "default", "true" or "false".
     */
    private String canRepeat = "default";
    private boolean ignoreRewardBlocking = false;

    // Visibility & Unlocking
    private Button hideUntilDepsVisibleBtn;
    private Button hideUntilDepsCompleteBtn;
    private Button invisibleUntilCompletedBtn;
    private Button hideLockIconBtn;
    private boolean hideUntilDepsVisible = false;
    private boolean hideUntilDepsComplete = false;
    private boolean invisibleUntilCompleted = false;
    private boolean hideLockIcon = false;

    // Progression Control
    private EditBox minRequiredDepsField;
    private EditBox maxCompletableDepsField;
    private Button progressionModeBtn;
    /**
     * Cycled by progressionModeBtn through "default", "linear" and "flexible". The label shows it
     * with its first letter upper-cased.
     */
    private String progressionMode = "default";

    // Display
    private EditBox minWidthField;
    private Button hideDependentLinesBtn;
    private boolean hideDependentLines = false;

    /**
     * initWidgets reads the x and y passed through super, so it has to run after the super
     * constructor call.
     */
    public AdvancedTabPanel(QuestEditorScreen editor, int x, int y, int w, int h) {
        super(editor, x, y, w, h);
        initWidgets();
    }

    /**
     * Creates each widget once. The positions set here are only a start, because
     * updateFieldPositions overwrites every widget's x and y before each render and each click.
     */
    private void initWidgets() {
        int fieldX = x + 160;
        int fieldY = y + 32;
        int btnW = 120;

        // === Quest Behavior ===
        optionalBtn = Button.m_253074_(Component.m_237113_("Optional: No"), b -> {
            optional = !optional;
            optionalBtn.m_93666_(Component.m_237113_("Optional: " + (optional ? "Yes" : "No")));
            // Every toggle handler keeps the same order: flip the field, relabel the button, then
            // call editor.saveCurrentTabToQuest(), so that call runs after the field already holds
            // the new value.
            editor.saveCurrentTabToQuest();
        }).m_252987_(fieldX, fieldY, btnW, 18).m_253136_();
        fieldY += 22;

        canRepeatBtn = Button.m_253074_(Component.m_237113_("Can Repeat: Default"), b -> {
            // Cycles default -> true -> false -> default. Any other string, such as one loaded
            // from a quest, falls to the default branch and becomes "default" on the next click.
            // In the label, "true" reads Yes and anything other than "default" or "true" reads No.
            canRepeat = switch (canRepeat) {
                case "default" -> "true";
                case "true" -> "false";
                default -> "default";
            };
            canRepeatBtn.m_93666_(Component.m_237113_("Can Repeat: "
                    + (canRepeat.equals("default") ? "Default" : canRepeat.equals("true") ? "Yes" : "No")));
            editor.saveCurrentTabToQuest();
        }).m_252987_(fieldX, fieldY, btnW + 40, 18).m_253136_();
        fieldY += 22;

        ignoreRewardBlockingBtn = Button.m_253074_(Component.m_237113_("Ignore Reward Blocking: No"), b -> {
            ignoreRewardBlocking = !ignoreRewardBlocking;
            ignoreRewardBlockingBtn.m_93666_(Component.m_237113_("Ignore Reward Blocking: "
                    + (ignoreRewardBlocking ? "Yes" : "No")));
            editor.saveCurrentTabToQuest();
        }).m_252987_(fieldX, fieldY, btnW + 80, 18).m_253136_();
        fieldY += 40;

        // === Visibility & Unlocking ===
        hideUntilDepsVisibleBtn = Button.m_253074_(Component.m_237113_("Hide Until Deps Visible: No"), b -> {
            hideUntilDepsVisible = !hideUntilDepsVisible;
            hideUntilDepsVisibleBtn.m_93666_(Component.m_237113_("Hide Until Deps Visible: "
                    + (hideUntilDepsVisible ? "Yes" : "No")));
            editor.saveCurrentTabToQuest();
        }).m_252987_(fieldX, fieldY, btnW + 80, 18).m_253136_();
        fieldY += 22;

        hideUntilDepsCompleteBtn = Button.m_253074_(Component.m_237113_("Hide Until Deps Complete: No"), b -> {
            hideUntilDepsComplete = !hideUntilDepsComplete;
            hideUntilDepsCompleteBtn.m_93666_(Component.m_237113_("Hide Until Deps Complete: "
                    + (hideUntilDepsComplete ? "Yes" : "No")));
            editor.saveCurrentTabToQuest();
        }).m_252987_(fieldX, fieldY, btnW + 80, 18).m_253136_();
        fieldY += 22;

        invisibleUntilCompletedBtn = Button.m_253074_(Component.m_237113_("Invisible Until Completed: No"), b -> {
            invisibleUntilCompleted = !invisibleUntilCompleted;
            invisibleUntilCompletedBtn.m_93666_(Component.m_237113_("Invisible Until Completed: "
                    + (invisibleUntilCompleted ? "Yes" : "No")));
            editor.saveCurrentTabToQuest();
        }).m_252987_(fieldX, fieldY, btnW + 80, 18).m_253136_();
        fieldY += 22;

        hideLockIconBtn = Button.m_253074_(Component.m_237113_("Hide Lock Icon: No"), b -> {
            hideLockIcon = !hideLockIcon;
            hideLockIconBtn.m_93666_(Component.m_237113_("Hide Lock Icon: " + (hideLockIcon ? "Yes" : "No")));
            editor.saveCurrentTabToQuest();
        }).m_252987_(fieldX, fieldY, btnW + 40, 18).m_253136_();
        fieldY += 40;

        // === Progression Control ===
        minRequiredDepsField = createField(fieldX, fieldY, 80, "0");
        fieldY += 26;

        maxCompletableDepsField = createField(fieldX, fieldY, 80, "0");
        fieldY += 26;

        progressionModeBtn = Button.m_253074_(Component.m_237113_("Progression: Default"), b -> {
            // Cycles default -> linear -> flexible -> default, and the label upper-cases the first
            // letter, so "linear" shows as "Linear".
            progressionMode = switch (progressionMode) {
                case "default" -> "linear";
                case "linear" -> "flexible";
                default -> "default";
            };
            progressionModeBtn.m_93666_(Component.m_237113_("Progression: "
                    + Character.toUpperCase(progressionMode.charAt(0)) + progressionMode.substring(1)));
            editor.saveCurrentTabToQuest();
        }).m_252987_(fieldX, fieldY, btnW + 40, 18).m_253136_();
        fieldY += 40;

        // === Display ===
        minWidthField = createField(fieldX, fieldY, 80, "0");
        fieldY += 26;

        hideDependentLinesBtn = Button.m_253074_(Component.m_237113_("Hide Dependent Lines: No"), b -> {
            hideDependentLines = !hideDependentLines;
            hideDependentLinesBtn.m_93666_(Component.m_237113_("Hide Dependent Lines: "
                    + (hideDependentLines ? "Yes" : "No")));
            editor.saveCurrentTabToQuest();
        }).m_252987_(fieldX, fieldY, btnW + 80, 18).m_253136_();
    }

    /**
     * Overwrites every panel field from the quest and relabels each button with the same wording
     * the click handlers use. It does not call editor.saveCurrentTabToQuest().
     */
    @Override
    public void loadFromQuest(Quest quest) {
        // Quest Behavior
        optional = quest.isOptional();
        optionalBtn.m_93666_(Component.m_237113_("Optional: " + (optional ? "Yes" : "No")));

        canRepeat = quest.getCanRepeat();
        canRepeatBtn.m_93666_(Component.m_237113_("Can Repeat: "
                + (canRepeat.equals("default") ? "Default" : canRepeat.equals("true") ? "Yes" : "No")));

        ignoreRewardBlocking = quest.isIgnoreRewardBlocking();
        ignoreRewardBlockingBtn.m_93666_(Component.m_237113_("Ignore Reward Blocking: "
                + (ignoreRewardBlocking ? "Yes" : "No")));

        // Visibility & Unlocking
        hideUntilDepsVisible = "true".equals(quest.getHideUntilDepsVisible());
        hideUntilDepsVisibleBtn.m_93666_(Component.m_237113_("Hide Until Deps Visible: "
                + (hideUntilDepsVisible ? "Yes" : "No")));

        // Both hide-until-deps settings are strings on the quest. Only exactly "true" counts as
        // on, so "default", "false" or null all load as off.
        hideUntilDepsComplete = "true".equals(quest.getHideUntilDepsComplete());
        hideUntilDepsCompleteBtn.m_93666_(Component.m_237113_("Hide Until Deps Complete: "
                + (hideUntilDepsComplete ? "Yes" : "No")));

        invisibleUntilCompleted = quest.isInvisibleUntilCompleted();
        invisibleUntilCompletedBtn.m_93666_(Component.m_237113_("Invisible Until Completed: "
                + (invisibleUntilCompleted ? "Yes" : "No")));

        hideLockIcon = quest.isHideLockIcon();
        hideLockIconBtn.m_93666_(Component.m_237113_("Hide Lock Icon: " + (hideLockIcon ? "Yes" : "No")));

        // Progression Control
        minRequiredDepsField.m_94144_(String.valueOf(quest.getMinRequiredDependencies()));
        maxCompletableDepsField.m_94144_(String.valueOf(quest.getMaxCompletableDeps()));
        // The mode is taken as stored, so a value outside the three known ones is still shown
        // capitalised, and the next click turns it into "default".
        progressionMode = quest.getProgressionMode();
        progressionModeBtn.m_93666_(Component.m_237113_("Progression: "
                + Character.toUpperCase(progressionMode.charAt(0)) + progressionMode.substring(1)));

        // Display
        minWidthField.m_94144_(String.valueOf(quest.getMinWidth()));
        hideDependentLines = quest.isHideDependentLines();
        hideDependentLinesBtn.m_93666_(Component.m_237113_("Hide Dependent Lines: "
                + (hideDependentLines ? "Yes" : "No")));
    }

    @Override
    public void saveToQuest(Quest quest) {
        quest.setOptional(optional);
        quest.setCanRepeat(canRepeat);
        quest.setIgnoreRewardBlocking(ignoreRewardBlocking);

        // An off hide flag is stored as "default" rather than "false", so a quest loaded with
        // "false" is written back as "default".
        quest.setHideUntilDepsVisible(hideUntilDepsVisible ? "true" : "default");
        quest.setHideUntilDepsComplete(hideUntilDepsComplete ? "true" : "default");
        quest.setInvisibleUntilCompleted(invisibleUntilCompleted);
        quest.setHideLockIcon(hideLockIcon);

        // Each numeric field is trimmed and parsed on its own. " 5 " saves 5, while empty text,
        // "abc" or a number beyond int range fails to parse, so that setter is skipped and the
        // quest keeps its previous value.
        try {
            quest.setMinRequiredDependencies(Integer.parseInt(minRequiredDepsField.m_94155_().trim()));
        } catch (Exception ignored) {}
        try {
            quest.setMaxCompletableDeps(Integer.parseInt(maxCompletableDepsField.m_94155_().trim()));
        } catch (Exception ignored) {}
        quest.setProgressionMode(progressionMode);

        try {
            quest.setMinWidth(Integer.parseInt(minWidthField.m_94155_().trim()));
        } catch (Exception ignored) {}
        quest.setHideDependentLines(hideDependentLines);
    }

    /**
     * updateFieldPositions runs first so widgets are drawn where mouseClicked tests them. With y =
     * 0, rows land at 12 (heading), 32, 54, 76, then 104 (heading), 124, 146, 168, 190, then 218
     * (heading), 238, 264, 290, then 318 (heading), 338, 364.
     */
    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        updateFieldPositions();

        int labelX = x + 12;
        int fieldX = x + 160;
        int fieldY = y + 12;

        // Called with the panel's own rectangle before any drawing, and matched by g.m_280618_
        // after the last widget.
        g.m_280588_(x, y, x + w, y + h);

        // === Quest Behavior ===
        g.m_280488_(getFont(), "\u00a7lQuest Behavior", labelX, fieldY, 0xFFFFFFAA);
        fieldY += 20;

        optionalBtn.m_88315_(g, mouseX, mouseY, partialTick);
        fieldY += 22;

        canRepeatBtn.m_88315_(g, mouseX, mouseY, partialTick);
        fieldY += 22;

        ignoreRewardBlockingBtn.m_88315_(g, mouseX, mouseY, partialTick);
        fieldY += 28;

        // === Visibility & Unlocking ===
        g.m_280488_(getFont(), "\u00a7lVisibility & Unlocking", labelX, fieldY, 0xFFFFFFAA);
        fieldY += 20;

        hideUntilDepsVisibleBtn.m_88315_(g, mouseX, mouseY, partialTick);
        fieldY += 22;

        hideUntilDepsCompleteBtn.m_88315_(g, mouseX, mouseY, partialTick);
        fieldY += 22;

        invisibleUntilCompletedBtn.m_88315_(g, mouseX, mouseY, partialTick);
        fieldY += 22;

        hideLockIconBtn.m_88315_(g, mouseX, mouseY, partialTick);
        fieldY += 28;

        // === Progression Control ===
        g.m_280488_(getFont(), "\u00a7lProgression Control", labelX, fieldY, 0xFFFFFFAA);
        fieldY += 20;

        // Field labels are drawn at the same fieldY that updateFieldPositions gives the matching
        // field, so any change to an increment has to be made in both methods.
        g.m_280488_(getFont(), "Min Required Deps:", labelX, fieldY, 0xFFFFFFFF);
        minRequiredDepsField.m_88315_(g, mouseX, mouseY, partialTick);
        fieldY += 26;

        g.m_280488_(getFont(), "Max Completable Deps:", labelX, fieldY, 0xFFFFFFFF);
        maxCompletableDepsField.m_88315_(g, mouseX, mouseY, partialTick);
        fieldY += 26;

        g.m_280488_(getFont(), "Progression Mode:", labelX, fieldY, 0xFFFFFFFF);
        progressionModeBtn.m_88315_(g, mouseX, mouseY, partialTick);
        fieldY += 28;

        // === Display ===
        g.m_280488_(getFont(), "\u00a7lDisplay", labelX, fieldY, 0xFFFFFFAA);
        fieldY += 20;

        g.m_280488_(getFont(), "Min Width:", labelX, fieldY, 0xFFFFFFFF);
        minWidthField.m_88315_(g, mouseX, mouseY, partialTick);
        fieldY += 26;

        hideDependentLinesBtn.m_88315_(g, mouseX, mouseY, partialTick);

        g.m_280618_();
    }

    /**
     * Only the buttons are tested, in layout order, and the first one that reports a hit ends the
     * check. Text fields and all other clicks are left to super.mouseClicked.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        updateFieldPositions();

        if (optionalBtn.m_6375_(mouseX, mouseY, button)) return true;
        if (canRepeatBtn.m_6375_(mouseX, mouseY, button)) return true;
        if (ignoreRewardBlockingBtn.m_6375_(mouseX, mouseY, button)) return true;
        if (hideUntilDepsVisibleBtn.m_6375_(mouseX, mouseY, button)) return true;
        if (hideUntilDepsCompleteBtn.m_6375_(mouseX, mouseY, button)) return true;
        if (invisibleUntilCompletedBtn.m_6375_(mouseX, mouseY, button)) return true;
        if (hideLockIconBtn.m_6375_(mouseX, mouseY, button)) return true;
        if (progressionModeBtn.m_6375_(mouseX, mouseY, button)) return true;
        if (hideDependentLinesBtn.m_6375_(mouseX, mouseY, button)) return true;

        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Uses the same offsets as render: 20 past each heading, 22 between buttons, 26 after each
     * text field and 28 after a section's last row. Because render and mouseClicked both call it,
     * widgets follow any change to the panel's x or y.
     */
    private void updateFieldPositions() {
        int fieldX = x + 160;
        int fieldY = y + 12;

        // === Quest Behavior === (skip label)
        fieldY += 20;
        optionalBtn.m_252865_(fieldX); optionalBtn.m_253211_(fieldY); fieldY += 22;
        canRepeatBtn.m_252865_(fieldX); canRepeatBtn.m_253211_(fieldY); fieldY += 22;
        ignoreRewardBlockingBtn.m_252865_(fieldX); ignoreRewardBlockingBtn.m_253211_(fieldY); fieldY += 28;

        // === Visibility & Unlocking === (skip label)
        fieldY += 20;
        hideUntilDepsVisibleBtn.m_252865_(fieldX); hideUntilDepsVisibleBtn.m_253211_(fieldY); fieldY += 22;
        hideUntilDepsCompleteBtn.m_252865_(fieldX); hideUntilDepsCompleteBtn.m_253211_(fieldY); fieldY += 22;
        invisibleUntilCompletedBtn.m_252865_(fieldX); invisibleUntilCompletedBtn.m_253211_(fieldY); fieldY += 22;
        hideLockIconBtn.m_252865_(fieldX); hideLockIconBtn.m_253211_(fieldY); fieldY += 28;

        // === Progression Control === (skip label)
        fieldY += 20;
        minRequiredDepsField.m_252865_(fieldX); minRequiredDepsField.m_253211_(fieldY); fieldY += 26;
        maxCompletableDepsField.m_252865_(fieldX); maxCompletableDepsField.m_253211_(fieldY); fieldY += 26;
        progressionModeBtn.m_252865_(fieldX); progressionModeBtn.m_253211_(fieldY); fieldY += 28;

        // === Display === (skip label)
        fieldY += 20;
        minWidthField.m_252865_(fieldX); minWidthField.m_253211_(fieldY); fieldY += 26;
        hideDependentLinesBtn.m_252865_(fieldX); hideDependentLinesBtn.m_253211_(fieldY);
    }
}
