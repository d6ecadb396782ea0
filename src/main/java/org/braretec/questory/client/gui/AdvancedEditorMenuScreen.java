/*
 * Shows a centred title and four stacked buttons. Three of them each pass a new editor screen
 * (theme, quest, chapter art), built with this screen as its parent, to f_96541_.m_91152_, and
 * Back passes the stored parent screen instead. m_7856_ recomputes the layout from f_96543_ and
 * f_96544_.
 */
package org.braretec.questory.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Advanced editor menu - presents big buttons for each advanced editor.
 */
public class AdvancedEditorMenuScreen extends Screen {

    private final Screen parent;
    private Button themeButton, questEditorButton, chapterArtButton, backButton;

    public AdvancedEditorMenuScreen(Screen parent) {
        super(Component.m_237113_("Advanced Editor"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        int centerX = this.f_96543_ / 2;
        int y = this.f_96544_ / 2 - 10;

        // The three editor buttons are 200 wide at centerX - 100 and sit 30 apart around y. With
        // f_96544_ of 240, y is 110, so they sit at 90, 120 and 150.
        themeButton = m_142416_(Button.m_253074_(Component.m_237113_("Theme Designer"),
                b -> f_96541_.m_91152_(new ThemeEditorScreen(this)))
                .m_252987_(centerX - 100, y - 20, 200, 20).m_253136_());

        questEditorButton = m_142416_(Button.m_253074_(Component.m_237113_("Quest Editor"),
                b -> f_96541_.m_91152_(new QuestEditorScreen(this)))
                .m_252987_(centerX - 100, y + 10, 200, 20).m_253136_());

        chapterArtButton = m_142416_(Button.m_253074_(Component.m_237113_("Chapter Art"),
                b -> f_96541_.m_91152_(new ChapterArtEditorScreen(this)))
                .m_252987_(centerX - 100, y + 40, 200, 20).m_253136_());

        // Back is narrower (120 wide, at centerX - 60) and sits 40 below the last editor button,
        // at y + 80: 190 in the example above.
        backButton = m_142416_(Button.m_253074_(Component.m_237113_("Back"),
                b -> f_96541_.m_91152_(parent))
                .m_252987_(centerX - 60, y + 80, 120, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 20, 0xFFFFFFFF);
    }

    @Override
    public boolean m_7043_() { return false; }
}
