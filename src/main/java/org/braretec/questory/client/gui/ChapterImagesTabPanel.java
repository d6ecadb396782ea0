/*
 * Shows a chapter's images as a scrollable, selectable list, with buttons to add, edit, remove and
 * reorder entries. loadFromChapter copies the chapter's images into the panel's own list. Every
 * button action then works on that copy and on selectedIndex. saveToChapter writes the copy back
 * to the chapter. The add and edit dialogs call editor.saveCurrentTabToChapter themselves, so
 * their results reach the chapter at once. Removing and reordering change only the local list
 * until the next save. render also clamps listScroll, which mouseScrolled only bounds from below.
 */
package org.braretec.questory.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

import org.braretec.questory.quest.ChapterData;
import org.braretec.questory.quest.ChapterImage;

/**
 * Images configuration tab panel.
 */
public class ChapterImagesTabPanel extends ChapterTabPanel {
    /**
     * Working copy of the chapter's images; its order is the order written back by saveToChapter.
     */
    private List<ChapterImage> images = new ArrayList<>();
    /**
     * Index into images of the highlighted row, or -1 when nothing is selected; the action guards
     * and button states all test against it.
     */
    private int selectedIndex = -1;
    /**
     * Index of the first row drawn; render keeps it between 0 and images.size() - maxVisible.
     */
    private int listScroll = 0;

    private Button addBtn, editBtn, removeBtn, moveUpBtn, moveDownBtn;

    public ChapterImagesTabPanel(ChapterArtEditorScreen editor, int x, int y, int w, int h) {
        super(editor, x, y, w, h);
        initWidgets();
    }

    private void initWidgets() {
        // All five buttons share one row 32px above the panel's bottom edge. That is below the
        // list area, which ends at y + h - 48.
        int btnY = y + h - 32;
        addBtn = Button.m_253074_(Component.m_237113_("+ Add Image"), b -> openAddDialog())
            .m_252987_(x + 12, btnY, 90, 20).m_253136_();

        editBtn = Button.m_253074_(Component.m_237113_("Edit"), b -> openEditDialog())
            .m_252987_(x + 106, btnY, 60, 20).m_253136_();

        removeBtn = Button.m_253074_(Component.m_237113_("Remove"), b -> removeSelected())
            .m_252987_(x + 170, btnY, 70, 20).m_253136_();

        moveUpBtn = Button.m_253074_(Component.m_237113_("↑"), b -> moveUp())
            .m_252987_(x + 244, btnY, 30, 20).m_253136_();

        moveDownBtn = Button.m_253074_(Component.m_237113_("↓"), b -> moveDown())
            .m_252987_(x + 278, btnY, 30, 20).m_253136_();
    }

    private void openAddDialog() {
        // A new image starts at (0, 0) with a 128×128 size and a placeholder texture path. It
        // enters the list only if the dialog's callback runs.
        ChapterImage newImage = new ChapterImage(0, 0, 128.0, 128.0, "textures/chapter/image.png");
        getMinecraft().m_91152_(new ChapterImageEditorScreen(editor, newImage,
            updated -> {
                // The dialog result is appended, so a new image is always drawn last. The tab is
                // then saved into the chapter before control goes back to the editor.
                images.add(updated);
                editor.saveCurrentTabToChapter();
                getMinecraft().m_91152_(editor);
            }));
    }

    private void openEditDialog() {
        if (selectedIndex < 0 || selectedIndex >= images.size()) return;

        ChapterImage img = images.get(selectedIndex);
        getMinecraft().m_91152_(new ChapterImageEditorScreen(editor, img,
            updated -> {
                // selectedIndex is read when the callback runs, not when the dialog opened.
                images.set(selectedIndex, updated);
                editor.saveCurrentTabToChapter();
                getMinecraft().m_91152_(editor);
            }));
    }

    private void removeSelected() {
        if (selectedIndex >= 0 && selectedIndex < images.size()) {
            images.remove(selectedIndex);
            // Selection is cleared rather than moved to a neighbour, so the edit and remove
            // buttons turn off until another row is clicked.
            selectedIndex = -1;
        }
    }

    private void moveUp() {
        // Swaps the selected image with the one above it, and the selection follows it. For
        // example, at index 2 the items at 1 and 2 trade places and selectedIndex becomes 1.
        if (selectedIndex > 0) {
            ChapterImage temp = images.get(selectedIndex);
            images.set(selectedIndex, images.get(selectedIndex - 1));
            images.set(selectedIndex - 1, temp);
            selectedIndex--;
        }
    }

    private void moveDown() {
        // The upper bound keeps the last item from swapping past the end. An empty list also fails
        // this test, because -1 < -1 is false.
        if (selectedIndex >= 0 && selectedIndex < images.size() - 1) {
            ChapterImage temp = images.get(selectedIndex);
            images.set(selectedIndex, images.get(selectedIndex + 1));
            images.set(selectedIndex + 1, temp);
            selectedIndex++;
        }
    }

    @Override
    public void loadFromChapter(ChapterData chapter) {
        // The chapter's images are copied into this panel's own list, so edits here do not alter
        // the chapter's list until saveToChapter. Selection and scroll are reset because old
        // indices may not fit the new data.
        images.clear();
        images.addAll(chapter.getImages());
        selectedIndex = -1;
        listScroll = 0;
    }

