// Stand-in for Minecraft's OptionsScreen (Minecraft is the host; not served by any reachable registry).
package net.minecraft.client.gui.screens;

import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Only the GUI-scale setting and Done (back to the previous screen). */
public class OptionsScreen extends Screen {
    private final Screen lastScreen;
    private final Options options;
    public OptionsScreen(Screen a0, Options a1) { super(Component.m_237113_("Options")); lastScreen = a0; options = a1; }
    protected void m_7856_() {
        // Minecraft sets GUI scale on Video Settings, with a top value that depends on the window;
        // here it sits on this screen and cycles 0 to 4.
        m_142416_(Button.m_253074_(scaleLabel(), b -> { options.guiScale = (options.guiScale + 1) % 5; f_96541_.applyGuiScale(); })
                .m_252987_(f_96543_ / 2 - 155, f_96544_ / 6 + 48, 150, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Done"), b -> m_7379_()).m_252987_(f_96543_ / 2 - 100, f_96544_ / 6 + 168, 200, 20).m_253136_());
    }
    private Component scaleLabel() { return Component.m_237113_("GUI Scale: " + (options.guiScale == 0 ? "Auto" : String.valueOf(options.guiScale))); }
    public void m_7379_() { f_96541_.m_91152_(lastScreen); }
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 15, 0xFFFFFF);
        super.m_88315_(g, mx, my, pt);
    }
}
