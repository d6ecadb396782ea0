/*
 * Collects a texture path and two size numbers, then turns them into an img tag string that it
 * passes to the caller's callback. The constructor stores the parent screen and the callback. The
 * m_7856_ override lays out the width and height fields and three buttons, and the m_88315_
 * override draws the labels and the current path. Browse opens an IconPickerScreen whose result
 * lambda writes selectedPath and hands this same instance back to f_96541_.m_91152_, so the chosen
 * path and the typed sizes come together only when Insert calls insertImage.
 */
package org.braretec.questory.client.gui;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Dialog for selecting an image and its dimensions
 */
public class ImagePickerScreen extends Screen {
    private final Screen parent;
    private final Consumer<String> callback;
    
    private EditBox widthField;
    private EditBox heightField;
    /**
     * Starts empty, which insertImage treats as no texture chosen and which m_88315_ shows as "No
     * texture selected".
     */
    private String selectedPath = "";
    
    public ImagePickerScreen(Screen parent, Consumer<String> callback) {
        super(Component.m_237113_("Insert Image"));
        this.parent = parent;
        this.callback = callback;
    }
    
    @Override
    protected void m_7856_() {
        super.m_7856_();
        
        int centerX = f_96543_ / 2;
        int centerY = f_96544_ / 2;
        
        // Width field
        widthField = new EditBox(f_96547_, centerX - 100, centerY - 20, 80, 18, Component.m_237113_("Width"));
        // The starting text "200" matches the fallback width in insertImage, and the "15" below
        // matches the fallback height.
        widthField.m_94144_("200");
        widthField.m_94199_(5);
        widthField.m_257771_(Component.m_237113_("Width"));
        m_142416_(widthField);
        
        // Height field
        heightField = new EditBox(f_96547_, centerX + 20, centerY - 20, 80, 18, Component.m_237113_("Height"));
        heightField.m_94144_("15");
        heightField.m_94199_(5);
        heightField.m_257771_(Component.m_237113_("Height"));
        m_142416_(heightField);
        
        // Browse button
        m_142416_(Button.m_253074_(Component.m_237113_("Browse Texture..."),
                button -> openTextureBrowser())
                .m_252987_(centerX - 100, centerY + 10, 200, 20)
                .m_253136_());
        
        // Insert button
        m_142416_(Button.m_253074_(Component.m_237113_("Insert"),
                button -> insertImage())
                .m_252987_(centerX - 60, centerY + 40, 56, 20)
                .m_253136_());
        
        // Cancel button
        m_142416_(Button.m_253074_(Component.m_237113_("Cancel"),
                button -> f_96541_.m_91152_(parent))
                .m_252987_(centerX + 4, centerY + 40, 56, 20)
                .m_253136_());
    }
    
    private void openTextureBrowser() {
        // The current selectedPath goes in as the picker's starting value, and the callback
        // returns this instance rather than a new screen.
        f_96541_.m_91152_(new IconPickerScreen(this, selectedPath, result -> {
            selectedPath = result;
            f_96541_.m_91152_(this);
        }));
    }
    
    private void insertImage() {
        // With no path chosen, a message is sent through f_91074_ only when both it and f_96541_
        // are non-null, and the method returns without calling the callback.
        if (selectedPath.isEmpty()) {
            if (f_96541_ != null && f_96541_.f_91074_ != null) {
                f_96541_.f_91074_.m_213846_(Component.m_237113_("§cPlease select a texture first!"));
            }
            return;
        }
        
        // Text that does not parse, such as "abc" or an empty field, throws NumberFormatException
        // and falls back to 200 or 15. There is no range check, so "0" or "-5" passes through
        // unchanged.
        int width = 200;
        int height = 15;
        
        try {
            width = Integer.parseInt(widthField.m_94155_());
        } catch (NumberFormatException e) {
            width = 200;
        }
        
        try {
            height = Integer.parseInt(heightField.m_94155_());
        } catch (NumberFormatException e) {
            height = 15;
        }
        
        // Build the img tag
        String imageTag = String.format("<img src=\"%s\" width=\"%d\" height=\"%d\"/>", 
            selectedPath, width, height);
        
        // For example, path "a/b.png" with width 120 and height 30 gives <img src="a/b.png"
        // width="120" height="30"/>. The callback runs before control goes back to parent.
        callback.accept(imageTag);
        f_96541_.m_91152_(parent);
    }
    
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        
        int centerX = f_96543_ / 2;
        int centerY = f_96544_ / 2;
        
        // Title
        graphics.m_280137_(f_96547_, "Insert Image", centerX, centerY - 60, 0xFFFFFFFF);
        
        // Labels
        graphics.m_280488_(f_96547_, "Width:", centerX - 140, centerY - 16, 0xFFFFFFFF);
        graphics.m_280488_(f_96547_, "Height:", centerX - 20, centerY - 16, 0xFFFFFFFF);
        
        // Selected path display
        if (!selectedPath.isEmpty()) {
            // Paths over 40 characters keep only their last 37, after "...", so the result is 40
            // characters long. For example, a 50-character path shows "..." plus characters 13 to
            // 49.
            String display = selectedPath.length() > 40 ? "..." + selectedPath.substring(selectedPath.length() - 37) : selectedPath;
            graphics.m_280137_(f_96547_, "§7Selected: §f" + display, centerX, centerY - 40, 0xFFCCCCCC);
        } else {
            graphics.m_280137_(f_96547_, "§7No texture selected", centerX, centerY - 40, 0xFF888888);
        }
    }
    
    @Override
    public boolean m_7043_() {
        return false;
    }
}