    @Override
    public void saveToChapter(ChapterData chapter) {
        // Replaces the chapter's list contents in place with the panel's current order.
        chapter.getImages().clear();
        chapter.getImages().addAll(images);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Render list
        int listX = x + 12;
        // The header takes the first 20px, so the list box itself starts at y + 32 with height h -
        // 80. mouseClicked and mouseScrolled hard-code those same bounds.
        int listY = y + 12;
        int listW = w - 24;
        int listH = h - 60;

        g.m_280488_(getFont(), "§lChapter Images (" + images.size() + ")", listX, listY, 0xFFFFFFAA);
        listY += 20;
        listH -= 20;

        // List background
        g.m_280509_(listX, listY, listX + listW, listY + listH, 0xD0202020);
        g.m_280588_(listX, listY, listX + listW, listY + listH);

        // Scroll and render items
        int lineH = 40;
        // Whole rows only. For example, h = 300 gives listH 220 and 5 rows. At least one row is
        // drawn even if the box is shorter than 40px.
        int maxVisible = Math.max(1, listH / lineH);
        // Clamps the scroll that mouseScrolled may have pushed too far. With 8 images and 5
        // visible rows, listScroll ends up between 0 and 3.
        listScroll = Math.max(0, Math.min(listScroll, Math.max(0, images.size() - maxVisible)));

        // Draws at most maxVisible rows and stops early when fewer images remain past listScroll.
        for (int i = 0; i < Math.min(maxVisible, images.size() - listScroll); i++) {
            int index = listScroll + i;
            ChapterImage img = images.get(index);
            int itemY = listY + 4 + i * lineH;

            // Highlight selected
            boolean selected = (index == selectedIndex);
            // A row counts as hovered over its full 40px height. The highlight fill stops 2px
            // short, which leaves a gap between rows.
            boolean hover = mouseX >= listX && mouseX <= listX + listW && mouseY >= itemY && mouseY < itemY + lineH;

            if (selected) {
                g.m_280509_(listX + 2, itemY, listX + listW - 2, itemY + lineH - 2, 0xFF3A5A7A);
            } else if (hover) {
                g.m_280509_(listX + 2, itemY, listX + listW - 2, itemY + lineH - 2, 0xFF2A2A2A);
            }

            // Render item info
            String summary = (index + 1) + ". [IMAGE] " + img.getImageUrl();
            // When the font reports the summary wider than listW - 20, it is cut to listW - 30 and
            // "..." is added. The extra 10px leaves room for the dots.
            if (getFont().m_92895_(summary) > listW - 20) {
                summary = getFont().m_92834_(summary, listW - 30) + "...";
            }
            g.m_280488_(getFont(), summary, listX + 8, itemY + 4, 0xFFFFFFFF);

            // Detail line
            String details = String.format("  └─ Pos: (%d, %d) | Size: %.0f×%.0f | Order: %d | Alpha: %d",
                img.getX(), img.getY(), img.getWidth(), img.getHeight(),
                img.getOrder(), img.getAlpha());
            g.m_280488_(getFont(), details, listX + 12, itemY + 18, 0xFFCCCCCC);
        }

        g.m_280618_();

        // Render buttons
        addBtn.m_88315_(g, mouseX, mouseY, partialTick);
        // Each button's f_93623_ flag is set from the same tests the action methods guard with, so
        // a disabled button matches an action that would do nothing.
        editBtn.f_93623_ = selectedIndex >= 0;
        editBtn.m_88315_(g, mouseX, mouseY, partialTick);
        removeBtn.f_93623_ = selectedIndex >= 0;
        removeBtn.m_88315_(g, mouseX, mouseY, partialTick);
        moveUpBtn.f_93623_ = selectedIndex > 0;
        moveUpBtn.m_88315_(g, mouseX, mouseY, partialTick);
        moveDownBtn.f_93623_ = selectedIndex >= 0 && selectedIndex < images.size() - 1;
        moveDownBtn.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Button clicks
        if (addBtn.m_6375_(mouseX, mouseY, button)) return true;
        // Buttons are checked before the list, and the first one to handle the click ends
        // processing.
        if (editBtn.m_6375_(mouseX, mouseY, button)) return true;
        if (removeBtn.m_6375_(mouseX, mouseY, button)) return true;
        if (moveUpBtn.m_6375_(mouseX, mouseY, button)) return true;
        if (moveDownBtn.m_6375_(mouseX, mouseY, button)) return true;

        // List selection
        int listX = x + 12;
        int listY = y + 32;
        int listW = w - 24;
        int listH = h - 80;

        if (mouseX >= listX && mouseX <= listX + listW && mouseY >= listY && mouseY < listY + listH) {
            int lineH = 40;  // Must match render lineH
            // Maps the click to a row by subtracting the 4px top padding and dividing by the row
            // height. For example, mouseY = listY + 89 gives 85 / 40 = 2, so row listScroll + 2.
            // Integer division truncates toward zero, so a click in the padding also maps to the
            // first visible row.
            int index = listScroll + ((int)mouseY - listY - 4) / lineH;
            if (index >= 0 && index < images.size()) {
                selectedIndex = index;
            }
            // Any click inside the list box is consumed, even one below the last item, which
            // leaves the selection unchanged.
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
            // Each scroll event moves one row regardless of its size; positive delta moves up.
            // Only the lower bound is enforced here; render applies the upper bound on the next
            // frame.
            listScroll = (int) Math.max(0, listScroll - Math.signum(delta));
            return true;
        }

        return false;
    }
}
