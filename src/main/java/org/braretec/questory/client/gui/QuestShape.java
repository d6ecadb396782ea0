/*
 * Defines the shapes a quest node can take, resolves a shape from a text id, and draws each one
 * through GuiGraphics. get maps a string to a constant by checking the shared EXTRA_ALIAS_REGISTRY
 * first, then ids, then built-in aliases; registerExtraAliases must run before get for its keys to
 * count. drawBackground sends each constant to its own pixel loop, most of which test every cell
 * of the size-by-size box with the matching contains helper. contains is also the hit test behind
 * drawOutline and drawShadeOverlay, so a change to a contains helper changes the outline and
 * shading together.
 */
package org.braretec.questory.client.gui;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;

public enum QuestShape {
    SQUARE("square", "default"),
    CIRCLE("circle"),
    RSQUARE("rsquare", "rounded_square"),
    DIAMOND("diamond"),
    HEXAGON("hexagon"),
    OCTAGON("octagon"),
    HEART("heart"),
    GEAR("gear"),
    PENTAGON("pentagon"),
    STAR("star"),
    TRIANGLE("triangle"),
    OVAL("oval", "ellipse"),
    CROSS("cross", "plus"),
    SHIELD("shield"),
    ARROW("arrow");

    /**
     * Lowercase key matched exactly by get; aliases are matched ignoring case.
     */
    private final String id;
    private final String[] aliases;

    /**
     * Static and shared by all callers; keys are trimmed and lowercased on insert, entries are
     * only ever added or overwritten, never removed.
     */
    private static final Map<String, QuestShape> EXTRA_ALIAS_REGISTRY = new HashMap<>();

    QuestShape(String id, String... aliases) {
        this.id = id;
        this.aliases = aliases;
    }

    public String getId() {
        return id;
    }

    /**
     * Null, empty and exact "default" give SQUARE at once. Registry entries take precedence over
     * built-in ids, so a registered key decides the result even when it equals an id. Any
     * unmatched text also falls back to SQUARE, so this never returns null. Example: "Hexagon" is
     * lowercased to "hexagon" and matches HEXAGON's id unless the registry maps that key
     * elsewhere.
     */
    public static QuestShape get(String shapeId) {
        if (shapeId == null || shapeId.isEmpty() || "default".equals(shapeId)) return SQUARE;
        String s = shapeId.toLowerCase(Locale.ROOT);
        QuestShape extra = EXTRA_ALIAS_REGISTRY.get(s);
        if (extra != null) return extra;
        for (QuestShape q : values()) {
            if (q.id.equals(s)) return q;
        }

        // Alias comparison uses the original, unlowered string with equalsIgnoreCase, so "ELLIPSE"
        // still resolves to OVAL.
        for (QuestShape q : values()) {
            for (String a : q.aliases) {
                if (a.equalsIgnoreCase(shapeId)) return q;
            }
        }
        return SQUARE;
    }

    /**
     * Splits the text on commas, trims and lowercases each piece, skips empty pieces, and stores
     * each key with the constant chosen by the switch; a repeated key keeps its last mapping.
     * Example: "Star, ,foo" stores "star" to STAR, skips the blank piece, and stores "foo" to
     * DIAMOND through the default branch.
     */
    public static void registerExtraAliases(String csv) {
        if (csv == null || csv.isEmpty()) return;
        String[] parts = csv.split(",");
        for (String p : parts) {
            String key = p.trim().toLowerCase(Locale.ROOT);
            if (key.isEmpty()) continue;
            QuestShape mapped = switch (key) {
                case "square", "rsquare", "rounded_square" -> RSQUARE;
                case "circle" -> CIRCLE;
                case "diamond" -> DIAMOND;
                case "hexagon" -> HEXAGON;
                case "octagon" -> OCTAGON;
                case "heart" -> HEART;
                case "gear" -> GEAR;
                case "pentagon" -> PENTAGON;
                case "star" -> STAR;
                case "triangle" -> TRIANGLE;
                case "oval", "ellipse" -> OVAL;
                case "cross", "plus" -> CROSS;
                case "shield" -> SHIELD;
                case "arrow" -> ARROW;
                default -> DIAMOND;
            };
            EXTRA_ALIAS_REGISTRY.put(key, mapped);
        }
    }

