/*
 * Keeps an ordered working copy of a quest's rewards, draws it as a scrollable, selectable list
 * and edits it through five buttons along the bottom edge. loadFromQuest fills the copy from a
 * quest and saveToQuest writes it back. Add, edit, remove and reorder change the copy first and
 * then call editor.saveCurrentTabToQuest(). Add and edit hand over to a picker or editor screen
 * whose callback makes the change and returns to the editor screen. The fields selectedIndex and
 * listScroll carry selection and scroll between render, mouseClicked and mouseScrolled.
 */
package org.braretec.questory.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

import org.braretec.questory.quest.Quest;
import org.braretec.questory.quest.Reward;

/**
 * GUI panel for editing quest rewards.
 */
public class RewardsTabPanel extends TabPanel {
    private List<Reward> rewards = new ArrayList<>();
    /**
     * Index into rewards of the highlighted row, or -1 when nothing is selected; the edit, remove
     * and move handlers check it against the list bounds before use.
     */
    private int selectedIndex = -1;
    /**
     * Index of the first reward drawn in the list; mouseScrolled only stops it at zero, and render
     * clamps the upper end.
     */
    private int listScroll = 0;
    
    private Button addBtn;
    private Button editBtn;
    private Button removeBtn;
    private Button moveUpBtn;
    private Button moveDownBtn;
    
    public RewardsTabPanel(QuestEditorScreen editor, int x, int y, int w, int h) {
        super(editor, x, y, w, h);
        initWidgets();
    }
    
    private void initWidgets() {
        // The buttons sit 32 px above the bottom edge, 20 px tall, with 4 px gaps: add spans x+12
        // to x+72, edit x+76 to x+136, remove x+140 to x+210, up x+214 to x+244 and down x+248 to
        // x+278.
        int btnY = y + h - 32;
        
        addBtn = Button.m_253074_(Component.m_237113_("+ Add"), b -> openAddDialog())
            .m_252987_(x + 12, btnY, 60, 20).m_253136_();
        
        editBtn = Button.m_253074_(Component.m_237113_("Edit"), b -> openEditDialog())
            .m_252987_(x + 76, btnY, 60, 20).m_253136_();
        
        removeBtn = Button.m_253074_(Component.m_237113_("Remove"), b -> removeSelected())
            .m_252987_(x + 140, btnY, 70, 20).m_253136_();
        
        moveUpBtn = Button.m_253074_(Component.m_237113_("↑"), b -> moveUp())
            .m_252987_(x + 214, btnY, 30, 20).m_253136_();
        
        moveDownBtn = Button.m_253074_(Component.m_237113_("↓"), b -> moveDown())
            .m_252987_(x + 248, btnY, 30, 20).m_253136_();
    }
    
    private void openAddDialog() {
        // Open reward type picker, then create the reward
        getMinecraft().m_91152_(new RewardTypePickerScreen(editor, (type) -> {
            // A type string not matched in createRewardOfType gives null, so nothing is added or
            // saved, but the editor screen is still brought back below.
            Reward reward = createRewardOfType(type);
            if (reward != null) {
                rewards.add(reward);
                editor.saveCurrentTabToQuest();
            }
            getMinecraft().m_91152_(editor);
        }));
    }
    
    /**
     * Maps a type string from the picker to a new reward filled with fixed starting values, meant
     * to be changed later in the edit dialog; any other string returns null.
     */
    private Reward createRewardOfType(String type) {
        switch (type) {
            case "item":
                return new org.braretec.questory.quest.ItemReward("minecraft:diamond", 1);
            case "xp":
                return new org.braretec.questory.quest.XpReward(100, false);
            case "command":
                return new org.braretec.questory.quest.CommandReward("/say {player} completed quest!", "Command Reward");
            case "script":
                return new org.braretec.questory.quest.ScriptReward("server.tell('Quest completed by {player}')", "Script Reward");
            case "loot":
                return new org.braretec.questory.quest.LootReward("minecraft:chests/simple_dungeon");
            case "choice":
                return new org.braretec.questory.quest.ChoiceReward("reward_table_1");
            case "random":
                return new org.braretec.questory.quest.RandomReward("reward_table_1", 1);
            case "currency":
                return new org.braretec.questory.quest.CurrencyReward("coins", 100L);
            case "advancement":
                return new org.braretec.questory.quest.AdvancementReward("minecraft:story/mine_stone", null);
            case "stage":
                return new org.braretec.questory.quest.StageReward("stage_name", false);
            case "title":
                return new org.braretec.questory.quest.TitleReward("Quest Complete!", "Great job!");
            case "toast":
                return new org.braretec.questory.quest.ToastReward("Achievement", "You earned a reward!");
            case "xp_levels":
                return new org.braretec.questory.quest.XpLevelsReward(5);
            default:
                return null;
        }
    }
    
