/*
 * Lets the user build a ShapeDef from polygon, circle, gear and template paths and paint a 128x128
 * icon beside it, then save the shape, hand its id back through a callback, export the icon as a
 * PNG or register it as a texture for the quest being edited. Painting runs in two stages: press
 * and drag stamp brush disks onto a 64x64 live NativeImage, and the left release copies the
 * painted live pixels into the ARGB iconPixels array, scaling each live pixel to a 2x2 block. The
 * render method then copies iconPixels into the 128x128 canvas NativeImage when needCanvasSync is
 * set, and uploads both textures, each throttled by its own timestamp. Undo and redo keep whole
 * copies of iconPixels, one taken at the start of each stroke. The layout numbers in m_7856_ are
 * computed again in the render method, so the two must be changed together.
 */
package org.braretec.questory.client.gui;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.braretec.questory.client.rendering.CustomShapeRenderer;
import org.braretec.questory.shape.ShapeDef;
import org.braretec.questory.shape.ShapeRegistry;

/**
 * Holds the shape being edited in working and the painted icon in iconPixels; both last as long as
 * the screen object, since m_7856_ only creates the canvases while they are still null.
 */
public class ShapeDesignerScreen extends Screen {
    /**
     * Screen that m_7379_ switches back to on Close; useAsQuestIcon also checks whether it is a
     * QuestEditorScreen.
     */
    private final Screen parent;
    /**
     * Receives working.id after doApply has saved; when null, Apply only saves.
     */
    private final Consumer<String> onApplyShapeId;

    // Fields
    private EditBox idBox;
    private EditBox nameBox;
    private EditBox pointsBox; // simplified: space separated list "x1,y1 x2,y2 ..."
    private EditBox circleCx, circleCy, circleR;
    private EditBox gearTeeth, gearInnerR, gearOuterR, gearHoleR;
    private Button addPolygonBtn, addCircleBtn, addGearBtn, saveBtn, applyBtn, cancelBtn, templateCircleBtn, templateHexBtn, templateStarBtn, templateGearBtn, clearBtn, gridToggleBtn;

    private Button brushBtn, eraserBtn, sizeMinusBtn, sizePlusBtn, clearIconBtn, exportIconBtn, useAsIconBtn, undoBtn, redoBtn, eyedropperBtn;
    /**
     * Read by parseColorBox at the press and at every drag event, so editing it in the middle of a
     * stroke changes the color of the rest of that stroke.
     */
    private EditBox colorHexBox;

    // Draw tools
    private int brushSize = 4; // px in 128 space
    /**
     * drawAtScreen and m_7979_ both reassign this from the color box before they paint with it.
     */
    private int brushColor = 0xFFFFFFFF;
    /**
     * When true, stamps use ERASED instead of brushColor; the Brush, Eraser and Eyedropper buttons
     * set it.
     */
    private boolean erasing = false;
    /** What the eraser paints: transparent, but not 0, which marks a live pixel no stroke reached. */
    private static final int ERASED = 0x00FFFFFF;
    /**
     * True from a left press inside the preview until the left release; while set, the render
     * method hides the grid and shape preview and uploads the canvas at the slower drawing
     * interval.
     */
    private boolean drawing = false;
    /**
     * One-shot: the next press inside the preview copies a pixel color into the color box instead
     * of painting, then clears this flag.
     */
    private boolean eyedropper = false;
    /**
     * Makes only the first stamp of a stroke push an undo snapshot; the left release resets it.
     */
    private boolean strokeSnapshotTaken = false;
    /**
     * Last stamp position in 64x64 live coordinates, or -1 outside a stroke; m_7979_ interpolates
     * from here to the cursor.
     */
    private int lastDrawX = -1, lastDrawY = -1;
    /**
     * Filled by m_7856_ with four entries, the size twice; only the first three are read.
     */
    private int[] previewRect = null; // x, y, size

    // internal canvas
    private static final int ICON_W = 128, ICON_H = 128;
    /**
     * While no stroke is in progress the render method uses LIVE_UPLOAD_INTERVAL_NS for the canvas
     * as well.
     */
    private static final long UPLOAD_INTERVAL_NS_DRAW = 150_000_000L; // ~6-7 fps while actively drawing
    /**
     * Holds ARGB (alpha in the top byte), which is the layout BufferedImage.TYPE_INT_ARGB expects.
     * Every copy into a NativeImage reorders it to ABGR, the order NativeImage keeps, first.
     */
    private int[] iconPixels = new int[ICON_W * ICON_H]; // ARGB
    /**
     * The grid is drawn only while this is set and no stroke is in progress.
     */
    private boolean showGrid = true; // simple preview grid toggle
    private boolean livePreview = true; // live preview toggle

    /**
     * Row-major, index y*128+x, filled by rebuildMask128 from CustomShapeRenderer.contains; null
     * when no sample lies inside the shape.
     */
    private boolean[] shapeMask128; // true within shape
    /**
     * Index y*64+x; null when the shape covers no sample at this resolution.
     */
    private boolean[] shapeMaskLow; // lower-res (64x64) mask
    private DynamicTexture canvasTexture;
    /**
     * Pixel store behind canvasTexture; writes to it show on screen only after the upload call in
     * the render method.
     */
    private NativeImage canvasImage;
    /**
     * Path ends in a random UUID, so each screen instance registers its own texture location.
     */
    private ResourceLocation canvasRL;
    /**
     * Set whenever canvasImage changes or a fresh frame is wanted; the render method clears it
     * after an upload.
     */
    private boolean canvasDirty = false;
    private long lastUploadNs = 0L;
    /**
     * Set only by commitLiveToHiRes, which writes iconPixels alone; the render method then copies
     * iconPixels into canvasImage before the next upload.
     */
    private boolean needCanvasSync = false;