    /**
     * Draws inside the box from (x, y) to (x + size, y + size), except HEART, whose helper also
     * paints a padding band around the box. SQUARE is a single m_280509_ call with the box
     * corners; the other cases paint one-pixel cells.
     */
    public void drawBackground(GuiGraphics graphics, int x, int y, int size, int color) {
        switch (this) {
            case CIRCLE -> drawCircle(graphics, x, y, size, color);
            case DIAMOND -> drawDiamond(graphics, x, y, size, color);
            case RSQUARE -> drawRoundedSquare(graphics, x, y, size, color);
            case HEXAGON -> drawHexagon(graphics, x, y, size, color);
            case OCTAGON -> drawOctagon(graphics, x, y, size, color);
            case HEART -> drawHeart(graphics, x, y, size, color);
            case GEAR -> drawGear(graphics, x, y, size, color);
            case PENTAGON -> drawPentagon(graphics, x, y, size, color);
            case STAR -> drawStar(graphics, x, y, size, color);
            case TRIANGLE -> drawTriangle(graphics, x, y, size, color);
            case OVAL -> drawOval(graphics, x, y, size, color);
            case CROSS -> drawCross(graphics, x, y, size, color);
            case SHIELD -> drawShield(graphics, x, y, size, color);
            case ARROW -> drawArrow(graphics, x, y, size, color);
            case SQUARE -> graphics.m_280509_(x, y, x + size, y + size, color);
        }
    }

    /**
     * Paints every pixel outside the shape that has an inside pixel within thickness steps in x
     * and y, which gives a ring that follows the shape. The scan box grows by thickness on each
     * side, plus for HEART an extra max(2, size / 8) because the heart reaches past its box; for
     * size 32 that extra is 4. Cost grows with size squared times thickness squared, since each
     * pixel checks a (2 * thickness + 1) square of neighbours.
     */
    public void drawOutline(GuiGraphics graphics, int x, int y, int size, int color, int thickness) {
        int expand = (this == HEART) ? Math.max(2, size / 8) : 0;
        int min = -thickness - expand;
        int max = size + thickness + expand;

        for (int py = min; py < max; py++) {
            for (int px = min; px < max; px++) {
                int drawX = x + px;
                int drawY = y + py;

                boolean insideSelf = contains(x, y, size, drawX, drawY);
                // Pixels already inside the shape are skipped, so the ring never covers the filled
                // area.
                if (insideSelf) continue;

                boolean nearEdge = false;
                // The loop conditions stop as soon as one inside neighbour is found. With
                // thickness 1 the eight surrounding pixels are checked.
                for (int ny = -thickness; ny <= thickness && !nearEdge; ny++) {
                    for (int nx = -thickness; nx <= thickness && !nearEdge; nx++) {
                        if (nx == 0 && ny == 0) continue;
                        int checkX = drawX + nx;
                        int checkY = drawY + ny;
                        if (contains(x, y, size, checkX, checkY)) {
                            nearEdge = true;
                        }
                    }
                }

                if (nearEdge) {
                    graphics.m_280509_(drawX, drawY, drawX + 1, drawY + 1, color);
                }
            }
        }
    }

    /**
     * Hit test in screen coordinates: the centre is (x + size / 2, y + size / 2) and most helpers
     * receive offsets from it. For size 16 the centre sits 8 pixels right of and below (x, y).
     * SQUARE alone tests the half-open box directly.
     */
    public boolean contains(int x, int y, int size, int px, int py) {
        int half = size / 2;
        int cx = x + half;
        int cy = y + half;
        int dx = px - cx;
        int dy = py - cy;

        return switch (this) {
            case CIRCLE -> dx * dx + dy * dy <= half * half;
            case DIAMOND -> Math.abs(dx) + Math.abs(dy) <= half;
            case RSQUARE -> containsRoundedSquare(dx, dy, size);
            case HEXAGON -> containsHexagon(dx, dy, half);
            case OCTAGON -> containsOctagon(dx, dy, half);
            case HEART -> containsHeart(dx, dy, half);
            case GEAR -> containsGear(dx, dy, half);
            case PENTAGON -> containsPentagon(dx, dy, half);
            case STAR -> containsStar(dx, dy, size);
            case TRIANGLE -> containsTriangle(dx, dy, size);
            case OVAL -> containsOval(dx, dy, half);
            case CROSS -> containsCross(dx, dy, size);
            case SHIELD -> containsShield(dx, dy, half);
            case ARROW -> containsArrow(dx, dy, size);
            case SQUARE -> px >= x && px < x + size && py >= y && py < y + size;
        };
    }

