/*
 * Edits one quest reward in a form whose fields depend on the reward's concrete class: item, XP,
 * command, currency, stage or script. m_7856_ builds the input boxes and toggle buttons for that
 * class, and m_88315_ draws the matching text labels beside them on a shared 500-pixel panel.
 * save() reads the widgets back and hands a reward to onSave. Item, XP and command rewards are
 * rebuilt as new objects, while currency, stage and script rewards are changed in place on the
 * instance passed in. The toggle and script-editor buttons write to toggleState and scriptContent,
 * which save() reads later.
 */
package org.braretec.questory.client.gui;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;

import org.braretec.questory.quest.CommandReward;
import org.braretec.questory.quest.CurrencyReward;
import org.braretec.questory.quest.ItemReward;
import org.braretec.questory.quest.Reward;
import org.braretec.questory.quest.ScriptReward;
import org.braretec.questory.quest.StageReward;
import org.braretec.questory.quest.XpReward;

public class RewardEditorScreen extends Screen {
    private final Screen parent;
    /**
     * The reward being edited. Only save() modifies it, so pressing Cancel leaves it untouched.
     */
    private final Reward reward;
    private final Consumer<Reward> onSave;

    /**
     * The meaning of each box depends on the reward type. A box that the type does not use stays
     * null, and save() only reads boxes that were created for that type.
     */
    private EditBox field1;
    private EditBox field2;
    private EditBox field3;
    private Button saveBtn;
    private Button cancelBtn;
    private Button toggleBtn;
    private Button editScriptBtn;
    /**
     * Holds the state of the on/off button. For XP rewards true means levels rather than points.
     * For stage rewards true means remove rather than grant.
     */
    private boolean toggleState = false;
    /**
     * Working copy of a script reward's source. It is written to the reward only when save() runs.
     */
    private String scriptContent = "";