    private void openEditDialog() {
        // The bounds check makes the button do nothing when the selection is -1 or past the end,
        // for example after the list was reloaded.
        if (selectedIndex >= 0 && selectedIndex < rewards.size()) {
            Reward reward = rewards.get(selectedIndex);
            getMinecraft().m_91152_(new RewardEditorScreen(editor, reward, (updated) -> {
                // The edited reward replaces the entry at selectedIndex as read when the callback
                // runs, so list order and the other entries stay as they were.
                rewards.set(selectedIndex, updated);
                editor.saveCurrentTabToQuest();
                getMinecraft().m_91152_(editor);
            }));
        }
    }
    
    private void removeSelected() {
        if (selectedIndex >= 0 && selectedIndex < rewards.size()) {
            rewards.remove(selectedIndex);
            // Selection is cleared rather than moved to a neighbour, so edit, remove and the move
            // buttons are inactive until a row is clicked again.
            selectedIndex = -1;
            editor.saveCurrentTabToQuest();
        }
    }
    
    private void moveUp() {
        // Swaps the selected reward with the one above and moves the selection with it; index 0
        // has nothing above it, so the call is ignored.
        if (selectedIndex > 0) {
            Reward temp = rewards.get(selectedIndex);
            rewards.set(selectedIndex, rewards.get(selectedIndex - 1));
            rewards.set(selectedIndex - 1, temp);
            selectedIndex--;
            editor.saveCurrentTabToQuest();
        }
    }
    
    private void moveDown() {
        // The upper bound is size - 1 because the last reward has no row below it; with 4 rewards
        // only indices 0 to 2 can move down.
        if (selectedIndex >= 0 && selectedIndex < rewards.size() - 1) {
            Reward temp = rewards.get(selectedIndex);
            rewards.set(selectedIndex, rewards.get(selectedIndex + 1));
            rewards.set(selectedIndex + 1, temp);
            selectedIndex++;
            editor.saveCurrentTabToQuest();
        }
    }
    
    @Override
    public void loadFromQuest(Quest quest) {
        System.out.println("[RewardsTabPanel] loadFromQuest() called. Quest rewards count: " + quest.getRewards().size());
        // The panel list is cleared and refilled rather than replaced, so it stays the same list
        // object while holding the quest's reward objects in the same order.
        rewards.clear();
        rewards.addAll(quest.getRewards());
        System.out.println("[RewardsTabPanel] After loading, panel rewards count: " + rewards.size());
        // Selection and scroll are reset because indices from the previously loaded quest may not
        // exist in this one.
        selectedIndex = -1;
        listScroll = 0;
    }
    
    @Override
    public void saveToQuest(Quest quest) {
        System.out.println("[RewardsTabPanel] saveToQuest() called. Panel rewards count: " + rewards.size());
        // Clearing before addAll makes the quest hold exactly the panel's rewards in panel order,
        // with no leftovers from earlier saves.
        quest.getRewards().clear();
        quest.getRewards().addAll(rewards);
        System.out.println("[RewardsTabPanel] After saving, quest rewards count: " + quest.getRewards().size());
    }
    
    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int listX = x + 12;
        int listY = y + 12;
        int listW = w - 24;
        // The 60 px taken from the height leave room for the button row; the 20 px label line is
        // then taken from the top, so the list box starts at y+32 and is h-80 tall, the same box
        // mouseClicked and mouseScrolled test.
        int listH = h - 60;
        
