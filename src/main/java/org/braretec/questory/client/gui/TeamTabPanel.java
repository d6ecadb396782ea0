/*
 * Editor tab that keeps one quest's team settings in local fields, shows them through toggle and
 * cycle buttons plus two text boxes, and copies them to and from the quest's TeamQuestSettings.
 * loadFromQuest fills the fields and boxes from the quest, or from defaults when it has no
 * settings, then refreshes the labels. saveToQuest parses the boxes and hands the quest a newly
 * built settings object. Each button click changes one field, refreshes the labels and then calls
 * the editor's saveCurrentTabToQuest. The constructor creates every widget, so loading, saving and
 * drawing all rely on it having run first.
 */
package org.braretec.questory.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import org.braretec.questory.quest.Quest;
import org.braretec.questory.team.TeamProgressMode;
import org.braretec.questory.team.TeamQuestSettings;
import org.braretec.questory.team.TeamRewardMode;

/**
 * Panel for configuring team quest settings.
 */
public class TeamTabPanel extends TabPanel {
    
    /**
     * Working copy of the settings, with defaults that match the labels and box texts set up in
     * initWidgets before any quest is loaded.
     */
    private boolean teamEnabled = false;
    private TeamProgressMode progressMode = TeamProgressMode.SHARED;
    private TeamRewardMode rewardMode = TeamRewardMode.SHARED;
    /**
     * The two sizes are read back from the text boxes on save, so between loads these fields can
     * lag behind what the user has typed.
     */
    private int minTeamSize = 1;
    private int maxTeamSize = 10;
    private boolean requireAllOnline = false;
    private boolean allowSoloCompletion = true;
    
    private Button teamEnabledBtn;
    private Button progressModeBtn;
    private Button rewardModeBtn;
    private EditBox minSizeField;
    private EditBox maxSizeField;
    private Button requireOnlineBtn;
    private Button allowSoloBtn;

    public TeamTabPanel(QuestEditorScreen editor, int x, int y, int width, int height) {
        super(editor, x, y, width, height);
        // Must run before loadFromQuest or render, both of which use the widget fields without
        // null checks.
        initWidgets();
    }
    
    /**
     * Stacks the widgets 30 pixels apart in one column 180 pixels right of the labels. For
     * example, with y = 0 the rows sit at 12, 42, 72, 102, 132, 162 and 192, and render reproduces
     * the same offsets.
     */
    private void initWidgets() {
        int fieldX = x + 12;
        int fieldY = y + 12;
        int labelW = 180;
        int fieldW = 60;
        int btnW = 120;
        
        teamEnabledBtn = Button.m_253074_(Component.m_237113_("Team Enabled: No"), b -> {
            teamEnabled = !teamEnabled;
            updateButtonLabels();
            editor.saveCurrentTabToQuest();
        }).m_252987_(fieldX + labelW, fieldY, btnW, 20).m_253136_();
        fieldY += 30;
        
        // Each click moves one step through SHARED, INDIVIDUAL, COMBINED, PARALLEL and back to
        // SHARED, so four clicks return to the starting mode.
        progressModeBtn = Button.m_253074_(Component.m_237113_("Progress: SHARED"), b -> {
            TeamProgressMode mode = progressMode;
            switch (mode) {
                case SHARED -> mode = TeamProgressMode.INDIVIDUAL;
                case INDIVIDUAL -> mode = TeamProgressMode.COMBINED;
                case COMBINED -> mode = TeamProgressMode.PARALLEL;
                case PARALLEL -> mode = TeamProgressMode.SHARED;
            }
            progressMode = mode;
            updateButtonLabels();
            editor.saveCurrentTabToQuest();
        }).m_252987_(fieldX + labelW, fieldY, btnW + 30, 20).m_253136_();
        fieldY += 30;
        
        // Cycles SHARED, COMPLETER_ONLY, DISTRIBUTED, ALL_MEMBERS and back, in the same way as the
        // progress button.
        rewardModeBtn = Button.m_253074_(Component.m_237113_("Reward: SHARED"), b -> {
            TeamRewardMode mode = rewardMode;
            switch (mode) {
                case SHARED -> mode = TeamRewardMode.COMPLETER_ONLY;
                case COMPLETER_ONLY -> mode = TeamRewardMode.DISTRIBUTED;
                case DISTRIBUTED -> mode = TeamRewardMode.ALL_MEMBERS;
                case ALL_MEMBERS -> mode = TeamRewardMode.SHARED;
            }
            rewardMode = mode;
            updateButtonLabels();
            editor.saveCurrentTabToQuest();
        }).m_252987_(fieldX + labelW, fieldY, btnW + 30, 20).m_253136_();
        fieldY += 30;
        
        // The initial texts "1" and "10" match the minTeamSize and maxTeamSize defaults.
        minSizeField = createField(fieldX + labelW, fieldY, fieldW, "1");
        minSizeField.m_94199_(2);
        fieldY += 30;
        
        maxSizeField = createField(fieldX + labelW, fieldY, fieldW, "10");
        maxSizeField.m_94199_(2);
        fieldY += 30;
        
        requireOnlineBtn = Button.m_253074_(Component.m_237113_("Require All Online: No"), b -> {
            requireAllOnline = !requireAllOnline;
            updateButtonLabels();
            editor.saveCurrentTabToQuest();
        }).m_252987_(fieldX + labelW, fieldY, btnW + 30, 20).m_253136_();
        fieldY += 30;
        
        allowSoloBtn = Button.m_253074_(Component.m_237113_("Allow Solo: Yes"), b -> {
            allowSoloCompletion = !allowSoloCompletion;
            updateButtonLabels();
            editor.saveCurrentTabToQuest();
        }).m_252987_(fieldX + labelW, fieldY, btnW + 30, 20).m_253136_();
    }
    