    // Live low-res overlay canvas (64x64)
    private static final int LIVE_W = 64, LIVE_H = 64;
    /**
     * Every pixel is 0 except those stamped since the last commit or wipe; commitLiveToHiRes
     * relies on 0 meaning untouched.
     */
    private NativeImage liveImage;
    private DynamicTexture liveTexture;
    private ResourceLocation liveRL;
    private boolean liveDirty = false;
    private long lastLiveUploadNs = 0L;
    /**
     * True once any stamp lands on the live image; it keeps the overlay drawn after a release and
     * gates commitLiveToHiRes, and is cleared whenever the live image is wiped.
     */
    private boolean hasLiveStroke = false;
    private static final long LIVE_UPLOAD_INTERVAL_NS = 16_000_000L; // ~60 fps max for the small live image

    /**
     * Shared by all screen instances: maps a live-space radius to its disk offsets from
     * buildBrushMask, so each radius is built once. Brush sizes 1 to 32 give radii 1 to 16.
     */
    private static final Map<Integer, short[]> BRUSH_MASKS = new HashMap<>();

    // Undo/Redo stacks for icon drawing
    private final Deque<int[]> undoStack = new ArrayDeque<>();
    /**
     * Each entry is a full 16,384-int copy of iconPixels, 64 KiB; the undo stack gets one per
     * stroke, and pushing one empties the redo stack.
     */
    private final Deque<int[]> redoStack = new ArrayDeque<>();

    /**
     * Its paths list is changed in place by the add, template and Clear actions, while its id and
     * name are set from the text boxes only when saving.
     */
    private final ShapeDef working = new ShapeDef();

    /**
     * initialId is sanitized, so "Big Star" becomes "big_star", and null or blank falls back to
     * my_shape. The builder fields and templates all give coordinates between 0 and 1, within this
     * viewBox.
     */
    public ShapeDesignerScreen(Screen parent, String initialId, Consumer<String> onApplyShapeId) {
        super(Component.m_237113_("Shape Designer"));
        this.parent = parent;
        this.onApplyShapeId = onApplyShapeId;
        this.working.id = initialId==null||initialId.isBlank()? "my_shape" : sanitize(initialId);
        this.working.displayName = this.working.id;
        this.working.viewBox = new double[]{0,0,1,1};
        this.working.hitTest = "auto";
    }