    public RewardEditorScreen(Screen parent, Reward reward, Consumer<Reward> onSave) {
        super(Component.m_237113_("Edit " + reward.getType().toUpperCase() + " Reward"));
        this.parent = parent;
        this.reward = reward;
        this.onSave = onSave;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        int panelW = 500;
        // The panel is centered on f_96543_. Inputs start at panelX + 100, which leaves the left
        // margin free for the labels that m_88315_ draws at panelX + 12.
        int panelX = f_96543_ / 2 - panelW / 2;
        int fieldY = f_96544_ / 2 - 60;

        if (reward instanceof ItemReward ir) {
            field1 = new EditBox(f_96547_, panelX + 100, fieldY, 380, 18, Component.m_237113_("item"));
            field1.m_94144_(ir.getItem());
            field1.m_257771_(Component.m_237113_("minecraft:item_id"));
            m_142416_(field1);

            field2 = new EditBox(f_96547_, panelX + 100, fieldY + 24, 100, 18, Component.m_237113_("count"));
            field2.m_94144_(String.valueOf(ir.getCount()));
            field2.m_257771_(Component.m_237113_("Amount"));
            m_142416_(field2);

            field3 = new EditBox(f_96547_, panelX + 100, fieldY + 48, 380, 18, Component.m_237113_("nbt"));
            // A reward with no NBT shows an empty box, which save() then treats as "no NBT".
            field3.m_94144_(ir.getNbt() != null ? ir.getNbt().toString() : "");
            field3.m_257771_(Component.m_237113_("{display:{Name:'...'}} (optional)"));
            m_142416_(field3);
        } else if (reward instanceof XpReward xr) {
            field1 = new EditBox(f_96547_, panelX + 100, fieldY, 150, 18, Component.m_237113_("amount"));
            field1.m_94144_(String.valueOf(xr.getAmount()));
            field1.m_257771_(Component.m_237113_("XP amount"));
            m_142416_(field1);

            toggleState = xr.isLevels();
            // The lambda reads toggleBtn through the field. This works because the field is
            // assigned before any click can happen. Each click flips the flag and rewrites the
            // caption.
            toggleBtn = Button.m_253074_(Component.m_237113_("Type: " + (toggleState ? "Levels" : "Points")), b -> {
                toggleState = !toggleState;
                toggleBtn.m_93666_(Component.m_237113_("Type: " + (toggleState ? "Levels" : "Points")));
            }).m_252987_(panelX + 260, fieldY, 120, 20).m_253136_();
            m_142416_(toggleBtn);
        } else if (reward instanceof CommandReward cr) {
            field1 = new EditBox(f_96547_, panelX + 100, fieldY, 380, 18, Component.m_237113_("command"));
            field1.m_94144_(cr.getCommand());
            field1.m_257771_(Component.m_237113_("/command {player}"));
            m_142416_(field1);

            field2 = new EditBox(f_96547_, panelX + 100, fieldY + 24, 380, 18, Component.m_237113_("display"));
            field2.m_94144_(cr.getDisplayName());
            field2.m_257771_(Component.m_237113_("Display Name"));
            m_142416_(field2);
        } else if (reward instanceof CurrencyReward cur) {
            field1 = new EditBox(f_96547_, panelX + 100, fieldY, 200, 18, Component.m_237113_("currency"));
            field1.m_94144_(cur.getCurrencyId());
            field1.m_257771_(Component.m_237113_("Currency ID"));
            m_142416_(field1);

            field2 = new EditBox(f_96547_, panelX + 310, fieldY, 100, 18, Component.m_237113_("amount"));
            field2.m_94144_(String.valueOf(cur.getAmount()));
            field2.m_257771_(Component.m_237113_("Amount"));
            m_142416_(field2);
        } else if (reward instanceof StageReward sr) {
            field1 = new EditBox(f_96547_, panelX + 100, fieldY, 380, 18, Component.m_237113_("stage"));
            field1.m_94144_(sr.getStage());
            field1.m_257771_(Component.m_237113_("stage_name"));
            m_142416_(field1);

            toggleState = sr.isRemove();
            toggleBtn = Button.m_253074_(Component.m_237113_("Action: " + (toggleState ? "Remove" : "Grant")), b -> {
                toggleState = !toggleState;
                toggleBtn.m_93666_(Component.m_237113_("Action: " + (toggleState ? "Remove" : "Grant")));
            }).m_252987_(panelX + 100, fieldY + 24, 140, 20).m_253136_();
            m_142416_(toggleBtn);
        } else if (reward instanceof ScriptReward scriptReward) {
            // If field1 already holds a box from an earlier run of this method, its typed text is
            // carried into the new box. In that case scriptContent is not reloaded, so unsaved
            // edits survive a rebuild.
            String previousName = field1 != null ? field1.m_94155_() : null;
            field1 = new EditBox(f_96547_, panelX + 100, fieldY, 380, 18, Component.m_237113_("displayName"));
            field1.m_94144_(previousName != null ? previousName
                : (scriptReward.getDisplayName() != null ? scriptReward.getDisplayName() : ""));
            field1.m_257771_(Component.m_237113_("Display Name"));
            m_142416_(field1);

            if (previousName == null) {
                scriptContent = scriptReward.getScript() != null ? scriptReward.getScript() : "";
            }
            // Opens the multiline editor with this screen as its parent, seeded with the current
            // working script. Its callback stores the result only in scriptContent and then shows
            // this screen again.
            editScriptBtn = Button.m_253074_(Component.m_237113_("Edit Script..."), b ->
                f_96541_.m_91152_(new MultilineTextEditorScreen(this, scriptContent, newScript -> {
                    scriptContent = newScript;
                    f_96541_.m_91152_(this);
                }))
            ).m_252987_(panelX + 100, fieldY + 24, 150, 20).m_253136_();
            m_142416_(editScriptBtn);
        }

        // Save and Cancel sit side by side at the right edge of the panel, 70 pixels apart.
        int btnY = f_96544_ / 2 + 80;
        saveBtn = Button.m_253074_(Component.m_237113_("Save"), b -> save())
                .m_252987_(panelX + panelW - 140, btnY, 60, 20).m_253136_();
        m_142416_(saveBtn);

        // Returns to the parent without calling onSave, so nothing is saved.
        cancelBtn = Button.m_253074_(Component.m_237113_("Cancel"), b -> f_96541_.m_91152_(parent))
                .m_252987_(panelX + panelW - 70, btnY, 60, 20).m_253136_();
        m_142416_(cancelBtn);
    }

