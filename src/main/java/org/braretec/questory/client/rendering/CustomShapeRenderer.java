/*
 * Draws shapes described by ShapeDef into a GUI square of a given pixel size. draw prefers a
 * triangle mesh from ShapeTessellator and falls back to a per-pixel boolean mask. The mask comes
 * from contains, which maps each pixel into the shape's view box and tests it against every filled
 * path by the even-odd rule. Meshes and masks are kept in two static HashMaps that are only read
 * and added to, never cleared. drawOutsideMask, drawShadeOverlay and drawOutline reuse the same
 * mask to paint, one pixel at a time, the pixels outside the shape, a gradient over it, or a
 * border around it.
 */
package org.braretec.questory.client.rendering;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;

import org.braretec.questory.shape.ShapeDef;
import org.braretec.questory.shape.ShapeRegistry;

public class CustomShapeRenderer {
    /**
     * Keyed by cacheKey. An edit to a ShapeDef that keeps its id, version and path count reuses
     * the stale entry.
     */
    private static final Map<String, boolean[]> MASK_CACHE = new HashMap<>();
    private static final Map<String, ShapeTessellator.Mesh> MESH_CACHE = new HashMap<>();
    /**
     * A mask only depends on size, because contains uses only pixel offsets from the origin, so
     * position is left out of the key.
     */
    private static String cacheKey(org.braretec.questory.shape.ShapeDef def, int size) {
        return def.id + "#" + def.version + "#" + def.paths.size() + "@" + size;
    }
    private static String meshKey(org.braretec.questory.shape.ShapeDef def) {
        return def.id + "#" + def.version + "#" + def.paths.size();
    }
    private static ShapeTessellator.Mesh getMesh(org.braretec.questory.shape.ShapeDef def){
        String key = meshKey(def);
        ShapeTessellator.Mesh m = MESH_CACHE.get(key); if(m!=null) return m;
        // A null mesh is not stored, so buildMesh runs again on each call for a shape that yields
        // no mesh.
        m = ShapeTessellator.buildMesh(def); if(m!=null) MESH_CACHE.put(key,m); return m;
    }
    public static void drawOutsideMask(org.braretec.questory.shape.ShapeDef def, GuiGraphics g,
                                       int shapeX, int shapeY, int size,
                                       int regionX, int regionY, int regionW, int regionH,
                                       int color) {
        if (def==null || regionW<=0 || regionH<=0) return;
        boolean[] mask = getMask(def, shapeX, shapeY, size);
        for(int py=0; py<regionH; py++){
            int sy = regionY + py;
            // Only pixels inside both the region and the shape's square are considered; mask
            // indices are relative to shapeX and shapeY.
            if(sy < shapeY || sy >= shapeY+size) continue;
            for(int px=0; px<regionW; px++){
                int sx = regionX + px;
                if(sx < shapeX || sx >= shapeX+size) continue;
                boolean inside = mask[(sy - shapeY)*size + (sx - shapeX)];
                if(!inside){
                    g.m_280509_(sx, sy, sx+1, sy+1, color);
                }
            }
        }
    }
    /**
     * Computes size·size samples on a miss, in row-major order, so pixel (px,py) is at index
     * py·size + px. A size of 0 gives an empty mask, and a negative size throws.
     */
    private static boolean[] getMask(org.braretec.questory.shape.ShapeDef def, int x, int y, int size){
        String key = cacheKey(def, size);
        boolean[] mask = MASK_CACHE.get(key);
        if(mask!=null) return mask;
        mask = new boolean[size*size]; int idx=0;
        for(int py=0; py<size; py++){
            for(int px=0; px<size; px++){
                mask[idx++] = contains(def, x, y, size, x+px, y+py);
            }
        }
        MASK_CACHE.put(key, mask);
        return mask;
    }