    /**
     * Builds the layout: a square preview on the left, sized min(240, height - 120), with the form
     * controls starting 16 px to its right. For an 854x480 screen, x = max(12, 427 - 260) = 167, y
     * = max(20, 240 - 110) = 130, pvSize = 240 and the controls start at x 423. Runs again on
     * resize, so widgets are rebuilt and the id and name boxes are refilled from working, while
     * the canvases and painted pixels are kept.
     */
    @Override
    protected void m_7856_() {
        int panelW = 520;
        int x = Math.max(12, this.f_96543_/2 - panelW/2);
        int y = Math.max(20, this.f_96544_/2 - 110);

        // Preview layout (left side)
        int pvSize = Math.min(240, this.f_96544_ - 120);
        int pvX = x;
        int pvY = y;
        // insidePreview and the mouse handlers map screen positions into the 128 and 64 pixel
        // grids from this array.
        this.previewRect = new int[]{pvX, pvY, pvSize, pvSize};

        // Build shape mask for containment tests
        rebuildMask128();

        // Initialize canvas texture if needed
        if (canvasImage == null) {
            // Seeded from iconPixels rather than left blank, so a canvas created later still shows
            // what is already painted.
            canvasImage = new NativeImage(128, 128, true);
            for (int iy = 0; iy < 128; iy++) {
                for (int ix = 0; ix < 128; ix++) {
                    canvasImage.m_84988_(ix, iy, toRgba(iconPixels[iy*128+ix]));
                }
            }
            canvasTexture = new DynamicTexture(canvasImage);
            canvasRL = new ResourceLocation("questory", "textures/gui/custom_icons/_designer/" + UUID.randomUUID());
            // Registering with the texture manager lets the blit calls in the render method find
            // the texture by canvasRL.
            Minecraft.m_91087_().m_91097_().m_118495_(canvasRL, canvasTexture);
            canvasDirty = true;
        }

        // Initialize live preview canvas (64x64)
        if (liveImage == null) {
            liveImage = new NativeImage(LIVE_W, LIVE_H, true);
            for (int iy = 0; iy < LIVE_H; iy++) {
                for (int ix = 0; ix < LIVE_W; ix++) {
                    liveImage.m_84988_(ix, iy, 0x00000000);
                }
            }
            liveTexture = new DynamicTexture(liveImage);
            liveRL = new ResourceLocation("questory", "textures/gui/custom_icons/_designer_live/" + UUID.randomUUID());
            Minecraft.m_91087_().m_91097_().m_118495_(liveRL, liveTexture);
            liveDirty = true;
        }

        // Basic fields row (right of preview)
        int controlsX = pvX + pvSize + 16;
        idBox = new EditBox(this.f_96547_, controlsX, y, 220, 18, Component.m_237113_("id"));
        // Refilled from working.id each time m_7856_ runs, so an edited but unsaved id is lost on
        // resize.
        idBox.m_94144_(working.id);
        m_142416_(idBox);

        y += 20;
        nameBox = new EditBox(this.f_96547_, controlsX, y, 260, 18, Component.m_237113_("display name"));
        nameBox.m_94144_(working.displayName == null ? working.id : working.displayName);
        m_142416_(nameBox);

        y += 24;
        // Polygon builder
        m_142416_(Button.m_253074_(Component.m_237113_("Polygon"), b->{}).m_252987_(controlsX, y, 80, 18).m_253136_());
        // Default text is a triangle; addPolygon needs at least three x,y pairs.
        pointsBox = new EditBox(this.f_96547_, controlsX+84, y, 256, 18, Component.m_237113_("x1,y1 x2,y2 ... (0..1)"));
        pointsBox.m_94144_("0.2,0.2 0.8,0.2 0.5,0.8");
        m_142416_(pointsBox);
        addPolygonBtn = Button.m_253074_(Component.m_237113_("Add"), b->addPolygon()).m_252987_(controlsX+344, y, 40, 18).m_253136_();
        m_142416_(addPolygonBtn);

        y += 22;
        // The press handler is empty, as for the Polygon and Gear buttons, so these buttons only
        // caption their rows.
        m_142416_(Button.m_253074_(Component.m_237113_("Circle"), b->{}).m_252987_(controlsX, y, 80, 18).m_253136_());
        circleCx = new EditBox(this.f_96547_, controlsX+84, y, 60, 18, Component.m_237113_("cx"));
        circleCx.m_94144_("0.5");
        m_142416_(circleCx);
        circleCy = new EditBox(this.f_96547_, controlsX+148, y, 60, 18, Component.m_237113_("cy"));
        circleCy.m_94144_("0.5");
        m_142416_(circleCy);
        circleR = new EditBox(this.f_96547_, controlsX+212, y, 60, 18, Component.m_237113_("r"));
        circleR.m_94144_("0.45");
        m_142416_(circleR);
        addCircleBtn = Button.m_253074_(Component.m_237113_("Add"), b->addCircle()).m_252987_(controlsX+276, y, 40, 18).m_253136_();
        m_142416_(addCircleBtn);

        y += 22;
        m_142416_(Button.m_253074_(Component.m_237113_("Gear"), b->{}).m_252987_(controlsX, y, 80, 18).m_253136_());
        gearTeeth = new EditBox(this.f_96547_, controlsX+84, y, 40, 18, Component.m_237113_("teeth"));
        gearTeeth.m_94144_("8");
        m_142416_(gearTeeth);
        gearInnerR = new EditBox(this.f_96547_, controlsX+128, y, 50, 18, Component.m_237113_("innerR"));
        gearInnerR.m_94144_("0.28");
        m_142416_(gearInnerR);
        gearOuterR = new EditBox(this.f_96547_, controlsX+182, y, 50, 18, Component.m_237113_("outerR"));
        gearOuterR.m_94144_("0.48");
        m_142416_(gearOuterR);
        gearHoleR = new EditBox(this.f_96547_, controlsX+236, y, 50, 18, Component.m_237113_("holeR"));
        gearHoleR.m_94144_("0.10");
        m_142416_(gearHoleR);
        addGearBtn = Button.m_253074_(Component.m_237113_("Add"), b->addGear()).m_252987_(controlsX+290, y, 40, 18).m_253136_();
        m_142416_(addGearBtn);

        y += 28;
        saveBtn = Button.m_253074_(Component.m_237113_("Save"), b->doSave()).m_252987_(controlsX, y, 80, 20).m_253136_();
        m_142416_(saveBtn);
        applyBtn = Button.m_253074_(Component.m_237113_("Apply to Quest"), b->doApply()).m_252987_(controlsX+86, y, 120, 20).m_253136_();
        m_142416_(applyBtn);
        // Close runs m_7379_, which returns to the parent screen.
        cancelBtn = Button.m_253074_(Component.m_237113_("Close"), b->m_7379_()).m_252987_(controlsX+210, y, 80, 20).m_253136_();
        m_142416_(cancelBtn);

        // Templates row under fields
        y += 24;
        // Each template empties working.paths and puts in its own ready-made shape.
        templateCircleBtn = Button.m_253074_(Component.m_237113_("Template: Circle"), b->applyTemplateCircle()).m_252987_(controlsX, y, 120, 18).m_253136_();
        m_142416_(templateCircleBtn);
        templateHexBtn = Button.m_253074_(Component.m_237113_("Hexagon"), b->applyTemplateHex()).m_252987_(controlsX+124, y, 80, 18).m_253136_();
        m_142416_(templateHexBtn);
        templateStarBtn = Button.m_253074_(Component.m_237113_("Star"), b->applyTemplateStar()).m_252987_(controlsX+208, y, 60, 18).m_253136_();
        m_142416_(templateStarBtn);
        templateGearBtn = Button.m_253074_(Component.m_237113_("Gear"), b->applyTemplateGear()).m_252987_(controlsX+272, y, 60, 18).m_253136_();
        m_142416_(templateGearBtn);
        // Empties the paths and rebuilds both masks from the now empty list.
        clearBtn = Button.m_253074_(Component.m_237113_("Clear"), b->{ working.paths.clear(); rebuildMask128(); }).m_252987_(controlsX+336, y, 60, 18).m_253136_();
        m_142416_(clearBtn);

        // Preview helpers
        y += 20;
        // The handler refers to the gridToggleBtn field, which is assigned before any press can
        // run it.
        gridToggleBtn = Button.m_253074_(Component.m_237113_("Grid: On"), b->{
            showGrid = !showGrid; gridToggleBtn.m_93666_(Component.m_237113_(showGrid? "Grid: On" : "Grid: Off"));
        }).m_252987_(controlsX, y, 80, 18).m_253136_();
        m_142416_(gridToggleBtn);
        Button livePreviewBtn = Button.m_253074_(Component.m_237113_("Live: On"), b->{
            livePreview = !livePreview; b.m_93666_(Component.m_237113_(livePreview? "Live: On" : "Live: Off"));
        }).m_252987_(controlsX+84, y, 80, 18).m_253136_();
        m_142416_(livePreviewBtn);

        // Drawing tools row (below preview)
        int toolsY = pvY + pvSize + 10;
        brushBtn = Button.m_253074_(Component.m_237113_("Brush"), b-> erasing=false).m_252987_(pvX, toolsY, 50, 18).m_253136_();
        m_142416_(brushBtn);
        eraserBtn = Button.m_253074_(Component.m_237113_("Eraser"), b-> erasing=true).m_252987_(pvX+54, toolsY, 60, 18).m_253136_();
        m_142416_(eraserBtn);
        // Brush size stays between 1 and 32 in 128-pixel units; liveRadiusFor halves it for the
        // live image.
        sizeMinusBtn = Button.m_253074_(Component.m_237113_("-"), b-> brushSize=Math.max(1, brushSize-1)).m_252987_(pvX+118, toolsY, 18, 18).m_253136_();
        m_142416_(sizeMinusBtn);
        sizePlusBtn = Button.m_253074_(Component.m_237113_("+"), b-> brushSize=Math.min(32, brushSize+1)).m_252987_(pvX+138, toolsY, 18, 18).m_253136_();
        m_142416_(sizePlusBtn);
        // Accepts 6 or 8 hex digits, with or without a leading #, as parseColorBox reads them.
        colorHexBox = new EditBox(this.f_96547_, pvX+160, toolsY, 70, 18, Component.m_237113_("#ARGB"));
        colorHexBox.m_94144_("FFFFFFFF");
        m_142416_(colorHexBox);
        clearIconBtn = Button.m_253074_(Component.m_237113_("Clear Icon"), b-> clearIcon()).m_252987_(pvX+234, toolsY, 80, 18).m_253136_();
        m_142416_(clearIconBtn);
        exportIconBtn = Button.m_253074_(Component.m_237113_("Export PNG"), b-> exportIcon()).m_252987_(pvX+320, toolsY, 90, 18).m_253136_();
        m_142416_(exportIconBtn);
        useAsIconBtn = Button.m_253074_(Component.m_237113_("Use as Icon"), b-> useAsQuestIcon()).m_252987_(pvX+416, toolsY, 100, 18).m_253136_();
        m_142416_(useAsIconBtn);

        // Second row: advanced actions
        int toolsY2 = toolsY + 22;
        // Arms a one-shot pick for the next press inside the preview and leaves eraser mode.
        eyedropperBtn = Button.m_253074_(Component.m_237113_("Eyedropper"), b-> { eyedropper = true; erasing=false; }).m_252987_(pvX, toolsY2, 76, 18).m_253136_();
        m_142416_(eyedropperBtn);
        undoBtn = Button.m_253074_(Component.m_237113_("Undo"), b-> undo()).m_252987_(pvX+82, toolsY2, 50, 18).m_253136_();
        m_142416_(undoBtn);
        redoBtn = Button.m_253074_(Component.m_237113_("Redo"), b-> redo()).m_252987_(pvX+136, toolsY2, 50, 18).m_253136_();
        m_142416_(redoBtn);
    }