        // Debug: print current rewards count
        System.out.println("[RewardsTabPanel] render() - Panel rewards: " + rewards.size());
        
        // Draw label
        g.m_280488_(getFont(), "§lRewards (" + rewards.size() + ")", listX, listY, 0xFFFFFFAA);
        listY += 20;
        listH -= 20;
        
        // Draw list background
        g.m_280509_(listX, listY, listX + listW, listY + listH, 0xD0102020);
        g.m_280588_(listX, listY, listX + listW, listY + listH);
        
        // Draw items
        int lineH = 36;
        // Rows are 36 px; for h = 300 the box is 220 px, giving 6 whole rows, and at least one row
        // is always allowed.
        int maxVisible = Math.max(1, listH / lineH);
        // Clamps scroll to 0..size-maxVisible so the last page is full; with 10 rewards and 6
        // visible rows, scroll cannot pass 4.
        listScroll = Math.max(0, Math.min(listScroll, Math.max(0, rewards.size() - maxVisible)));
        
        for (int i = 0; i < Math.min(maxVisible, rewards.size() - listScroll); i++) {
            int index = listScroll + i;
            Reward reward = rewards.get(index);
            int itemY = listY + 4 + i * lineH;
            
            // Highlight selected
            boolean selected = index == selectedIndex;
            // Rows are hit-tested with an inclusive right edge and a half-open vertical range, so
            // adjacent rows never both count as hovered.
            boolean hover = mouseX >= listX && mouseX <= listX + listW && mouseY >= itemY && mouseY < itemY + lineH;
            
            // Selection takes priority over hover, so a hovered selected row keeps its selection
            // colour.
            if (selected) {
                g.m_280509_(listX + 2, itemY, listX + listW - 2, itemY + lineH - 2, 0xFF3A5A7A);
            } else if (hover) {
                g.m_280509_(listX + 2, itemY, listX + listW - 2, itemY + lineH - 2, 0xFF2A2A2A);
            }
            
            // Draw reward type label and summary
            String typeLabel = "[" + reward.getType().toUpperCase() + "]";
            String summary = getRewardSummary(reward);
            
            g.m_280488_(getFont(), (index + 1) + ". " + typeLabel + " " + summary, listX + 8, itemY + 4, 0xFFFFFFFF);
            
            // Draw details line
            String details = getRewardDetails(reward);
            g.m_280488_(getFont(), "  └─ " + details, listX + 12, itemY + 18, 0xFFCCCCCC);
        }
        
        g.m_280618_();
        
        // Render buttons
        addBtn.m_88315_(g, mouseX, mouseY, partialTick);
        
        // These flags are recomputed each frame from the same conditions the click handlers check,
        // so the buttons follow the current selection.
        editBtn.f_93623_ = selectedIndex >= 0;
        editBtn.m_88315_(g, mouseX, mouseY, partialTick);
        
        removeBtn.f_93623_ = selectedIndex >= 0;
        removeBtn.m_88315_(g, mouseX, mouseY, partialTick);
        
        moveUpBtn.f_93623_ = selectedIndex > 0;
        moveUpBtn.m_88315_(g, mouseX, mouseY, partialTick);
        