    /**
     * Paints the cells whose squared distance from the centre is at most (size / 2)^2, the same
     * test as contains for CIRCLE.
     */
    private void drawCircle(GuiGraphics graphics, int x, int y, int size, int color) {
        int half = size / 2;
        int radiusSquared = half * half;

        for (int py = 0; py < size; py++) {
            int dy = py - half;
            int distY = dy * dy;

            for (int px = 0; px < size; px++) {
                int dx = px - half;
                if (dx * dx + distY <= radiusSquared) {
                    graphics.m_280509_(x + px, y + py, x + px + 1, y + py + 1, color);
                }
            }
        }
    }

    /**
     * Each row allows a horizontal offset of half minus the row's vertical offset, so the row
     * width shrinks by one pixel on each side per row away from the middle.
     */
    private void drawDiamond(GuiGraphics graphics, int x, int y, int size, int color) {
        int half = size / 2;
        for (int py = 0; py < size; py++) {
            int dy = Math.abs(py - half);
            int maxDx = half - dy;
            for (int px = 0; px < size; px++) {
                int dx = Math.abs(px - half);
                if (dx <= maxDx) {
                    graphics.m_280509_(x + px, y + py, x + px + 1, y + py + 1, color);
                }
            }
        }
    }

    /**
     * Blends a gradient of shadeHexRGB over the shape's inside pixels. Peak alpha is the clamped
     * shadeAlpha times 140, and each pixel's alpha is that peak times a position value t in [0,
     * 1]. A null mode defaults to linear and a null direction to down_right. Example: shadeAlpha
     * 0.5 gives a peak of 70, and a pixel with t 0.5 gets alpha round(35) = 35.
     */
    public void drawShadeOverlay(GuiGraphics graphics, int x, int y, int size, String shadeMode, String shadeDir, double shadeAlpha, int shadeHexRGB) {
        String mode = (shadeMode == null) ? "linear" : shadeMode;
        String dir = (shadeDir == null) ? "down_right" : shadeDir;

        // Zero or negative alpha and mode "none" both return before any pixel is painted.
        if (shadeAlpha <= 0.0) return;
        int half = size / 2;
        double maxA = Math.max(0.0, Math.min(1.0, shadeAlpha)) * 140.0;
        int rgb = shadeHexRGB;
        if ("none".equalsIgnoreCase(mode)) return;
        // Dividing by size - 1 makes u and v run from 0 at the first pixel to exactly 1 at the
        // last; the max keeps size 1 from dividing by zero.
        int denom = Math.max(1, size - 1);
        double invSqrt2 = Math.sqrt(0.5);

        for (int py = 0; py < size; py++) {
            final int dy = py - half;
            for (int px = 0; px < size; px++) {
                final int dx = px - half;
                if (!contains(x, y, size, x + px, y + py)) continue;

                double u = (double) px / (double) denom;
                double v = (double) py / (double) denom;
                double t;

                // Radial t is the distance from the box centre in unit coordinates divided by
                // sqrt(0.5), so t is 0 at the centre and reaches 1 at the corners.
                if ("radial".equalsIgnoreCase(mode)) {
                    double cx = u - 0.5;
                    double cy = v - 0.5;
                    t = Math.sqrt(cx * cx + cy * cy) / invSqrt2;
                } else {
                    // Directions name where the shade is strongest. Any unlisted value, including
                    // "down_right", uses the average of u and v, which is 0 at the top-left and 1
                    // at the bottom-right.
                    switch (dir.toLowerCase(Locale.ROOT)) {
                        case "right" -> t = u;
                        case "left" -> t = 1.0 - u;
                        case "down" -> t = v;
                        case "up" -> t = 1.0 - v;
                        case "up_right" -> t = ((u - v) + 1.0) / 2.0;
                        case "up_left" -> t = 1.0 - ((u + v) / 2.0);
                        case "down_left" -> t = ((v - u) + 1.0) / 2.0;
                        default -> t = (u + v) / 2.0;
                    }
                }

                if (t < 0.0) t = 0.0;
                else if (t > 1.0) t = 1.0;

                // Since the peak is at most 140, the rounded value already fits in a byte; cells
                // that round to 0 are skipped.
                int a = (int) Math.round(maxA * t) & 0xFF;
                if (a <= 0) continue;
                // The alpha goes in the top byte and the colour's low 24 bits fill the rest.
                int col = (a << 24) | (rgb & 0xFFFFFF);
                graphics.m_280509_(x + px, y + py, x + px + 1, y + py + 1, col);
            }
        }
    }