    /**
     * Splits the box on whitespace, keeps only tokens with exactly one comma, and adds a filled
     * polygon when at least six numbers, three points, result. For "0.2,0.2 0.8,0.2 0.5,0.8" that
     * gives six values; a token such as "0.3" is skipped, while one unparseable number ends the
     * whole add in the catch.
     */
    private void addPolygon() {
        try {
            String txt = pointsBox.m_94155_();
            String[] tokens = txt.split("\\s+");
            List<Double> pts = new ArrayList<>();
            for (String t : tokens) {
                String[] xy = t.split(",");
                if (xy.length==2) { pts.add(Double.parseDouble(xy[0])); pts.add(Double.parseDouble(xy[1])); }
            }
            if (pts.size()>=6) {
                ShapeDef.Path p = new ShapeDef.Path(); p.type = "polygon"; p.points.addAll(pts); p.fill=true; working.paths.add(p);
                rebuildMask128();
            }
        } catch (Exception ignored) {}
    }
    /**
     * Any parse failure drops the circle without a message; the path keeps cx, cy and r in its num
     * map.
     */
    private void addCircle() {
        try {
            double cx = Double.parseDouble(circleCx.m_94155_());
            double cy = Double.parseDouble(circleCy.m_94155_());
            double r = Double.parseDouble(circleR.m_94155_());
            ShapeDef.Path p = new ShapeDef.Path(); p.type="circle"; p.num.put("cx", cx); p.num.put("cy", cy); p.num.put("r", r); p.fill=true;
            working.paths.add(p);
        } catch (Exception ignored) {}
    }
    /**
     * Teeth are parsed as a decimal and truncated, so "8.7" gives 8 teeth, then stored back in num
     * as a double.
     */
    private void addGear() {
        try {
            int teeth = (int)Double.parseDouble(gearTeeth.m_94155_());
            double innerR = Double.parseDouble(gearInnerR.m_94155_());
            double outerR = Double.parseDouble(gearOuterR.m_94155_());
            double holeR = Double.parseDouble(gearHoleR.m_94155_());
            ShapeDef.Path p = new ShapeDef.Path(); p.type="gear"; p.num.put("teeth", (double)teeth); p.num.put("innerR", innerR); p.num.put("outerR", outerR); p.num.put("holeR", holeR); p.fill=true;
            working.paths.add(p);
        } catch (Exception ignored) {}
    }
    /**
     * The only place that copies the id and name boxes into working, so the shape id changes only
     * on Save or Apply; a blank name falls back to the id. Save failures are swallowed.
     */
    private void doSave() {
        working.id = sanitize(idBox.m_94155_());
        working.displayName = nameBox.m_94155_().isBlank()? working.id : nameBox.m_94155_();
        try { ShapeRegistry.save(working); } catch (Exception ignored) {}
    }
    /**
     * The id is passed on even when the save threw, because doSave swallows the error.
     */
    private void doApply() {
        doSave();
        if (onApplyShapeId != null) onApplyShapeId.accept(working.id);
    }

    /**
     * Trims and lowercases, turns each run of other characters into one underscore, then collapses
     * repeated underscores: "  My Shape!! " becomes "my_shape_". Null, empty or blank input
     * becomes my_shape.
     */
    private static String sanitize(String s) {
        String out = s==null?"":s.trim().toLowerCase(Locale.ROOT);
        out = out.replaceAll("[^a-z0-9_]+","_");
        out = out.replaceAll("_+","_");
        if (out.isEmpty()) out = "my_shape";
        return out;
    }

