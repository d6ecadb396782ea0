// Stand-in for Minecraft's client class Minecraft (Minecraft is the host; not served by any reachable registry).
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import dev.architectury.event.events.client.ClientTickEvent;
import java.io.File;
import java.util.*;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.Level;

/** The client singleton. The host creates it with create(...) and drives it through the host methods at the end. */
public class Minecraft {
    private static Minecraft instance;
    /** font, gui, options, mouseHandler, keyboardHandler, gameDirectory, level, player, screen. */
    public Font f_91062_ = new Font();
    public Gui f_91065_ = new Gui();
    public Options f_91066_ = new Options();
    public MouseHandler f_91067_ = new MouseHandler(this);
    public KeyboardHandler f_91068_ = new KeyboardHandler(this);
    public java.io.File f_91069_;
    public Level f_91073_;
    public LocalPlayer f_91074_;
    public Screen f_91080_;
    private final Window window;
    private final Thread gameThread = Thread.currentThread();
    private final Queue<Runnable> pending = new ConcurrentLinkedQueue<>();
    private final TextureManager textureManager = new TextureManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    /** Host-settable; the default finds no resources. */
    public ResourceManager resourceManager = new ResourceManager() { };
    /** Host: click events run by screens ("ACTION value"), e.g. links the player opened. */
    public final List<String> clickEvents = new ArrayList<>();
    private float partialTick;

    protected Minecraft(int width, int height, File gameDir) { window = new Window(width, height); f_91069_ = gameDir; f_91067_.grabMouse(); applyGuiScale(); }
    /** execute: runs now on the game thread, otherwise at the next tick. */
    public void execute(Runnable a0) { if (Thread.currentThread() == gameThread) a0.run(); else pending.add(a0); }
    /** getInstance. */
    public static Minecraft m_91087_() { return instance; }
    /** getTextureManager. */
    public TextureManager m_91097_() { return textureManager; }
    /** getResourceManager. */
    public ResourceManager m_91098_() { return resourceManager; }
    /** setScreen: the old screen is removed, the new one is initialised at the GUI-scaled window size. */
    public void m_91152_(Screen a0) {
        // A null screen just closes the open one here; Minecraft instead shows the title screen
        // when no level is loaded, or the death screen for a dead player.
        if (f_91080_ != null) f_91080_.m_7861_();
        f_91080_ = a0;
        if (a0 != null) { f_91067_.releaseMouse(); KeyMapping.releaseAll(); a0.m_6575_(this, window.m_85445_(), window.m_85446_()); }
        else f_91067_.grabMouse();
    }
    /** getWindow. */
    public Window m_91268_() { return window; }
    /** renderBuffers. */
    public RenderBuffers m_91269_() { return renderBuffers; }
    /** getEntityRenderDispatcher. */
    public EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; }
    /** getFrameTime: the partial tick, whole part only (always 0). */
    public int m_91296_() { return (int) partialTick; }
    /** Runs a click event from a text style: clipboard copies are done, every event is recorded in clickEvents. */
    public void handleClickEvent(String action, String value) {
        clickEvents.add(action + " " + value);
        if ("COPY_TO_CLIPBOARD".equals(action)) f_91068_.m_90911_(value);
    }

    // ---- host methods ----
    /** Host: create the client (window size in pixels, game folder) and make it the singleton. */
    public static Minecraft create(int width, int height, File gameDir) { instance = new Minecraft(width, height, gameDir); return instance; }
    /** Host: resize the window; the open screen is laid out again. */
    public void setWindowSize(int width, int height) { window.setSize(width, height); applyGuiScale(); }
    /** Host: set the GUI scale option (0 = auto); the open screen is laid out again. */
    public void setGuiScale(int scale) { f_91066_.guiScale = scale; applyGuiScale(); }
    /** resizeDisplay: applies the GUI-scale option to the window and resizes the open screen. */
    public void applyGuiScale() {
        window.m_85378_(window.m_85385_(f_91066_.guiScale, false));
        if (f_91080_ != null) f_91080_.m_6575_(this, window.m_85445_(), window.m_85446_());
    }
    /** Host: draw the open screen once (mouse at its last position) and return the text drawn. */
    public List<GuiGraphics.DrawnText> renderScreen() {
        GuiGraphics g = new GuiGraphics();
        if (f_91080_ != null) f_91080_.renderWithTooltip(g, (int) f_91067_.guiX(), (int) f_91067_.guiY(), partialTick);
        return g.drawnText();
    }
    /** Host: draw the in-game HUD once (ClientGuiEvent.RENDER_HUD listeners) and return the text drawn. */
    public List<GuiGraphics.DrawnText> renderHud() { GuiGraphics g = new GuiGraphics(); f_91065_.render(g, partialTick); return g.drawnText(); }
    /** Host: the visible buttons of the open screen. */
    public List<AbstractButton> buttons() {
        List<AbstractButton> out = new ArrayList<>();
        if (f_91080_ != null) for (GuiEventListener l : f_91080_.m_6702_()) if (l instanceof AbstractButton b && b.f_93624_) out.add(b);
        return out;
    }
    /** Host: left-click the centre of the first visible button with this label, through the screen. */
    public void clickButton(String label) {
        for (AbstractButton b : buttons()) {
            if (b.m_6035_() != null && label.equals(b.m_6035_().getString())) { click(b.m_252754_() + b.m_5711_() / 2.0, b.m_252907_() + b.m_93694_() / 2.0); return; }
        }
        List<String> names = new ArrayList<>();
        for (AbstractButton b : buttons()) names.add(b.m_6035_() == null ? "?" : b.m_6035_().getString());
        throw new IllegalArgumentException("No button '" + label + "' on " + f_91080_ + "; buttons: " + names);
    }
    /** Host: left-click (press and release) at a GUI-scaled point. */
    public void click(double x, double y) { f_91067_.press(x, y, 0, true); f_91067_.press(x, y, 0, false); }
    /** Host: type text into the focused widget, one charTyped per character. */
    public void typeText(String text) { for (char c : text.toCharArray()) f_91068_.charTyped(c); }
    /** Host: press and release a key (GLFW code): the open screen gets keyPressed, or else the key mappings a click. */
    public void pressKey(int key) { f_91068_.keyPress(key, true); f_91068_.keyPress(key, false); }
    /** Host: hold a key down or let it go (e.g. Shift/Ctrl for the modifier checks). */
    public void holdKey(int key, boolean down) { f_91068_.keyPress(key, down); }
    /** Host: one client tick: queued tasks, the screen's tick, then ClientTickEvent.CLIENT_POST. */
    public void tick() {
        for (Runnable r; (r = pending.poll()) != null; ) r.run();
        if (f_91080_ != null) f_91080_.m_86600_();
        ClientTickEvent.CLIENT_POST.invoker().tick(this);
    }
}