    /**
     * Corners are quarter circles of radius max(1, size / 5) whose centres sit radius pixels in
     * from each edge. Example size 20: radius 4, half 10; the point (9, 9) gives corner offsets
     * (3, 3), and 18 > 16, so it is outside.
     */
    private boolean containsRoundedSquare(int dx, int dy, int size) {
        int radius = Math.max(1, size / 5);
        int half = size / 2;
        int adx = Math.abs(dx);
        int ady = Math.abs(dy);

        if (adx > half || ady > half) return false;
        if (adx > half - radius && ady > half - radius) {
            int cx = adx - (half - radius);
            int cy = ady - (half - radius);
            return cx * cx + cy * cy <= radius * radius;
        }
        return true;
    }

    /**
     * Works in box coordinates: a pixel inside the middle column band or the middle row band is
     * filled, and a corner pixel is filled only if it lies within radius of its corner's circle
     * centre.
     */
    private void drawRoundedSquare(GuiGraphics graphics, int x, int y, int size, int color) {
        int radius = Math.max(1, size / 5);
        int radiusSquared = radius * radius;

        for (int py = 0; py < size; py++) {
            for (int px = 0; px < size; px++) {
                boolean inside = false;
                if (px >= radius && px < size - radius) {
                    inside = true;
                } else if (py >= radius && py < size - radius) {
                    inside = true;
                } else {
                    int cx = (px < radius) ? radius : (size - radius);
                    int cy = (py < radius) ? radius : (size - radius);
                    int dx = px - cx;
                    int dy = py - cy;
                    inside = (dx * dx + dy * dy) <= radiusSquared;
                }

                if (inside) {
                    graphics.m_280509_(x + px, y + py, x + px + 1, y + py + 1, color);
                }
            }
        }
    }

    private void drawHexagon(GuiGraphics graphics, int x, int y, int size, int color) {
        int half = size / 2;
        for (int py = 0; py < size; py++) {
            int dy = py - half;
            for (int px = 0; px < size; px++) {
                int dx = px - half;
                if (containsHexagon(dx, dy, half)) {
                    graphics.m_280509_(x + px, y + py, x + px + 1, y + py + 1, color);
                }
            }
        }
    }

    /**
     * Gives a hexagon with flat top and bottom at height 0.866 * radius and points at +/- radius
     * on the horizontal axis. The last test makes the sides slope so that width shrinks as ay
     * grows. Example radius 10: at ay 0 the limit is ax 10; at ay 8.66 it is about 5.
     */
    private boolean containsHexagon(int dx, int dy, int radius) {
        double ax = Math.abs(dx);
        double ay = Math.abs(dy);
        if (ay > radius * 0.866) return false;
        if (ax > radius) return false;
        return ax + ay / 1.732050807568877 <= radius;
    }

    /**
     * Applies abs before calling containsOctagon, which applies abs again; the result is the same
     * either way.
     */
    private void drawOctagon(GuiGraphics graphics, int x, int y, int size, int color) {
        int half = size / 2;
        double diagonal = size * 0.293;

        for (int py = 0; py < size; py++) {
            int dy = Math.abs(py - half);
            for (int px = 0; px < size; px++) {
                int dx = Math.abs(px - half);
                if (containsOctagon(dx, dy, half)) {
                    graphics.m_280509_(x + px, y + py, x + px + 1, y + py + 1, color);
                }
            }
        }
    }

    /**
     * A point is inside when it passes both the square limit on the larger offset and the diagonal
     * limit (adx + ady) / 1.414. Example radius 10: (8, 8) has a square value of 8 but a diagonal
     * value near 11.3, so the corner is cut off.
     */
    private boolean containsOctagon(int dx, int dy, int radius) {
        double adx = Math.abs(dx);
        double ady = Math.abs(dy);
        double ortho = Math.max(adx, ady);
        double diag = (adx + ady) / 1.414;
        return Math.max(ortho, diag) <= radius;
    }