    /**
     * Draws the title, labels and widgets, then the preview card in layers: grid and shape preview
     * when not drawing, then the 128x128 canvas scaled to the preview, then the 64x64 live overlay
     * on top.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);

        // Panel frame
        int panelW = 520;
        int x = Math.max(12, this.f_96543_/2 - panelW/2);
        int y = Math.max(20, this.f_96544_/2 - 110);
        int pvSize = Math.min(240, this.f_96544_ - 120);
        int pvX = x; int pvY = y;
        g.m_280488_(this.f_96547_, "Shape Designer (MVP)", x, y-12, 0xFFFFFFFF);

        // Labels for ID and Name
        int rightXLabel = x + pvSize + 16;
        // Labels sit 40 px left of the boxes, on the rows of idBox at y and nameBox at y + 20.
        g.m_280488_(this.f_96547_, "ID:", rightXLabel - 40, y + 4, 0xFFAAAAAA);
        g.m_280488_(this.f_96547_, "Name:", rightXLabel - 40, y + 24, 0xFFAAAAAA);

        // Widgets render before the preview card, which lies above and left of the tool rows, so
        // it does not cover them.
        super.m_88315_(g, mouseX, mouseY, partialTick);

        // Preview card
        g.m_280509_(pvX-6, pvY-6, pvX+pvSize+6, pvY+pvSize+6, 0x88000000);
        g.m_280509_(pvX-4, pvY-4, pvX+pvSize+4, pvY+pvSize+4, 0xFF1E1E1E);
        // Grid overlay
        if (showGrid && !drawing) {
            // Spacing is a tenth of the preview, at least 8 px: for pvSize 240 lines fall every 24
            // px and the line at 120 gets the major color. When pvSize/2 is not a multiple of the
            // step, no line is major.
            int step = Math.max(8, pvSize / 10);
            final int gridColorMajor = 0x22444444;
            final int gridColorMinor = 0x11222222;
            for (int i = 0; i <= pvSize; i += step) {
                int c = (i == pvSize/2) ? gridColorMajor : gridColorMinor;
                // vertical
                g.m_280509_(pvX + i, pvY, pvX + i + 1, pvY + pvSize, c);
                // horizontal
                g.m_280509_(pvX, pvY + i, pvX + pvSize, pvY + i + 1, c);
            }
        }

        // Shape preview: fill, shade and outline
        if (!drawing) {
            // Filled area using the custom shape renderer
            CustomShapeRenderer.draw(working, g, pvX, pvY, pvSize, 0xFF2A2A2A);
            // Gradient shade overlay
            CustomShapeRenderer.drawShadeOverlay(working, g, pvX, pvY, pvSize,
                    "linear", "down_right", 0.60, 0xFF000000);
            // Outline on top so it's clearly visible
            CustomShapeRenderer.drawOutline(working, g, pvX, pvY, pvSize, 0xFFFFFFFF, Math.max(1, pvSize / 24));
        } else {
            // While drawing, hide base shape to avoid covering the brush strokes
            g.m_280509_(pvX, pvY, pvX + pvSize, pvY + pvSize, 0xFF202020); // neutral background
        }

        // Upload canvas texture, throttled
        if (canvasDirty && canvasTexture != null) {
            // 150 ms while a stroke is in progress, 16 ms otherwise; press and release reset
            // lastUploadNs to 0, so the next check measures from zero.
            long now = System.nanoTime();
            long interval = drawing ? UPLOAD_INTERVAL_NS_DRAW : LIVE_UPLOAD_INTERVAL_NS;
            if (now - lastUploadNs > interval) {
                // Copy committed pixels into the NativeImage before uploading
                if (needCanvasSync && canvasImage != null) {
                    // Needed only after commitLiveToHiRes; clearIcon and applySnapshot write
                    // canvasImage themselves.
                    for (int iy = 0; iy < 128; iy++) {
                        for (int ix = 0; ix < 128; ix++) {
                            canvasImage.m_84988_(ix, iy, toRgba(iconPixels[iy*128+ix]));
                        }
                    }
                    needCanvasSync = false;
                }
                // Until this upload runs, the blit below shows the previously uploaded pixels.
                canvasTexture.m_117985_();
                canvasDirty = false;
                lastUploadNs = now;
            }
        }

        // Upload live low-res texture at most ~60fps
        if (liveDirty && liveTexture != null) {
            long now = System.nanoTime();
            // Same throttle as the canvas, with its own timestamp, so the two uploads don't delay
            // each other.
            if (now - lastLiveUploadNs > LIVE_UPLOAD_INTERVAL_NS) {
                liveTexture.m_117985_();
                liveDirty = false;
                lastLiveUploadNs = now;
            }
        }

        // Draw canvas image into preview
        if (canvasRL != null) {
            // Blits the whole 128x128 texture scaled to the preview square.
            g.m_280411_(canvasRL, pvX, pvY, pvSize, pvSize, 0.0F, 0.0F, 128, 128, 128, 128);
        }
        // Overlay live stroke quickly (low-res upscaled)
        if (liveRL != null && (drawing || hasLiveStroke)) {
            // Drawn while drawing or while hasLiveStroke is set; the release commit clears both,
            // after which the stroke shows only through the canvas.
            g.m_280411_(liveRL, pvX, pvY, pvSize, pvSize, 0.0F, 0.0F, LIVE_W, LIVE_H, LIVE_W, LIVE_H);
        }

        // Labels
        g.m_280488_(this.f_96547_, "Preview", pvX, pvY+pvSize+6, 0xFFCCCCCC);
    }

    private void applyTemplateCircle() {
        working.paths.clear();
        ShapeDef.Path p = new ShapeDef.Path(); p.type="circle"; p.num.put("cx", 0.5); p.num.put("cy", 0.5); p.num.put("r", 0.48); p.fill=true; working.paths.add(p);
        rebuildMask128();
        rebuildMask128();
    }
    private void applyTemplateHex() {
        working.paths.clear();
        // Regular hexagon points
        double cx=0.5, cy=0.5, r=0.48;
        // Vertices at -30, 30, 90 and so on up to 270 degrees; the first lands near (0.916, 0.26),
        // and with y growing downward the 90 degree vertex is at the bottom.
        double[][] pts = new double[6][2];
        for (int i=0;i<6;i++){
            double a = Math.toRadians(60*i - 30);
            pts[i][0] = cx + r*Math.cos(a);
            pts[i][1] = cy + r*Math.sin(a);
        }
        ShapeDef.Path p = new ShapeDef.Path(); p.type="polygon"; for(double[] it:pts){ p.points.add(it[0]); p.points.add(it[1]); } p.fill=true; working.paths.add(p);
        rebuildMask128();
    }
    private void applyTemplateStar() {
        working.paths.clear();
        // Parameters go into the num map by name for CustomShapeRenderer to interpret.
        ShapeDef.Path p = new ShapeDef.Path(); p.type="star"; p.num.put("cx", 0.5); p.num.put("cy", 0.5); p.num.put("points", 5.0); p.num.put("innerR", 0.22); p.num.put("outerR", 0.48); p.num.put("rotation", -90.0); p.fill=true; working.paths.add(p);
        rebuildMask128();
    }
    private void applyTemplateGear() {
        working.paths.clear();
        // Two paths: the gear, then a circle of radius 0.12 whose fill is false; how an unfilled
        // path combines with the gear is up to CustomShapeRenderer.
        ShapeDef.Path p = new ShapeDef.Path(); p.type="gear"; p.num.put("cx", 0.5); p.num.put("cy", 0.5); p.num.put("teeth", 10.0); p.num.put("innerR", 0.30); p.num.put("outerR", 0.48); p.fill=true; working.paths.add(p);
        ShapeDef.Path inner = new ShapeDef.Path(); inner.type="circle"; inner.num.put("cx", 0.5); inner.num.put("cy", 0.5); inner.num.put("r", 0.12); inner.fill=false; working.paths.add(inner);
        rebuildMask128();
    }

    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(parent);
    }

    // ===== Drawing helpers =====
    private void clearIcon() {
        // Writes canvasImage directly, so no needCanvasSync copy is needed.
        Arrays.fill(iconPixels, 0);
        if (canvasImage != null) {
            for (int iy=0; iy<128; iy++) for (int ix=0; ix<128; ix++) canvasImage.m_84988_(ix, iy, 0x00000000);
            canvasDirty = true;
        }
        // also clear live overlay
        clearLiveCanvas();
    }

    /**
     * Wiping to 0 makes commitLiveToHiRes treat every pixel as untouched, and dropping
     * hasLiveStroke stops the overlay from drawing.
     */
    private void clearLiveCanvas() {
        if (liveImage == null) return;
        for (int iy=0; iy<LIVE_H; iy++) for (int ix=0; ix<LIVE_W; ix++) liveImage.m_84988_(ix, iy, 0x00000000);
        liveDirty = true; hasLiveStroke = false;
    }