    private void save() {
        try {
            if (reward instanceof ItemReward ir) {
                // Integer.parseInt throws on a non-numeric count. The outer catch then swallows
                // the exception, so onSave is not called and the form stays open.
                ItemReward newIr = new ItemReward(field1.m_94155_().trim(),
                    Integer.parseInt(field2.m_94155_().trim()));

                String nbtString = field3.m_94155_().trim();
                // A blank NBT box leaves the new reward without NBT. NBT that fails to parse is
                // reported on stderr, but the item reward is still saved without it.
                if (!nbtString.isEmpty()) {
                    try {
                        CompoundTag nbt = TagParser.m_129359_(nbtString);
                        newIr.setNbt(nbt);
                    } catch (Exception e) {
                        System.err.println("[Questory] Invalid NBT data: " + e.getMessage());
                    }
                }

                onSave.accept(newIr);
                m_7522_(null);
                return;
            } else if (reward instanceof XpReward xr) {
                // toggleState was seeded from isLevels() in m_7856_ and may have been flipped
                // since by the button.
                XpReward newXr = new XpReward(Integer.parseInt(field1.m_94155_().trim()), toggleState);
                onSave.accept(newXr);
                m_7522_(null);
                return;
            } else if (reward instanceof CommandReward cr) {
                CommandReward newCr = new CommandReward(field1.m_94155_().trim(), field2.m_94155_().trim());
                onSave.accept(newCr);
                m_7522_(null);
                return;
            } else if (reward instanceof CurrencyReward cur) {
                // The remaining types are updated in place and then passed on as the same object
                // by the shared call below.
                cur.setCurrencyId(field1.m_94155_().trim());
                cur.setAmount(Long.parseLong(field2.m_94155_().trim()));
            } else if (reward instanceof StageReward sr) {
                sr.setStage(field1.m_94155_().trim());
                sr.setRemove(toggleState);
            } else if (reward instanceof ScriptReward scriptReward) {
                scriptReward.setDisplayName(field1.m_94155_().trim());
                scriptReward.setScript(scriptContent);
            }

            // Also reached by any Reward subtype not matched above. Such a reward is passed to
            // onSave unchanged.
            onSave.accept(reward);
            m_7522_(null);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);

        // This panel geometry must match m_7856_: the width is the same 500, and labels use the
        // same x offsets as the inputs beside them.
        int panelW = 500, panelH = 220;
        int panelX = f_96543_ / 2 - panelW / 2;
        int panelY = f_96544_ / 2 - panelH / 2;

        g.m_280509_(panelX, panelY, panelX + panelW, panelY + panelH, 0xE0101010);
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, panelY + 12, 0xFFFFFFFF);

        int fieldY = panelY + 40;
        if (reward instanceof ItemReward) {
            g.m_280488_(f_96547_, "Item ID:", panelX + 12, fieldY + 5, 0xFFFFFFFF);
            g.m_280488_(f_96547_, "Count:", panelX + 12, fieldY + 29, 0xFFFFFFFF);
            g.m_280488_(f_96547_, "NBT:", panelX + 12, fieldY + 53, 0xFFFFFFFF);
        } else if (reward instanceof XpReward) {
            g.m_280488_(f_96547_, "Amount:", panelX + 12, fieldY + 5, 0xFFFFFFFF);
        } else if (reward instanceof CommandReward) {
            g.m_280488_(f_96547_, "Command:", panelX + 12, fieldY + 5, 0xFFFFFFFF);
            g.m_280488_(f_96547_, "Display:", panelX + 12, fieldY + 29, 0xFFFFFFFF);
        } else if (reward instanceof CurrencyReward) {
            g.m_280488_(f_96547_, "Currency:", panelX + 12, fieldY + 5, 0xFFFFFFFF);
            g.m_280488_(f_96547_, "Amount:", panelX + 220, fieldY + 5, 0xFFFFFFFF);
        } else if (reward instanceof StageReward) {
            g.m_280488_(f_96547_, "Stage Name:", panelX + 12, fieldY + 5, 0xFFFFFFFF);
            g.m_280488_(f_96547_, "Action:", panelX + 12, fieldY + 29, 0xFFFFFFFF);
        } else if (reward instanceof ScriptReward) {
            g.m_280488_(f_96547_, "Display:", panelX + 12, fieldY + 5, 0xFFFFFFFF);
            g.m_280488_(f_96547_, "Script:", panelX + 12, fieldY + 29, 0xFFFFFFFF);
        }

        // The superclass call comes last, so the widgets are drawn on top of the dark panel and
        // the labels.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