    /**
     * Scans a box grown by pad on every side, using the same pad as the HEART expansion in
     * drawOutline, because containsHeart accepts points past the nominal box.
     */
    private void drawHeart(GuiGraphics graphics, int x, int y, int size, int color) {
        int half = size / 2;
        int pad = Math.max(2, size / 8);
        int total = size + pad * 2;
        int ox = x - pad;
        int oy = y - pad;

        for (int py = 0; py < total; py++) {
            int dy = py - pad - half;
            for (int px = 0; px < total; px++) {
                int dx = px - pad - half;
                if (containsHeart(dx, dy, half)) {
                    int drawX = ox + px;
                    int drawY = oy + py;
                    graphics.m_280509_(drawX, drawY, drawX + 1, drawY + 1, color);
                }
            }
        }
    }

    /**
     * Offsets are divided by radius, y is negated so up is positive, and x is scaled by 0.95,
     * which widens the heart. The curve reaches past the unit square: with radius 16, dx 19 and dy
     * -10, the left side is about 0.292 and the right term about 0.311, so the point is inside
     * although dx exceeds radius.
     */
    private boolean containsHeart(int dx, int dy, int radius) {
        double xScale = 0.95;
        double yScale = 1.0;

        double x = (double) dx / radius * xScale;
        double y = (double) -dy / radius * yScale;

        double xy2 = x * x + y * y;
        double term1 = xy2 - 1.0;

        // Heart curve: (x^2 + y^2 - 1)^3 - x^2 * y^3 <= 0
        return term1 * term1 * term1 - (x * x) * (y * y * y) <= 0.0;
    }

    private void drawGear(GuiGraphics graphics, int x, int y, int size, int color) {
        int half = size / 2;

        for (int py = 0; py < size; py++) {
            int dy = py - half;
            for (int px = 0; px < size; px++) {
                int dx = px - half;
                if (containsGear(dx, dy, half)) {
                    graphics.m_280509_(x + px, y + py, x + px + 1, y + py + 1, color);
                }
            }
        }
    }

    /**
     * Points past radius are rejected first. The angle is split into 12 periods of 30 degrees.
     * Within each period, lobe rises from 0 at the ends to 1 in the middle, and the power 0.55
     * broadens the top of each tooth. The allowed radius runs from 0.78 * radius in a valley to
     * the full radius at a tooth tip. Example radius 20: the tip limit is 20.
     */
    private boolean containsGear(int dx, int dy, int radius) {
        double angle = Math.atan2(dy, dx);
        double dist = Math.sqrt(dx * (double) dx + dy * (double) dy);
        if (dist > radius) return false;

        final int teeth = 12;
        final double baseFactor = 0.78;
        final double tipFactor = 1.0;
        final double sharpen = 0.55;

        double period = (Math.PI * 2.0) / teeth;
        // Java's % keeps the sign of atan2, so negative angles are shifted into [0, period) before
        // t is formed.
        double a = angle % period;
        if (a < 0) a += period;
        double t = a / period;

        double lobe = 0.5 * (1.0 - Math.cos(2.0 * Math.PI * t));
        lobe = Math.pow(lobe, sharpen);
        double rMax = radius * (baseFactor + (tipFactor - baseFactor) * lobe);

        // In the outer 8% at each end of a period the limit is scaled down further, to 0.90 at the
        // very edge. With radius 20 that makes the valley limit 20 * 0.78 * 0.9 = 14.04.
        if (t < 0.08 || t > 0.92) {
            double edge = (t < 0.08) ? (t / 0.08) : ((1.0 - t) / 0.08);
            rMax *= 0.90 + 0.10 * edge;
        }

        return dist <= rMax;
    }

    private void drawPentagon(GuiGraphics graphics, int x, int y, int size, int color) {
        int half = size / 2;

        for (int py = 0; py < size; py++) {
            int dy = py - half;
            for (int px = 0; px < size; px++) {
                int dx = px - half;
                if (containsPentagon(dx, dy, half)) {
                    graphics.m_280509_(x + px, y + py, x + px + 1, y + py + 1, color);
                }
            }
        }
    }

    /**
     * Regular pentagon: the angle is shifted by a quarter turn and folded into one 72-degree
     * sector. The edge distance is radius at a sector start, which is a vertex, and radius *
     * cos(36 degrees) at the middle of a side. Since screen y grows downward, angle 0 after the
     * shift points straight below the centre, so one vertex is at the bottom.
     */
    private boolean containsPentagon(int dx, int dy, int radius) {
        double angle = Math.atan2(dy, dx);
        double distance = Math.sqrt(dx * dx + dy * dy);

        angle = angle - Math.PI / 2;

        double sideAngle = Math.PI * 2 / 5;
        double normalizedAngle = (angle % sideAngle + sideAngle) % sideAngle;

        double edgeDistance = radius * Math.cos(Math.PI / 5) / Math.cos(normalizedAngle - Math.PI / 5);

        return distance <= edgeDistance;
    }