    /**
     * The registry is initialised before the null check, so the initialisation happens even when
     * def is null.
     */
    public static void draw(org.braretec.questory.shape.ShapeDef def, GuiGraphics g, int x, int y, int size, int argb) {
        ShapeRegistry.initIfNeeded();
        if (def==null) return;

        // The mask loop below runs only when no mesh could be built.
        ShapeTessellator.Mesh mesh = getMesh(def);
        if (mesh!=null) {
            ShapeTessellator.drawMesh(g, mesh, x, y, size, argb);
        } else {
            boolean[] mask = getMask(def, x, y, size);
            int idx=0;
            for(int py=0; py<size; py++){
                for(int px=0; px<size; px++,
                        idx++){
                    if(mask[idx]) g.m_280509_(x+px, y+py, x+px+1, y+py+1, argb);
                }
            }
        }
    }

    /**
     * Samples the pixel's top-left corner as a fraction of size: with size 32, pixel offset 16
     * gives u = 0.5.
     */
    public static boolean contains(org.braretec.questory.shape.ShapeDef def, int x, int y, int size, int pointX, int pointY) {
        if (def == null) return false;

        double u = (pointX - x) / (double) size;
        double v = (pointY - y) / (double) size;

        double vx = def.viewBox[0];
        double vy = def.viewBox[1];
        double vw = def.viewBox[2];
        double vh = def.viewBox[3];

        // Map the point into view-box space; filled paths combine with even-odd rule
        double sx = vx + u * vw;
        double sy = vy + v * vh;
        // Even-odd means two overlapping filled paths cancel, leaving a hole where they overlap;
        // paths with fill false are ignored.
        boolean inside = false;
        for (org.braretec.questory.shape.ShapeDef.Path p : def.paths) {
            if (!p.fill) continue;
            if (pathContains(p, sx, sy)) inside = !inside;
        }
        return inside;
    }