    private void exportIcon() {
        try {
            String id = sanitize(idBox.m_94155_());
            // Writes under config/questory/shapes/icons in the game directory, creating folders as
            // needed; the file name comes from the sanitized id box text, not working.id.
            File dir = new File(Minecraft.m_91087_().f_91069_, "config/questory/shapes/icons");
            if (!dir.exists()) dir.mkdirs();
            File out = new File(dir, id + ".png");
            BufferedImage img = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
            // Row stride is 128, one full icon row per scan line.
            img.setRGB(0,0,128,128, iconPixels, 0, 128);
            ImageIO.write(img, "PNG", out);
        } catch (Exception ignored) {}
    }

    /**
     * Any other length or a non-hex character gives opaque white. Eight digits are parsed as a
     * long and narrowed, so "80FF0000" yields 0x80FF0000 even though it exceeds the positive int
     * range; six digits get full alpha, so "#00FF00" yields 0xFF00FF00.
     */
    private int parseColorBox() {
        try {
            String s = colorHexBox.m_94155_().trim();
            if (s.startsWith("#")) s = s.substring(1);
            if (s.length() == 8) return (int)Long.parseLong(s, 16);
            if (s.length() == 6) { int rgb = Integer.parseInt(s, 16); return 0xFF000000 | rgb; }
        } catch (Exception ignored) {}
        return 0xFFFFFFFF;
    }

    /** Whether a point lies on the preview square (there is none before m_7856_ sets it). */
    private boolean insidePreview(double x, double y) {
        return previewRect != null && x >= previewRect[0] && x < previewRect[0] + previewRect[2]
                && y >= previewRect[1] && y < previewRect[1] + previewRect[2];
    }

    /**
     * Handles the press: maps the cursor into 128 space for the eyedropper or into 64 space for
     * painting. With a 240 px preview, a cursor 120 px in gives 128-space coordinate 64 and live
     * coordinate 32. Painting touches only the live image; iconPixels changes at the release.
     */
    private void drawAtScreen(int mouseX, int mouseY) {
        if (!insidePreview(mouseX, mouseY)) return;
        int px = previewRect[0], py = previewRect[1], ps = previewRect[2];
        // Eyedropper mode: sample color from hi-res canvas at cursor
        if (this.eyedropper) {
            int sx = (int)Math.round((mouseX - px) * (128.0 / ps));
            int sy = (int)Math.round((mouseY - py) * (128.0 / ps));
            sx = Math.max(0, Math.min(127, sx));
            sy = Math.max(0, Math.min(127, sy));
            int argb = iconPixels[sy*128 + sx];
            // Eight hex digits, alpha included, so parseColorBox reads back exactly the sampled
            // value.
            colorHexBox.m_94144_(String.format(Locale.ROOT, "%08X", argb));
            eyedropper = false; // one-shot
            return;
        }
        brushColor = parseColorBox();
        // map to 128 space
        int cx = (int)Math.round((mouseX - px) * (128.0 / ps));
        int cy = (int)Math.round((mouseY - py) * (128.0 / ps));
        cx = Math.max(0, Math.min(127, cx));
        cy = Math.max(0, Math.min(127, cy));
        // live overlay coordinates for preview (64x64)
        int liveX = (int)Math.round((mouseX - px) * (LIVE_W / (double)ps));
        int liveY = (int)Math.round((mouseY - py) * (LIVE_H / (double)ps));
        liveX = Math.max(0, Math.min(LIVE_W-1, liveX));
        liveY = Math.max(0, Math.min(LIVE_H-1, liveY));
        // capture a single undo snapshot at stroke start
        if (!strokeSnapshotTaken) { pushUndoSnapshot(); strokeSnapshotTaken = true; }
        // Draw blob on live overlay only and mark for later commit
        paintCircleLive(liveX, liveY, brushSize, erasing ? ERASED : brushColor);
        hasLiveStroke = true;
    }

