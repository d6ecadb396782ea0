/*
 * Full-screen editor for dragging a quest to a new position on a zoomable, pannable grid, with a
 * held or locked ALT mode that also lets every other quest be dragged. World coordinates map to
 * screen coordinates as `world * zoom - scroll`; rendering, hit-testing, dragging and zoom all
 * share this mapping through the zoom and scroll fields. The main quest's position lives in
 * questX/questY, while moves of other quests wait in modifiedPositions until Apply. Apply passes
 * the main position to the caller's callback and sends every other moved quest to the server as a
 * JSON update packet.
 */
package org.braretec.questory.client.gui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.questory.client.ClientQuestManager;
import org.braretec.questory.client.QuestoryKeybindings;
import org.braretec.questory.network.NetworkManager;
import org.braretec.questory.network.QuestUpdateRequestPacket;
import org.braretec.questory.quest.Quest;

public class QuestPositionPickerScreen extends Screen {
    /**
     * Pretty-printing Gson that turns each moved quest's toJson() output into the string payload
     * of its update packet.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Screen parent;
    /**
     * Only this quest is highlighted in normal mode; its live position is kept in questX/questY,
     * never in modifiedPositions.
     */
    private final Quest questBeingPositioned;
    /**
     * Receives the main quest's final (x, y) on Apply; Reset and Cancel never call it.
     */
    private final BiConsumer<Integer, Integer> onPositionSelected;

    private int questX, questY; // Current position of quest being positioned
    private boolean altMode = false; // ALT held (can drag other quests)
    /**
     * Quest id mapped to a pending {x, y} world position for quests other than the main one;
     * renderers and hit-tests read it through getQuestPosition, and Apply turns it into server
     * updates.
     */
    private final Map<String, int[]> modifiedPositions = new HashMap<>(); // Track position changes
    private Quest currentlyDraggingQuest = null; // Which quest is being dragged (could be this quest or another)

    // ALT hold / double-tap lock state
    private boolean altLock = false;
    /**
     * True from an ALT press until its release, so later press events while the key stays down are
     * not counted as new taps.
     */
    private boolean altHeld = false;
    /**
     * Time of the last lone ALT press, or 0 after a lock or unlock, so the next press can't
     * complete a double tap.
     */
    private long lastAltPressMs = 0L;
    private static final long ALT_DOUBLE_TAP_MS = 300L;

    private double zoom = 1.0;
    /**
     * Screen offset of the view in zoomed pixels: a world point p appears at p * zoom - scroll.
     */
    private double scrollX = 0, scrollY = 0;
    private boolean draggingQuest = false;
    private boolean panning = false;
    private int prevMouseX = 0, prevMouseY = 0;
    /**
     * Offset from the cursor to the dragged node's top-left corner, in world units, kept for the
     * whole drag so the node doesn't jump under the cursor.
     */
    private int dragOffsetX = 0, dragOffsetY = 0;

    private static final int QUEST_SIZE = 32;
    private static final int GRID_SIZE = 100; // Simple grid for positioning