        moveDownBtn.f_93623_ = selectedIndex >= 0 && selectedIndex < rewards.size() - 1;
        moveDownBtn.m_88315_(g, mouseX, mouseY, partialTick);
    }
    
    /**
     * Builds the one-line summary shown after the type tag; reward classes without their own
     * branch fall back to the type string plus " reward".
     */
    private String getRewardSummary(Reward reward) {
        if (reward instanceof org.braretec.questory.quest.ItemReward ir) {
            return ir.getCount() + "x " + ir.getItem();
        } else if (reward instanceof org.braretec.questory.quest.XpReward xr) {
            return xr.getAmount() + " " + (xr.isLevels() ? "Levels" : "XP");
        } else if (reward instanceof org.braretec.questory.quest.CommandReward cr) {
            return cr.getDisplayName();
        } else if (reward instanceof org.braretec.questory.quest.ScriptReward sr) {
            // A script reward with no display name shows a fixed label instead of "null".
            return sr.getDisplayName() != null ? sr.getDisplayName() : "KubeJS Script";
        } else if (reward instanceof org.braretec.questory.quest.LootReward lr) {
            return "Loot: " + lr.getLootTable();
        } else if (reward instanceof org.braretec.questory.quest.ChoiceReward chr) {
            return "Choice from table";
        } else if (reward instanceof org.braretec.questory.quest.CurrencyReward cur) {
            return cur.getAmount() + " " + cur.getCurrencyId();
        } else {
            return reward.getType() + " reward";
        }
    }
    
    private String getRewardDetails(Reward reward) {
        if (reward instanceof org.braretec.questory.quest.ItemReward ir) {
            return "Item: " + ir.getItem() + " | Count: " + ir.getCount();
        } else if (reward instanceof org.braretec.questory.quest.XpReward xr) {
            return "Amount: " + xr.getAmount() + " | Type: " + (xr.isLevels() ? "Levels" : "Points");
        } else if (reward instanceof org.braretec.questory.quest.CommandReward cr) {
            return "Command: " + cr.getCommand();
        } else if (reward instanceof org.braretec.questory.quest.ScriptReward sr) {
            // Long scripts are cut to their first 60 characters plus "..." to fit one line, so a
            // 75-character script shows 63 characters; a null script shows "(empty)".
            String scriptPreview = sr.getScript();
            if (scriptPreview != null && scriptPreview.length() > 60) {
                scriptPreview = scriptPreview.substring(0, 60) + "...";
            }
            return "Script: " + (scriptPreview != null ? scriptPreview : "(empty)");
        } else if (reward instanceof org.braretec.questory.quest.LootReward lr) {
            return "Table: " + lr.getLootTable();
        } else if (reward instanceof org.braretec.questory.quest.CurrencyReward cur) {
            return "Currency: " + cur.getCurrencyId() + " | Amount: " + cur.getAmount();
        } else {
            return "Type: " + reward.getType();
        }
    }
    
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Buttons are tried first, so a click on a button is consumed there and never changes the
        // list selection.
        if (addBtn.m_6375_(mouseX, mouseY, button)) return true;
        if (editBtn.m_6375_(mouseX, mouseY, button)) return true;
        if (removeBtn.m_6375_(mouseX, mouseY, button)) return true;
        if (moveUpBtn.m_6375_(mouseX, mouseY, button)) return true;
        if (moveDownBtn.m_6375_(mouseX, mouseY, button)) return true;
        
        // Check list clicks
        int listX = x + 12;
        int listY = y + 32;
        int listW = w - 24;
        int listH = h - 80;
        
        if (mouseX >= listX && mouseX <= listX + listW && mouseY >= listY && mouseY < listY + listH) {
            int lineH = 36;
            // Inverts the row layout used in render (listY + 4 + i * 36); clicks in the 4 px strip
            // above the first row give -4..-1, which truncates to 0 and selects that row.
            int index = listScroll + (((int)mouseY - listY - 4) / lineH);
            // Clicks on empty space below the last reward change nothing but still return true, so
            // they do not reach the superclass.
            if (index >= 0 && index < rewards.size()) {
                selectedIndex = index;
            }
            return true;
        }
        
        return super.mouseClicked(mouseX, mouseY, button);
    }
    
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        int listX = x + 12;
        int listY = y + 32;
        int listW = w - 24;
        int listH = h - 80;
        
        if (mouseX >= listX && mouseX <= listX + listW && mouseY >= listY && mouseY < listY + listH) {
            // Each scroll event moves one row regardless of delta's size, up for positive delta,
            // stopping at zero; render clamps the far end on the next frame.
            listScroll = (int)Math.max(0, listScroll - Math.signum(delta));
            return true;
        }
        
        // Scrolling outside the list box is reported as not handled.
        return false;
    }
}