    /** Repacks ARGB as ABGR, the order NativeImage keeps. For example, 0x80FF0000 becomes 0x800000FF. */
    private int toRgba(int argb){
        int a=(argb>>>24)&0xFF; int r=(argb>>>16)&0xFF; int g=(argb>>>8)&0xFF; int b=argb&0xFF;
        return (a<<24)|(b<<16)|(g<<8)|r;
    }

    /**
     * Halves a 128-space radius and rounds half up, at least 1: sizes 1, 3 and 4 give radii 1, 2
     * and 2.
     */
    private int liveRadiusFor(int baseRadius) {
        // Map 128-space radius down to live overlay (64x64)
        double scaled = baseRadius * 0.5; // 128 -> 64
        return Math.max(1, (int)Math.round(scaled));
    }

    /**
     * Stamps a filled disk from the cached offsets centered on (cx, cy) in live space, skipping
     * offsets that fall off the 64x64 image. Pixels are overwritten, not blended; the dirty and
     * stroke flags are set only if at least one pixel was written.
     */
    private void paintCircleLive(int cx,int cy,int baseRadius,int color){
        if (liveImage==null) return;
        int rLive = liveRadiusFor(baseRadius);
        short[] mask = BRUSH_MASKS.computeIfAbsent(rLive, this::buildBrushMask);
        int rgba=toRgba(color); boolean changed=false;
        for(int i=0;i<mask.length;i+=2){
            int dx = mask[i]; int dy = mask[i+1];
            int x=cx+dx,y=cy+dy; if(x<0||x>=LIVE_W||y<0||y>=LIVE_H) continue;
            liveImage.m_84988_(x,y,rgba); changed=true;
        }
        if(changed){ liveDirty=true; hasLiveStroke=true; }
    }

    /**
     * Lists every (dx, dy) with dx*dx + dy*dy <= r*r as consecutive pairs. For r = 2 that is 13
     * offsets, five in the middle row, three in each neighbouring row and one at each tip, so 26
     * shorts.
     */
    private short[] buildBrushMask(int r){
        ArrayList<Short> list=new ArrayList<>();
        int r2=r*r;
        for(int dy=-r; dy<=r; dy++){
            for(int dx=-r; dx<=r; dx++){
                if(dx*dx+dy*dy<=r2){ list.add((short)dx); list.add((short)dy);}
            }
        }
        short[] arr=new short[list.size()]; for(int i=0;i<list.size();i++) arr[i]=list.get(i); return arr;
    }

    /**
     * Samples CustomShapeRenderer.contains once per pixel at 128 and at 64 pixels per side, 16,384
     * plus 4,096 calls per rebuild.
     */
    private void rebuildMask128() {
        shapeMask128 = new boolean[ICON_W * ICON_H];
        boolean any=false;
        for (int py=0; py<128; py++) {
            for (int px=0; px<128; px++) {
                boolean inside = CustomShapeRenderer.contains(working, 0, 0, 128, px, py);
                shapeMask128[py*128 + px] = inside; if (inside) any=true;
            }
        }
        // Build low-res mask
        shapeMaskLow = new boolean[64*64];
        boolean anyLow=false;
        for(int py=0; py<64; py++){
            for(int px=0; px<64; px++){
                boolean inside = CustomShapeRenderer.contains(working, 0, 0, 64, px, py);
                shapeMaskLow[py*64+px]=inside; if(inside) anyLow=true;
            }
        }
        if(!any) shapeMask128=null; if(!anyLow) shapeMaskLow=null;
    }

    /** Copies the live 64x64 stroke into the high-res iconPixels (painted pixels only). */
    private void commitLiveToHiRes() {
        // Returns early when no stamp landed since the last wipe, leaving iconPixels untouched.
        if (liveImage == null || !hasLiveStroke) return;
        for (int y = 0; y < ICON_H; y++) {
            // Nearest-neighbour upscale: floor(y * 0.5) maps rows 20 and 21 to live row 10, so
            // each live pixel fills a 2x2 block; for y up to 127, sy stays within 0 to 63.
            int sy = (int)Math.floor(y * 0.5); if (sy<0) sy=0; if (sy>=LIVE_H) sy=LIVE_H-1;
            for (int x = 0; x < ICON_W; x++) {
                int sx = (int)Math.floor(x * 0.5); if (sx<0) sx=0; if (sx>=LIVE_W) sx=LIVE_W-1;
                int rgba = liveImage.m_84985_(sx, sy);
                // Unpacks NativeImage's ABGR and repacks it as ARGB, the reverse of toRgba.
                int a = (rgba>>>24)&0xFF; int b=(rgba>>>16)&0xFF; int g=(rgba>>>8)&0xFF; int r=rgba&0xFF;
                // Pixels the stroke didn't reach are still 0 and leave the hi-res pixel unchanged.
                // The eraser's ERASED reaches iconPixels as a transparent pixel.
                if (rgba == 0) continue; // untouched, keep existing pixel
                // Store as ARGB to iconPixels
                int argb = (a<<24) | (r<<16) | (g<<8) | b;
                iconPixels[y*128+x] = argb;
            }
        }
        // Clear live overlay after commit
        for (int iy=0; iy<LIVE_H; iy++) for (int ix=0; ix<LIVE_W; ix++) liveImage.m_84988_(ix, iy, 0x00000000);
        // needCanvasSync makes the render method copy the new iconPixels into canvasImage before
        // uploading; liveDirty uploads the wiped live image so the overlay disappears.
        liveDirty = true; canvasDirty = true; needCanvasSync = true; hasLiveStroke=false;
    }