    private void drawStar(GuiGraphics graphics, int x, int y, int size, int color) {
        int half = size / 2;
        int outerRadius = half;
        int innerRadius = (int) (half * 0.4);

        for (int py = 0; py < size; py++) {
            int dy = py - half;
            for (int px = 0; px < size; px++) {
                int dx = px - half;
                if (containsStar(dx, dy, size)) {
                    graphics.m_280509_(x + px, y + py, x + px + 1, y + py + 1, color);
                }
            }
        }
    }

    /**
     * Ten 36-degree segments alternate between running from the outer radius to the inner radius
     * and back, and the limit is a linear blend by the angle within the segment. Example size 20:
     * outer 10, inner 4, and halfway through segment 0 the limit is 7. Segment 0 starts straight
     * below the centre, so one point aims down on screen.
     */
    private boolean containsStar(int dx, int dy, int size) {
        int points = 5;
        int outerRadius = size / 2;
        int innerRadius = (int) (size / 2 * 0.4);

        double angle = Math.atan2(dy, dx);
        double distance = Math.sqrt(dx * dx + dy * dy);

        angle -= Math.PI / 2;
        // atan2 minus a quarter turn can be as low as -3 * PI / 2; adding a full turn keeps the
        // angle non-negative so the segment index and the remainder line up.
        if (angle < 0) angle += Math.PI * 2;

        double segmentAngle = Math.PI * 2 / (points * 2);
        int segment = (int) (angle / segmentAngle);
        double angleInSegment = (angle % segmentAngle) / segmentAngle;

        boolean isOuterSegment = segment % 2 == 0;
        double startRadius = isOuterSegment ? outerRadius : innerRadius;
        double endRadius = isOuterSegment ? innerRadius : outerRadius;

        double maxRadius = startRadius + (endRadius - startRadius) * angleInSegment;

        return distance <= maxRadius;
    }

    private void drawTriangle(GuiGraphics graphics, int x, int y, int size, int color) {
        int half = size / 2;

        for (int py = 0; py < size; py++) {
            int dy = py - half;
            for (int px = 0; px < size; px++) {
                int dx = px - half;
                if (containsTriangle(dx, dy, size)) {
                    graphics.m_280509_(x + px, y + py, x + px + 1, y + py + 1, color);
                }
            }
        }
    }

    private boolean containsTriangle(int dx, int dy, int size) {
        int half = size / 2;
        final double h = half * 1.732050807568877;

        // h is the height of an equilateral triangle with side 2 * half. Shifting by h / 6 puts
        // its centroid at the box centre. The width is 0 at the top (yy = -h / 2) and 2 * half at
        // the base.
        double yy = dy + h / 6.0;

        if (yy < -h / 2.0 || yy > h / 2.0) return false;
        // Width grows linearly from the apex. Example size 20: half 10, h about 17.32; at dy 0, yy
        // is about 2.89 and the width about 13.3, so |dx| may be up to about 6.67.
        double widthAtY = ((h / 2.0 + yy) * 2.0) / 1.732050807568877;
        return Math.abs(dx) <= widthAtY / 2.0;
    }

    /**
     * Ellipse whose horizontal radius is half and vertical radius is 70% of half, truncated.
     * Example size 20: radii 10 and 7, so rows more than 7 pixels from the centre stay empty.
     */
    private void drawOval(GuiGraphics graphics, int x, int y, int size, int color) {
        int half = size / 2;
        int radiusX = half;
        int radiusY = (int) (half * 0.7);

        double radiusXSquared = radiusX * radiusX;
        double radiusYSquared = radiusY * radiusY;

        for (int py = 0; py < size; py++) {
            int dy = py - half;
            double dyTerm = (dy * dy) / radiusYSquared;

            for (int px = 0; px < size; px++) {
                int dx = px - half;
                double dxTerm = (dx * dx) / radiusXSquared;

                if (dxTerm + dyTerm <= 1.0) {
                    graphics.m_280509_(x + px, y + py, x + px + 1, y + py + 1, color);
                }
            }
        }
    }