    private static boolean pathContains(org.braretec.questory.shape.ShapeDef.Path p, double sx, double sy) {
        // A null type counts as polygon, and type names are matched case-insensitively.
        // Coordinates are in view-box units, and the defaults assume a 0..1 box.
        String t = p.type==null?"polygon":p.type.toLowerCase();
        switch (t) {
            case "circle": {
                double cx = p.num.getOrDefault("cx", 0.5);
                double cy = p.num.getOrDefault("cy", 0.5);
                double r  = p.num.getOrDefault("r",  0.5);
                double dx = sx - cx, dy = sy - cy; return dx*dx + dy*dy <= r*r;
            }
            case "ellipse": {
                double cx = p.num.getOrDefault("cx", 0.5);
                double cy = p.num.getOrDefault("cy", 0.5);
                double rx = p.num.getOrDefault("rx", 0.5);
                double ry = p.num.getOrDefault("ry", 0.3);
                // Each offset is divided by its radius, with radii below 1e-6 treated as 1e-6 so a
                // zero radius does not divide by zero; inside means the scaled distance is at most
                // 1.
                double dx = (sx - cx) / Math.max(1e-6, rx);
                double dy = (sy - cy) / Math.max(1e-6, ry);
                return dx*dx + dy*dy <= 1.0;
            }
            case "rounded_rect": {
                double rx = p.num.getOrDefault("rx", 0.1);
                // ry defaults to rx, which gives circular corners.
                double ry = p.num.getOrDefault("ry", rx);
                double x  = p.num.getOrDefault("x",  0.1);
                double y  = p.num.getOrDefault("y",  0.1);
                double w  = p.num.getOrDefault("w",  0.8);
                double h  = p.num.getOrDefault("h",  0.8);
                double left = x, right = x + w, top = y, bottom = y + h;
                // Horizontal and vertical bands, then the corner ellipses
                if (sx >= left + rx && sx <= right - rx && sy >= top && sy <= bottom) return true;
                if (sy >= top + ry && sy <= bottom - ry && sx >= left && sx <= right) return true;
                // Picks the nearest corner's circle centre; a point left of left+rx and above
                // top+ry is tested against the top-left corner.
                double cx = (sx < left + rx) ? left + rx : right - rx;
                double cy = (sy < top + ry) ? top + ry : bottom - ry;
                double dx = (sx - cx) / Math.max(1e-6, rx);
                double dy = (sy - cy) / Math.max(1e-6, ry);
                return dx*dx + dy*dy <= 1.0;
            }
            case "star": {
                int points = (int)Math.round(p.num.getOrDefault("points", 5.0));
                double cx = p.num.getOrDefault("cx", 0.5);
                double cy = p.num.getOrDefault("cy", 0.5);
                double innerR = p.num.getOrDefault("innerR", 0.25);
                double outerR = p.num.getOrDefault("outerR", 0.48);
                // The default of −90 degrees puts the first point straight up on a screen where y
                // grows downward.
                double rot = Math.toRadians(p.num.getOrDefault("rotation", -90.0));
                double dx = sx - cx, dy = sy - cy;
                double ang = Math.atan2(dy, dx) - rot;
                double dist = Math.hypot(dx, dy);
                // seg is half the angle between points; with 5 points it is 36°, so mod falls in
                // 0..72°.
                double seg = (Math.PI*2.0)/(points*2.0);
                double mod = (ang % (seg*2.0)); if (mod < 0) mod += seg*2.0;
                boolean outer = mod < seg;
                double fracStar = (mod % seg) / seg;
                // The radius limit changes linearly with angle, from outerR at a point to innerR
                // midway between points, and back. At 18° with the defaults, it is (0.48 + 0.25)/2
                // = 0.365.
                double maxR = outer ? (outerR + (innerR - outerR)*fracStar)
                                     : (innerR + (outerR - innerR)*fracStar);
                return dist <= maxR;
            }
            case "gear": {
                int teeth = (int)Math.round(p.num.getOrDefault("teeth", 8.0));
                double cx = p.num.getOrDefault("cx", 0.5);
                double cy = p.num.getOrDefault("cy", 0.5);
                double innerR = p.num.getOrDefault("innerR", 0.28);
                double outerR = p.num.getOrDefault("outerR", 0.48);
                double dx = sx - cx, dy = sy - cy; double dist = Math.hypot(dx, dy);
                if (dist > outerR) return false;
                double angle = Math.atan2(dy, dx);
                // Fewer than 3 teeth are treated as 3 for the tooth spacing.
                double period = (Math.PI*2.0)/Math.max(3, teeth);
                double a = angle % period; if (a<0) a+=period;
                double phase = a/period; // 0..1
                // lobe is 0 at the start and end of each period and 1 in the middle; raising it to
                // the power 0.55 widens the teeth. At phase 0.25, the lobe is 0.5, 0.5^0.55 ≈
                // 0.683, and rMax is 0.28 + 0.2·0.683 ≈ 0.417.
                double lobe = 0.5*(1-Math.cos(2*Math.PI*phase));
                double rMax = innerR + (outerR - innerR) * Math.pow(lobe, 0.55);
                return dist <= rMax;
            }
            case "polygon":
            default: {
                // Ray casting over flat x,y point list
                List<Double> pts = p.points; int n = pts.size()/2; if (n<3) return false;
                boolean inside=false; for(int i=0,j=n-1;i<n;j=i++){
                    double xi=pts.get(2*i), yi=pts.get(2*i+1);
                    double xj=pts.get(2*j), yj=pts.get(2*j+1);
                    // The first condition is false whenever yi equals yj, so the short-circuit
                    // skips the division for horizontal edges.
                    boolean intersect=((yi>sy)!=(yj>sy)) && (sx < (xj-xi)*(sy-yi)/(yj-yi)+xi);
                    if(intersect) inside=!inside;
                } return inside;
            }
        }
    }