    public QuestPositionPickerScreen(Screen parent, Quest quest, BiConsumer<Integer, Integer> onPositionSelected) {
        super(Component.m_237113_("Position Quest: " + quest.getTitle()));
        this.parent = parent;
        this.questBeingPositioned = quest;
        this.questX = quest.getX();
        this.questY = quest.getY();
        this.onPositionSelected = onPositionSelected;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Places the three 60-px buttons in one row 30 px above the f_96544_ edge, with Reset at
        // +65 and Cancel at +130 from btnX.
        int btnY = this.f_96544_ - 30;
        int btnX = this.f_96543_ / 2 - 110;

        // Apply button - apply quest being positioned + all other modified quests
        this.m_142416_(
            Button.m_253074_(Component.m_237113_("Apply"), btn -> {
                // Call the original callback for quest being positioned
                onPositionSelected.accept(questX, questY);

                // Save all other quests that were repositioned
                int savedCount = 0;
                int errorCount = 0;

                // Each pending move is resolved back to a live Quest by id; ids no longer held by
                // ClientQuestManager are skipped without counting as saved or failed.
                for (Map.Entry<String, int[]> entry : modifiedPositions.entrySet()) {
                    String questId = entry.getKey();
                    int[] pos = entry.getValue();

                    // Get the quest from ClientQuestManager
                    Quest q = ClientQuestManager.getInstance()
                        .getAllQuests()
                        .stream()
                        .filter(quest -> quest.getId().equals(questId))
                        .findFirst()
                        .orElse(null);

                    if (q != null) {
                        try {
                            // Writes the new coordinates into the client-side Quest before
                            // serialising, so toJson() carries them in the payload.
                            q.setX(pos[0]);
                            q.setY(pos[1]);

                            // Serialize quest to JSON
                            JsonObject json = q.toJson();
                            String payload = GSON.toJson(json);

                            // Send update to server
                            NetworkManager.sendToServer(
                                new QuestUpdateRequestPacket(questId, payload)
                            );
                            savedCount++;
                        } catch (Exception e) {
                            System.err.println("[QuestPositionPicker] Failed to save quest " + questId + ": " + e.getMessage());
                            errorCount++;
                        }
                    }
                }

                if (savedCount > 0) {
                    System.out.println("[QuestPositionPicker] Saved " + savedCount + " repositioned quest(s) to server");
                }
                if (errorCount > 0) {
                    System.err.println("[QuestPositionPicker] Failed to save " + errorCount + " quest(s)");
                }

                this.f_96541_.m_91152_(parent);
            }).m_252987_(btnX, btnY, 60, 20).m_253136_()
        );

        // Reset button
        this.m_142416_(
            Button.m_253074_(Component.m_237113_("Reset"), btn -> {
                // Restores the main quest to the coordinates stored on its Quest object and drops
                // every pending move of other quests.
                questX = questBeingPositioned.getX();
                questY = questBeingPositioned.getY();
                modifiedPositions.clear();
            }).m_252987_(btnX + 65, btnY, 60, 20).m_253136_()
        );

        // Cancel button
        this.m_142416_(
            Button.m_253074_(Component.m_237113_("Cancel"), btn -> this.f_96541_.m_91152_(parent))
                .m_252987_(btnX + 130, btnY, 60, 20).m_253136_()
        );

        centerOnQuest();
    }

    /**
     * Places the main quest's world point at half of f_96543_ and half of f_96544_ on screen at
     * the current zoom; called once when the buttons are built.
     */
    private void centerOnQuest() {
        scrollX = (questX * zoom) - this.f_96543_ / 2.0;
        scrollY = (questY * zoom) - this.f_96544_ / 2.0;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Layering runs back to front: background, grid, the other quests, dependency lines, the
        // main quest on top, then the superclass pass so its widgets sit above the nodes.
        this.m_280273_(g);

        // Check if ALT is held (includes lock state)
        altMode = isAltActive();

        // Render grid background
        renderGrid(g);

        // Simple approach: Render all quests from actual tree, with modified positions
        List<Quest> allQuests = new ArrayList<>(ClientQuestManager.getInstance().getAllQuests());

        // Render all other quests
        for (Quest q : allQuests) {
            // Skipped here and drawn last at questX/questY, because the main quest's live position
            // is never in modifiedPositions.
            if (q.getId().equals(questBeingPositioned.getId())) {
                // We'll render this quest at the end with special highlighting
                continue;
            }

            // Get position (modified or original)
            int[] pos = getQuestPosition(q);
            boolean modified = modifiedPositions.containsKey(q.getId());
            // Highlight if modified and ALT is active
            renderQuestNode(g, q, pos[0], pos[1], modified && altMode);
        }

        // Render dependency lines
        renderDependencyLines(g);

        // Render quest being positioned with special highlight on top
        renderQuestNode(g, questBeingPositioned, questX, questY, true);

        super.m_88315_(g, mouseX, mouseY, partialTick);

        // Instructions
        String modeTip = altMode
            ? (altLock
                ? "§eALT LOCK: Drag ANY quest to reposition (press Alt to unlock)"
                : "§eALT MODE: Drag ANY quest to reposition")
            : "Hold ALT to reposition other quests (double-tap to lock)";
        g.m_280488_(this.f_96547_, "Drag the highlighted quest to position it", 10, 10, 0xFFFFFFFF);
        g.m_280488_(this.f_96547_, modeTip, 10, 22,
            altMode ? 0xFFFFFF00 : 0xFFAAAAAA);
        g.m_280488_(this.f_96547_, "Pan (" + QuestoryKeybindings.getPanViewDisplayName() + ") to move view, scroll to zoom", 10, 34, 0xFFAAAAAA);
        g.m_280488_(this.f_96547_, String.format("Position: X=%d, Y=%d | Modified: %d", questX, questY, modifiedPositions.size()), 10, 46, 0xFFFFFF00);
    }