    /**
     * Same ellipse as drawOval, written as a normalized sum compared against 1.
     */
    private boolean containsOval(int dx, int dy, int radius) {
        int radiusX = radius;
        int radiusY = (int) (radius * 0.7);

        double normalized = (double) (dx * dx) / (radiusX * radiusX) + (double) (dy * dy) / (radiusY * radiusY);
        return normalized <= 1.0;
    }

    /**
     * Two m_280509_ calls, one vertical bar and one horizontal bar, each thickness wide and
     * centred. Example size 30: thickness 10 and offset 10, so the bars cover columns 10 to 20 and
     * rows 10 to 20.
     */
    private void drawCross(GuiGraphics graphics, int x, int y, int size, int color) {
        int thickness = Math.max(1, size / 3);
        int center = (size - thickness) / 2;

        graphics.m_280509_(x + center, y, x + center + thickness, y + size, color);
        graphics.m_280509_(x, y + center, x + size, y + center + thickness, color);
    }

    private boolean containsCross(int dx, int dy, int size) {
        int thickness = Math.max(1, size / 3);
        int halfThickness = thickness / 2;

        // A point is inside if it lies within the box and within half the bar width of either
        // centre line.
        if (Math.abs(dx) > size / 2 || Math.abs(dy) > size / 2) return false;
        return Math.abs(dx) <= halfThickness || Math.abs(dy) <= halfThickness;
    }

    /**
     * Filled through containsShield with offsets from the box centre.
     */
    private void drawShield(GuiGraphics graphics, int x, int y, int size, int color) {
        int half = size / 2;

        for (int py = 0; py < size; py++) {
            int dy = py - half;
            for (int px = 0; px < size; px++) {
                int dx = px - half;
                if (containsShield(dx, dy, half)) {
                    graphics.m_280509_(x + px, y + py, x + px + 1, y + py + 1, color);
                }
            }
        }
    }

    /**
     * At or above the centre row the shape is a half disc of radius. Below it, the allowed
     * half-width starts at 0.9 of radius and falls linearly to 0 at dy = radius. Example radius
     * 10: at dy 5 the half-width limit is 4.5.
     */
    private boolean containsShield(int dx, int dy, int radius) {
        double ax = Math.abs(dx);
        double ay = dy;

        double normalizedAx = ax / radius;
        double normalizedAy = ay / radius;

        if (normalizedAy <= 0) {
            return normalizedAx * normalizedAx + normalizedAy * normalizedAy <= 1.0;
        }

        double bottomWidth = 0.9;
        double maxWidth = bottomWidth * (1.0 - normalizedAy);

        return normalizedAx <= maxWidth;
    }

    /**
     * The shaft is one m_280509_ call from the left edge to arrowStart, thickness / 2 above and
     * below the middle row. The head starts at arrowStart with half-height half and shrinks by 1.5
     * per column. Example size 30: thickness 10, arrowStart 20; the head's half-height drops from
     * 15 at column 20 to 0 at column 30.
     */
    private void drawArrow(GuiGraphics graphics, int x, int y, int size, int color) {
        int thickness = Math.max(1, size / 3);
        int half = size / 2;
        int arrowStart = size * 2 / 3;

        graphics.m_280509_(x, y + half - thickness / 2, x + arrowStart, y + half + thickness / 2, color);

        for (int py = 0; py < size; py++) {
            int dy = Math.abs(py - half);
            for (int px = arrowStart; px < size; px++) {
                int dx = px - arrowStart;
                int maxDy = half - (int) (dx * 1.5);
                if (dy <= maxDy) {
                    graphics.m_280509_(x + px, y + py, x + px + 1, y + py + 1, color);
                }
            }
        }
    }

    /**
     * Same arrow in centred offsets: centerOffset moves arrowStart into centre coordinates, so
     * with size 30 the shaft spans dx -15 to 5 with |dy| at most 5, and the head limit is 15 - 1.5
     * * (dx - 5).
     */
    private boolean containsArrow(int dx, int dy, int size) {
        int thickness = Math.max(1, size / 3);
        int half = size / 2;
        int arrowStart = size * 2 / 3;

        int centerOffset = arrowStart - half;

        if (dx >= -half && dx <= centerOffset && Math.abs(dy) <= thickness / 2) {
            return true;
        }

        if (dx > centerOffset) {
            int relX = dx - centerOffset;
            int maxDy = half - (int) (relX * 1.5);
            return Math.abs(dy) <= maxDy;
        }

        return false;
    }
}