    /**
     * Rebuilds every label from the fields and passes teamEnabled to all the other widgets, so
     * turning team mode off affects everything except the enable toggle itself.
     */
    private void updateButtonLabels() {
        teamEnabledBtn.m_93666_(Component.m_237113_("Team Enabled: " + (teamEnabled ? "Yes" : "No")));
        progressModeBtn.m_93666_(Component.m_237113_("Progress: " + progressMode.name()));
        rewardModeBtn.m_93666_(Component.m_237113_("Reward: " + rewardMode.name()));
        requireOnlineBtn.m_93666_(Component.m_237113_("Require All Online: " + (requireAllOnline ? "Yes" : "No")));
        allowSoloBtn.m_93666_(Component.m_237113_("Allow Solo: " + (allowSoloCompletion ? "Yes" : "No")));
        
        progressModeBtn.f_93623_ = teamEnabled;
        rewardModeBtn.f_93623_ = teamEnabled;
        minSizeField.m_94186_(teamEnabled);
        maxSizeField.m_94186_(teamEnabled);
        requireOnlineBtn.f_93623_ = teamEnabled;
        allowSoloBtn.f_93623_ = teamEnabled;
    }

    @Override
    public void loadFromQuest(Quest quest) {
        TeamQuestSettings settings = quest.getTeamSettings();
        // A quest without team settings resets every field to its declared default, so values from
        // a previously loaded quest do not carry over.
        if (settings != null) {
            teamEnabled = settings.isTeamEnabled();
            progressMode = settings.getProgressMode();
            rewardMode = settings.getRewardMode();
            minTeamSize = settings.getMinTeamSize();
            maxTeamSize = settings.getMaxTeamSize();
            requireAllOnline = settings.isRequireAllOnline();
            allowSoloCompletion = settings.isAllowSoloCompletion();
            
            minSizeField.m_94144_(String.valueOf(minTeamSize));
            maxSizeField.m_94144_(String.valueOf(maxTeamSize));
        } else {
            teamEnabled = false;
            progressMode = TeamProgressMode.SHARED;
            rewardMode = TeamRewardMode.SHARED;
            minTeamSize = 1;
            maxTeamSize = 10;
            requireAllOnline = false;
            allowSoloCompletion = true;
            
            minSizeField.m_94144_("1");
            maxSizeField.m_94144_("10");
        }
        // Runs after both branches, so the labels and the teamEnabled-dependent widget state
        // always match the values just loaded.
        updateButtonLabels();
    }