    /**
     * Pending position wins over the stored one. The returned array is the live map entry when
     * present, so callers must only read it.
     */
    private int[] getQuestPosition(Quest quest) {
        if (modifiedPositions.containsKey(quest.getId())) {
            return modifiedPositions.get(quest.getId());
        }
        return new int[]{quest.getX(), quest.getY()};
    }

    private boolean isAltActive() {
        // ALT counts as active while locked, or while the check from m_96639_ holds.
        return altLock || m_96639_();
    }

    private void renderGrid(GuiGraphics g) {
        int gridSpacing = (int)(GRID_SIZE * zoom);
        // Lines are skipped when grid cells would be under 10 px, e.g. below zoom 0.1 where 100 *
        // 0.09 gives 9.
        if (gridSpacing < 10) return; // Too zoomed out

        // First line position is the negative scroll modulo the spacing: scrollX 250 at zoom 1
        // gives -250 % 100 = -50, so lines sit at -50, 50, 150…; a negative scrollX of -30 gives
        // 30.
        int startX = (int)(-scrollX % gridSpacing);
        int startY = (int)(-scrollY % gridSpacing);

        // Draw subtle grid lines
        for (int x = startX; x < this.f_96543_; x += gridSpacing) {
            // Vertical lines stop 40 px above the f_96544_ edge, leaving the strip that holds the
            // button row clear.
            g.m_280509_(x, 0, x + 1, this.f_96544_ - 40, 0x20FFFFFF);
        }
        for (int y = startY; y < this.f_96544_ - 40; y += gridSpacing) {
            g.m_280509_(0, y, this.f_96543_, y + 1, 0x20FFFFFF);
        }
    }

    private void renderQuestNode(GuiGraphics g, Quest quest, int qx, int qy, boolean highlighted) {
        int screenX = (int)((qx * zoom) - scrollX);
        int screenY = (int)((qy * zoom) - scrollY);
        int size = (int)(QUEST_SIZE * zoom);

        // Don't render if off-screen
        if (screenX + size < 0 || screenX > this.f_96543_ ||
            screenY + size < 0 || screenY > this.f_96544_ - 40) {
            return;
        }

        boolean completed = ClientQuestManager.getInstance().isQuestCompleted(quest.getId());
        // Highlighted nodes are opaque yellow; otherwise completed quests are green and the rest
        // grey, both at alpha 0x80.
        int color = highlighted ? 0xFFFFFF00 : (completed ? 0xFF00FF00 : 0xFF888888);
        int alpha = highlighted ? 0xFF : 0x80;

        // Draw quest node background
        g.m_280509_(screenX, screenY, screenX + size, screenY + size,
               (alpha << 24) | (color & 0x00FFFFFF));

        // Draw border
        int borderColor = highlighted ? 0xFFFFFFFF : 0xFF444444;
        // Four 1-px rectangles along the node's edges form the border.
        g.m_280509_(screenX, screenY, screenX + size, screenY + 1, borderColor); // Top
        g.m_280509_(screenX, screenY + size - 1, screenX + size, screenY + size, borderColor); // Bottom
        g.m_280509_(screenX, screenY, screenX + 1, screenY + size, borderColor); // Left
        g.m_280509_(screenX + size - 1, screenY, screenX + size, screenY + size, borderColor); // Right

        // Quest title (if zoomed in enough)
        if (zoom > 0.5) {
            String title = quest.getTitle();
            // A title wider than the node is trimmed to size - 4 px and given an ellipsis, e.g. at
            // zoom 1 to 28 px of text.
            if (this.f_96547_.m_92895_(title) > size) {
                title = this.f_96547_.m_92834_(title, size - 4) + "...";
            }
            g.m_280488_(this.f_96547_, title, screenX + 2, screenY + size + 2,
                        highlighted ? 0xFFFFFFFF : 0xFFAAAAAA);
        }
    }