    /**
     * After painting, the event still goes to super, so widgets receive the click.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Starts a stroke on a left click inside the preview only, so a click on a widget doesn't
        // paint when the mouse moves.
        if (button==0 && insidePreview(mouseX, mouseY)) { drawing = true; drawAtScreen((int)mouseX, (int)mouseY);
            if (previewRect != null) {
                int px = previewRect[0], py = previewRect[1], ps = previewRect[2];
                // use live grid coords for stroke continuity
                lastDrawX = (int)Math.round((mouseX - px) * (LIVE_W / (double)ps));
                lastDrawY = (int)Math.round((mouseY - py) * (LIVE_H / (double)ps));
                lastDrawX = Math.max(0, Math.min(LIVE_W-1, lastDrawX));
                lastDrawY = Math.max(0, Math.min(LIVE_H-1, lastDrawY));
                // Make sure preview texture gets a fresh frame soon
                this.canvasDirty = true; this.lastUploadNs = 0L;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }
    /**
     * Any left release commits, even one that began outside the preview; commitLiveToHiRes returns
     * at once when nothing was painted.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button==0) {
            // Merge live strokes into hi-res icon once per mouse-up
            commitLiveToHiRes();
            // Resetting strokeSnapshotTaken lets the next stroke push its own undo snapshot.
            drawing=false; strokeSnapshotTaken=false; lastDrawX=-1; lastDrawY=-1;
            // Commit done; mark for upload
            this.canvasDirty = true; this.lastUploadNs = 0L;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Runs only after a press inside the preview started a stroke; the cursor is clamped into
        // the live grid, so dragging past an edge keeps painting along the border.
        if (drawing && button==0 && previewRect != null) {
            // Convert to live grid and interpolate strokes on the live canvas only
            int px = previewRect[0], py = previewRect[1], ps = previewRect[2];
            int cx = (int)Math.round((mouseX - px) * (LIVE_W / (double)ps));
            int cy = (int)Math.round((mouseY - py) * (LIVE_H / (double)ps));
            cx = Math.max(0, Math.min(LIVE_W-1, cx));
            cy = Math.max(0, Math.min(LIVE_H-1, cy));
            brushColor = parseColorBox();
            if (lastDrawX >= 0) {
                int dx = cx - lastDrawX; int dy = cy - lastDrawY;
                // Stamps are spaced about one live radius apart along the longer axis. From
                // (10,10) to (20,14) with brush size 4: radius 2, maxDelta 10, 5 steps, stamping
                // (12,10), (14,11), (16,12), (18,13) and (20,14).
                int maxDelta = Math.max(Math.abs(dx), Math.abs(dy));
                int stepPx = Math.max(1, liveRadiusFor(brushSize));
                int steps = Math.max(1, maxDelta / stepPx);
                for (int i=1;i<=steps;i++){
                    // Integer division truncates toward zero; at i = steps the stamp lands exactly
                    // on (cx, cy).
                    int ix = lastDrawX + dx * i / steps; int iy = lastDrawY + dy * i / steps;
                    paintCircleLive(ix, iy, brushSize, erasing ? ERASED : brushColor);
                }
            } else {
                paintCircleLive(cx, cy, brushSize, erasing ? ERASED : brushColor);
            }
            lastDrawX = cx; lastDrawY = cy;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Snapshots iconPixels, the committed icon; any new snapshot empties the redo stack.
     */
    private void pushUndoSnapshot() {
        int[] snap = Arrays.copyOf(iconPixels, iconPixels.length);
        undoStack.push(snap); redoStack.clear();
    }
    /**
     * Writes the snapshot into iconPixels and straight into canvasImage, so no needCanvasSync copy
     * is needed; the live image is left as it is.
     */
    private void applySnapshot(int[] snap) {
        System.arraycopy(snap, 0, iconPixels, 0, iconPixels.length);
        if (canvasImage != null) {
            for (int iy=0; iy<128; iy++) for (int ix=0; ix<128; ix++) {
                canvasImage.m_84988_(ix, iy, toRgba(iconPixels[iy*128+ix]));
            }
            canvasDirty=true;
        }
    }
    /**
     * Moves a copy of the current pixels onto the opposite stack before restoring, so undo
     * followed by redo returns to the same pixels; each does nothing when its stack is empty.
     */
    private void undo(){ if(!undoStack.isEmpty()){ int[] cur=Arrays.copyOf(iconPixels, iconPixels.length); int[] snap=undoStack.pop(); redoStack.push(cur); applySnapshot(snap);} }
    private void redo(){ if(!redoStack.isEmpty()){ int[] cur=Arrays.copyOf(iconPixels, iconPixels.length); int[] snap=redoStack.pop(); undoStack.push(cur); applySnapshot(snap);} }

    /** Register current icon as texture and set the working quest icon to this texture. */
    private void useAsQuestIcon() {
        // Builds a new 128x128 NativeImage from iconPixels on each call and registers it as a
        // DynamicTexture at questory:textures/gui/custom_icons/<id>.png, the id taken from the
        // sanitized id box. Only when the parent is a QuestEditorScreen does the working quest get
        // an icon string, which names questory:gui/custom_icons/<id> without the textures/ prefix
        // or the .png suffix. Any Throwable is swallowed, so a failure leaves no sign.
        try {
            NativeImage img = new NativeImage(ICON_W, ICON_H, true);
            for (int y=0;y<ICON_H;y++) for (int x=0;x<ICON_W;x++) {
                img.m_84988_(x, y, toRgba(iconPixels[y*ICON_W+x]));
            }
            // Build texture ResourceLocation
            String sid = sanitize(idBox.m_94155_());
            String path = "textures/gui/custom_icons/" + sid + ".png";
            ResourceLocation icons = new ResourceLocation("questory", path);
            DynamicTexture dt = new DynamicTexture(img);
            Minecraft.m_91087_().m_91097_().m_118495_(icons, dt);
            // Apply icon to working quest if parent is quest editor
            if (parent instanceof QuestEditorScreen qed) {
                // Use texture icon format
                var ed = qed.getWorkingQuest();
                ed.setIcon("texture:questory:gui/custom_icons/" + sid);
            }
        } catch (Throwable ignored) { }
    }
}