    /**
     * Returns without drawing when strength is 0 or less; it paints only pixels inside the mask,
     * with the tint's RGB and an alpha that grows along the chosen direction.
     */
    public static void drawShadeOverlay(ShapeDef def, GuiGraphics g, int x, int y, int size,
                                        String mode, String direction, double strength, int tintColor) {
        if (def == null) return;
        if (mode == null) mode = "linear";
        if (direction == null) direction = "down_right";
        if (strength <= 0.0) return; 
        int halfSize = size / 2;
        // Strength is clamped to 1, so the strongest pixel gets alpha 140; a strength of 0.5 caps
        // it at 70.
        double maxAlpha = Math.max(0.0, Math.min(1.0, strength)) * 140.0; 

        int tint = tintColor; 

        // Dividing by size−1 maps the last pixel to exactly 1; the Math.max keeps a size of 1 from
        // dividing by zero.
        int denom = Math.max(1, size - 1);
        // sqrt(0.5) is the distance from the centre to a corner in unit coordinates, so for radial
        // mode t reaches 1 at the corners.
        double normDiag = Math.sqrt(0.5); 
        boolean[] mask = getMask(def, x, y, size);
        int idx=0;
        for (int py = 0; py < size; py++) {
            for (int px = 0; px < size; px++, idx++) {
                if(!mask[idx]) continue;
                double u = px / (double) denom; 
                double v = py / (double) denom; 
                double t;
                if ("radial".equalsIgnoreCase(mode)) {
                    double rx = u - 0.5;
                    double ry = v - 0.5;
                    double d = Math.sqrt(rx*rx + ry*ry);
                    t = d / normDiag; 
                } else {
                    // Mode is compared case-insensitively; an unrecognised direction falls through
                    // to down_right.
                    switch (direction.toLowerCase(Locale.ROOT)) {
                        case "down": t = v; break;
                        case "right": t = u; break;
                        case "up": t = 1.0 - v; break;
                        case "left": t = 1.0 - u; break;
                        case "up_right": 
                            t = (u - v + 1.0)/2.0; break;
                        case "down_left": 
                            t = (v - u + 1.0)/2.0; break;
                        case "up_left": 
                            t = 1.0 - (u + v)/2.0; break;
                        case "down_right":
                        default:
                            t = (u + v)/2.0;
                    }
                }
                // For down_right with size 33, pixel (32,32) has u = v = 1, so t = 1 and a =
                // round(140) at full strength.
                if (t < 0) t = 0; else if (t > 1) t = 1;
                int a = ((int) Math.round(maxAlpha * t)) & 0xFF;
                if (a <= 0) continue;
                // Only the tint's alpha is replaced; its RGB is kept.
                int argb = (a << 24) | (tint & 0x00FFFFFF);
                g.m_280509_(x + px, y + py, x + px + 1, y + py + 1, argb);
            }
        }
    }

    /**
     * A thickness below 1 is raised to 1. The scan covers the shape square enlarged by thickness
     * on every side.
     */
    public static void drawOutline(ShapeDef def, GuiGraphics g, int x, int y, int size, int color, int thickness) {
        if (def == null) return;
        thickness = Math.max(1, thickness);
        boolean[] mask = getMask(def, x, y, size);
        // Paint outside pixels that have an inside pixel within the thickness range
        for (int py = -thickness; py < size + thickness; py++) {
            for (int px = -thickness; px < size + thickness; px++) {
                int sx = x + px;
                int sy = y + py;
                boolean isInside = sx >= x && sx < x + size && sy >= y && sy < y + size
                        && mask[(sy - y) * size + (sx - x)];
                if (isInside) continue;
                boolean hasInsideNeighbor = false;
                // The search covers a square neighbourhood, so a pixel within thickness both
                // horizontally and vertically of an inside pixel is painted; this makes corners of
                // the outline square rather than round. The cost grows with (size + 2·thickness)²
                // · thickness².
                for (int dy = -thickness; dy <= thickness && !hasInsideNeighbor; dy++) {
                    for (int dx = -thickness; dx <= thickness && !hasInsideNeighbor; dx++) {
                        if (dx == 0 && dy == 0) continue;
                        int nx = sx + dx;
                        int ny = sy + dy;
                        if (nx >= x && nx < x + size && ny >= y && ny < y + size
                                && mask[(ny - y) * size + (nx - x)]) {
                            hasInsideNeighbor = true;
                        }
                    }
                }
                if (hasInsideNeighbor) {
                    g.m_280509_(sx, sy, sx + 1, sy + 1, color);
                }
            }
        }
    }
}