    @Override
    public void saveToQuest(Quest quest) {
        // Text that is not an integer, including an empty box, falls back to the default: "" gives
        // 1 here and 10 for the maximum. Any text that parses is kept as typed.
        try {
            minTeamSize = Integer.parseInt(minSizeField.m_94155_());
        } catch (NumberFormatException e) {
            minTeamSize = 1;
        }
        
        try {
            maxTeamSize = Integer.parseInt(maxSizeField.m_94155_());
        } catch (NumberFormatException e) {
            maxTeamSize = 10;
        }
        
        // A new object is built each time instead of editing the quest's existing one, so every
        // field is written on each save.
        TeamQuestSettings settings = new TeamQuestSettings();
        settings.setTeamEnabled(teamEnabled);
        settings.setProgressMode(progressMode);
        settings.setRewardMode(rewardMode);
        settings.setMinTeamSize(minTeamSize);
        settings.setMaxTeamSize(maxTeamSize);
        settings.setRequireAllOnline(requireAllOnline);
        settings.setAllowSoloCompletion(allowSoloCompletion);
        
        quest.setTeamSettings(settings);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int fieldX = x + 12;
        int fieldY = y + 12;
        int labelW = 180;
        
        // The strings use section-sign formatting codes for colour and style alongside the colour
        // argument.
        g.m_280488_(getFont(), "§e§lTeam Quest Settings", fieldX, fieldY - 10, 0xFFFFFF);
        
        g.m_280488_(getFont(), "Enable Team Quest:", fieldX, fieldY, 0xFFFFFF);
        teamEnabledBtn.m_88315_(g, mouseX, mouseY, partialTick);
        fieldY += 30;
        
        // Only the enable row is drawn when team mode is off. The other widgets are still present
        // but are not drawn.
        if (teamEnabled) {
            g.m_280488_(getFont(), "Progress Mode:", fieldX, fieldY, 0xFFFFFF);
            progressModeBtn.m_88315_(g, mouseX, mouseY, partialTick);
            // The 20-pixel step to the help line plus the 10-pixel step after it equals the
            // 30-pixel row spacing in initWidgets. The reward label therefore lands on the reward
            // button's row, for example at y + 72.
            fieldY += 20;
            g.m_280488_(getFont(), "  §7" + getProgressModeHelp(), fieldX + 4, fieldY, 0x888888);
            fieldY += 10;
            
            g.m_280488_(getFont(), "Reward Mode:", fieldX, fieldY, 0xFFFFFF);
            rewardModeBtn.m_88315_(g, mouseX, mouseY, partialTick);
            fieldY += 20;
            g.m_280488_(getFont(), "  §7" + getRewardModeHelp(), fieldX + 4, fieldY, 0x888888);
            fieldY += 10;
            
            g.m_280488_(getFont(), "Min Team Size:", fieldX, fieldY, 0xFFFFFF);
            minSizeField.m_88315_(g, mouseX, mouseY, partialTick);
            fieldY += 30;
            
            g.m_280488_(getFont(), "Max Team Size:", fieldX, fieldY, 0xFFFFFF);
            maxSizeField.m_88315_(g, mouseX, mouseY, partialTick);
            fieldY += 30;
            
            g.m_280488_(getFont(), "Require All Members Online:", fieldX, fieldY, 0xFFFFFF);
            requireOnlineBtn.m_88315_(g, mouseX, mouseY, partialTick);
            fieldY += 30;
            
            g.m_280488_(getFont(), "Allow Solo Completion:", fieldX, fieldY, 0xFFFFFF);
            allowSoloBtn.m_88315_(g, mouseX, mouseY, partialTick);
        } else {
            g.m_280488_(getFont(), "§7Enable team settings to configure", fieldX, fieldY + 10, 0x888888);
            g.m_280488_(getFont(), "§7team-specific quest behavior.", fieldX, fieldY + 22, 0x888888);
        }
    }
    
    /**
     * The help texts follow the current mode, so a cycle click changes the line below its button
     * on the next frame.
     */
    private String getProgressModeHelp() {
        return switch (progressMode) {
            case SHARED -> "All members share progress";
            case INDIVIDUAL -> "Each tracks own progress";
            case COMBINED -> "Sum of all contributions";
            case PARALLEL -> "All must complete individually";
        };
    }
    
    private String getRewardModeHelp() {
        return switch (rewardMode) {
            case SHARED -> "All online members get rewards";
            case COMPLETER_ONLY -> "Only completer gets rewards";
            case DISTRIBUTED -> "Rewards split among all";
            case ALL_MEMBERS -> "All members (including offline)";
        };
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Offers the click to the five buttons in order and stops at the first that accepts it.
        // The two text boxes are not offered the click here; it goes on to the superclass.
        if (teamEnabledBtn.m_6375_(mouseX, mouseY, button)) return true;
        if (progressModeBtn.m_6375_(mouseX, mouseY, button)) return true;
        if (rewardModeBtn.m_6375_(mouseX, mouseY, button)) return true;
        if (requireOnlineBtn.m_6375_(mouseX, mouseY, button)) return true;
        if (allowSoloBtn.m_6375_(mouseX, mouseY, button)) return true;
        return super.mouseClicked(mouseX, mouseY, button);
    }
}
