package org.braretec.questory.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.OptionsScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.questory.client.ClientConfig;

/**
 * Small, reusable popup that advises players to set their UI Scale to 1-2 for
 * reading large editor UIs. Provides three actions:
 * - Open Video Settings (opens the vanilla options screen)
 * - Don't show again (persistently suppresses the warning via ClientConfig)
 * - Continue (returns to caller immediately)
 *
 * Usage:
 *   UiScalePopupScreen popup = new UiScalePopupScreen(returnTo, "puzzle-editor");
 *   minecraft.setScreen(popup);
 */
public class UiScalePopupScreen extends Screen {

  private final Screen returnTo;
  private final String contextKey;

  private Button openSettingsBtn;
  private Button dontShowAgainBtn;
  private Button continueBtn;

  /**
   * Constructor.
   *
   * @param returnTo        screen to return to after any action
   * @param contextKey      identifier for the opening context (e.g., "puzzle-editor",
   *                        "tree-editor", "node-editor"); defaults to "editor" when null
   */
  public UiScalePopupScreen(Screen returnTo, String contextKey) {
    super(Component.m_237113_("UI Scale Recommendation"));
    this.returnTo = returnTo;
    // A null context falls back to "editor", so the field is never null.
    this.contextKey = contextKey == null ? "editor" : contextKey;
  }

  @Override
  protected void m_7856_() {
    // Layout
    int boxW = Math.min(380, this.f_96543_ - 40);
    int x = (this.f_96543_ - boxW) / 2;
    int btnY = this.f_96544_ / 2 + 36;
    int gap = 6;
    // Three buttons share the width with two gaps. For example a 380 px box gives (380 - 12) / 3 =
    // 122 px per button.
    int btnW = (boxW - gap * 2) / 3;

    int px = x;

    // Open Video Settings
    openSettingsBtn = Button.m_253074_(Component.m_237113_("Open Video Settings"), b -> openVideoSettings())
        .m_252987_(px, btnY, btnW, 20)
        .m_253136_();
    px += btnW + gap;

    // Don't show again
    dontShowAgainBtn = Button.m_253074_(Component.m_237113_("Don't show again"), b -> {
          // The flag is saved before leaving, so the choice holds even though this popup then
          // closes.
          ClientConfig.setSuppressUiScaleEditorWarning(true);
          if (this.f_96541_ != null) this.f_96541_.m_91152_(returnTo);
        })
        .m_252987_(px, btnY, btnW, 20)
        .m_253136_();
    px += btnW + gap;

    // Continue
    continueBtn = Button.m_253074_(Component.m_237113_("Continue"), b -> {
          if (this.f_96541_ != null) this.f_96541_.m_91152_(returnTo);
        })
        .m_252987_(px, btnY, btnW, 20)
        .m_253136_();

    this.m_142416_(openSettingsBtn);
    this.m_142416_(dontShowAgainBtn);
    this.m_142416_(continueBtn);
  }

  private void openVideoSettings() {
    Minecraft mc = Minecraft.m_91087_();
    if (mc == null) return;
    // Use the client's Options instance to construct the screen
    Options opts = mc.f_91066_;
    // This popup is passed as the options screen's parent, so closing the settings comes back here
    // rather than to returnTo.
    mc.m_91152_(new OptionsScreen(this, opts));
  }

  @Override
  public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    this.m_280273_(g);
    // Dim the whole screen
    g.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xA0000000);

    // Panel
    int boxW = Math.min(380, this.f_96543_ - 40);
    int boxH = 120;
    int x = (this.f_96543_ - boxW) / 2;
    int y = (this.f_96544_ - boxH) / 2 - 12;

    // Card background + subtle border
    g.m_280509_(x, y, x + boxW, y + boxH, 0xF0222222);
    g.m_280509_(x, y, x + boxW, y + 2, 0xFF4A90E2); // top accent

    // Header
    g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, y + 8, 0xFFFFFFFF);

    // Body text (wrapped to two lines for clarity)
    int textY = y + 28;
    String l1 = "For best readability, please use UI scale 1 or 2 for these editors;";
    String l2 = "there is a lot of text.";
    g.m_280137_(this.f_96547_, l1, this.f_96543_ / 2, textY, 0xFFEEEEEE);
    g.m_280137_(this.f_96547_, l2, this.f_96543_ / 2, textY + 12, 0xFFEEEEEE);

    // Small hint about the suppression flag (clickable button gives action; text helps power users)
    String hint = "You can disable this hint with suppressUiScaleEditorWarning in config/questory_client.json";
    // When the hint is too wide it is split in two: the first part is trimmed to boxW - 28 px and
    // the rest goes on a second line, which is not wrapped further.
    if (this.f_96547_.m_92895_(hint) > boxW - 20) {
      // wrap quickly (two simple parts)
      String a = this.f_96547_.m_92834_(hint, boxW - 28);
      String b = hint.substring(Math.min(a.length(), hint.length()));
      g.m_280137_(this.f_96547_, a, this.f_96543_ / 2, textY + 30, 0xFFBBBBBB);
      if (!b.isBlank()) g.m_280137_(this.f_96547_, b, this.f_96543_ / 2, textY + 42, 0xFFBBBBBB);
    } else {
      g.m_280137_(this.f_96547_, hint, this.f_96543_ / 2, textY + 30, 0xFFBBBBBB);
    }

    // Draw buttons
    super.m_88315_(g, mouseX, mouseY, partialTick);
  }

  @Override
  public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
    // ESC or ENTER: continue
    if (keyCode == 256 /* ESC */ || keyCode == 257 /* ENTER */) {
      if (this.f_96541_ != null) this.f_96541_.m_91152_(returnTo);
      return true;
    }
    return super.m_7933_(keyCode, scanCode, modifiers);
  }

  @Override
  public void m_7379_() {
    if (this.f_96541_ != null) this.f_96541_.m_91152_(returnTo);
  }

  @Override
  public boolean m_7043_() { return false; }
}