    private void renderDependencyLines(GuiGraphics g) {
        List<Quest> allQuests = new ArrayList<>(ClientQuestManager.getInstance().getAllQuests());

        // In ALT mode every quest's dependency edges are drawn, each using its pending position
        // where one exists and questX/questY for the main quest.
        if (altMode) {
            // ALT mode: Show dependencies of ALL quests as a preview
            for (Quest quest : allQuests) {
                int[] qPos = quest.getId().equals(questBeingPositioned.getId())
                    ? new int[]{questX, questY}
                    : getQuestPosition(quest);

                // Dependency ids with no matching quest in the manager are skipped.
                for (String depId : quest.getDependencies()) {
                    Quest dep = allQuests.stream()
                        .filter(q -> q.getId().equals(depId))
                        .findFirst()
                        .orElse(null);

                    if (dep != null) {
                        int[] depPos = dep.getId().equals(questBeingPositioned.getId())
                            ? new int[]{questX, questY}
                            : getQuestPosition(dep);

                        // Draw line with a subtle preview color
                        renderLine(g, depPos[0], depPos[1], qPos[0], qPos[1], 0x8000FFFF, "→");
                    }
                }
            }
        } else {
            // Normal mode: Show only quest being positioned's dependencies

            // Render dependencies (lines BEFORE this quest)
            for (String depId : questBeingPositioned.getDependencies()) {
                Quest dep = allQuests.stream()
                    .filter(q -> q.getId().equals(depId))
                    .findFirst()
                    .orElse(null);

                if (dep != null) {
                    int[] depPos = getQuestPosition(dep);
                    renderLine(g, depPos[0], depPos[1], questX, questY, 0xFF00FFFF, "→");
                }
            }

            // Render dependents (lines AFTER this quest)
            for (Quest q : allQuests) {
                if (q.getDependencies().contains(questBeingPositioned.getId())) {
                    int[] qPos = getQuestPosition(q);
                    renderLine(g, questX, questY, qPos[0], qPos[1], 0xFFFFAA00, "→");
                }
            }
        }
    }

    /**
     * Converts both world endpoints to screen space and shifts them by half of QUEST_SIZE; the
     * arrow argument is not drawn.
     */
    private void renderLine(GuiGraphics g, int x1, int y1, int x2, int y2, int color, String arrow) {
        int screenX1 = (int)((x1 * zoom) - scrollX) + QUEST_SIZE / 2;
        int screenY1 = (int)((y1 * zoom) - scrollY) + QUEST_SIZE / 2;
        int screenX2 = (int)((x2 * zoom) - scrollX) + QUEST_SIZE / 2;
        int screenY2 = (int)((y2 * zoom) - scrollY) + QUEST_SIZE / 2;

        // Draw simple line
        drawLine(g, screenX1, screenY1, screenX2, screenY2, color);
    }

    /**
     * Integer Bresenham walk: err tracks the gap to the true line, and each step moves x, y or
     * both by one pixel, stamping a 2x2 rectangle until the end point is hit exactly.
     */
    private void drawLine(GuiGraphics g, int x1, int y1, int x2, int y2, int color) {
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        int sx = x1 < x2 ? 1 : -1;
        int sy = y1 < y2 ? 1 : -1;
        int err = dx - dy;

        while (true) {
            g.m_280509_(x1, y1, x1 + 2, y1 + 2, color);
            if (x1 == x2 && y1 == y2) break;
            int e2 = 2 * err;
            // Steps along x when doubling the error clears -dy, and along y when it stays below
            // dx; on a pure diagonal both hold, giving a diagonal step.
            if (e2 > -dy) {
                err -= dy;
                x1 += sx;
            }
            if (e2 < dx) {
                err += dx;
                y1 += sy;
            }
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Widgets handle the click first, so presses on the buttons never start a drag or pan.
        if (super.m_6375_(mouseX, mouseY, button)) return true;

        if (button == 0) { // Left click
            // 1) Try to start dragging this quest (always allowed)
            int size = (int)(QUEST_SIZE * zoom);
            int screenX = (int)((questX * zoom) - scrollX);
            int screenY = (int)((questY * zoom) - scrollY);

            // The main quest is tested before any other, so where nodes overlap it always takes
            // the drag; bounds are inclusive on all four edges.
            if (mouseX >= screenX && mouseX <= screenX + size &&
                mouseY >= screenY && mouseY <= screenY + size) {
                draggingQuest = true;
                currentlyDraggingQuest = questBeingPositioned;
                // Store offset from mouse to quest top-left corner (convert to world space)
                // Offset from the cursor to the node's top-left corner, in world units: at zoom 2,
                // a 10 px screen gap is stored as 5.
                dragOffsetX = (int)((screenX - mouseX) / zoom);
                dragOffsetY = (int)((screenY - mouseY) / zoom);
                return true;
            }

            // 2) If ALT is active, try to drag ANY other quest
            if (isAltActive()) {
                List<Quest> allQuests = new ArrayList<>(ClientQuestManager.getInstance().getAllQuests());
                // In ALT mode the first other quest in the manager's list whose box holds the
                // cursor wins, tested at its pending position.
                for (Quest q : allQuests) {
                    if (q.getId().equals(questBeingPositioned.getId())) continue; // Skip the main quest

                    int[] pos = getQuestPosition(q);
                    int qScreenX = (int)((pos[0] * zoom) - scrollX);
                    int qScreenY = (int)((pos[1] * zoom) - scrollY);

                    if (mouseX >= qScreenX && mouseX <= qScreenX + size &&
                        mouseY >= qScreenY && mouseY <= qScreenY + size) {
                        draggingQuest = true;
                        currentlyDraggingQuest = q;
                        // Calculate drag offset in world space
                        dragOffsetX = (int)((qScreenX - mouseX) / zoom);
                        dragOffsetY = (int)((qScreenY - mouseY) / zoom);
                        return true;
                    }
                }
            }
        } else if (QuestoryKeybindings.isPanButton(button)) {
            // Pan the view
            panning = true;
            prevMouseX = (int) mouseX;
            prevMouseY = (int) mouseY;
            return true;
        }

        return false;
    }

    // --- ALT key handling: support hold and double-tap lock (toggle) ---
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 342 || keyCode == 346) { // GLFW.KEY_LEFT_ALT = 342, KEY_RIGHT_ALT = 346
            // Worked double tap: a press at 1000 ms stores 1000; after the release, a press at
            // 1200 ms is 200 ≤ 300, so the lock turns on. The first press ever compares against 0
            // and can't lock. When locked, the next fresh press only unlocks.
            if (!altHeld) {
                long now = System.currentTimeMillis();
                if (altLock) {
                    // If already locked, unlock on any new ALT press
                    altLock = false;
                    lastAltPressMs = 0L;
                } else {
                    // Detect double-tap to lock
                    if (now - lastAltPressMs <= ALT_DOUBLE_TAP_MS) {
                        altLock = true;
                        lastAltPressMs = 0L;
                    } else {
                        lastAltPressMs = now;
                    }
                }
                altHeld = true;
            }
            // ALT presses are consumed here and never reach the superclass.
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 342 || keyCode == 346) { // ALT keys
            // Only clears the held flag; the lock and the timestamp stay as they are.
            altHeld = false;
            return true;
        }
        return super.m_7920_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingQuest && currentlyDraggingQuest != null) {
            // Update position of the specific quest being dragged
            int worldMouseX = (int)((mouseX + scrollX) / zoom);
            int worldMouseY = (int)((mouseY + scrollY) / zoom);
            int newX = worldMouseX + dragOffsetX;
            int newY = worldMouseY + dragOffsetY;

            // Snap to grid
            newX = Math.round(newX / 10.0f) * 10;
            newY = Math.round(newY / 10.0f) * 10;

            // The main quest moves live through questX/questY; any other quest only gets a pending
            // entry that Apply later sends.
            if (currentlyDraggingQuest.getId().equals(questBeingPositioned.getId())) {
                // Update the main quest position
                questX = newX;
                questY = newY;
            } else {
                // Update a different quest's position (saved on Apply)
                modifiedPositions.put(currentlyDraggingQuest.getId(), new int[]{newX, newY});
            }
            return true;
        } else if (panning) {
            // Scroll moves opposite to the cursor so the content follows it; the previous position
            // is stored as an int, so fractional mouse moves are dropped.
            scrollX -= (mouseX - prevMouseX);
            scrollY -= (mouseY - prevMouseY);
            prevMouseX = (int) mouseX;
            prevMouseY = (int) mouseY;
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Any button release ends both quest drags and panning.
        draggingQuest = false;
        currentlyDraggingQuest = null;
        panning = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        double oldZoom = zoom;
        // Each scroll unit scales zoom by 10%: delta 1 turns 1.0 into 1.1, and delta -1 turns it
        // into 0.9; the result is clamped to 0.1 to 3.0.
        zoom *= (1.0 + (delta * 0.1));
        zoom = Math.max(0.1, Math.min(3.0, zoom));

        double zoomChange = zoom / oldZoom;
        // Rescales scroll around the cursor so the world point under it stays put: cursor 100,
        // scroll 0, zoom 1 to 1.1 gives scroll 10, and (100 + 10) / 1.1 is still 100.
        scrollX = (mouseX + scrollX) * zoomChange - mouseX;
        scrollY = (mouseY + scrollY) * zoomChange - mouseY;

        return true;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
