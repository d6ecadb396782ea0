/*
 * Turns a shape definition into a flat triangle mesh in unit shape-space and draws that mesh as
 * solid-coloured triangles. buildMesh picks one filled path and expands its type into a closed
 * outline of points, through one of the approx helpers or toPairs. It hands that outline to
 * earClip, which cuts it into triangles with the help of isConvex, containsAny and
 * pointInTriangle. The resulting Mesh holds only a float array, with no link back to the
 * definition. drawMesh multiplies each unit coordinate by the box size and adds the box corner, so
 * one mesh fits any square box.
 */
package org.braretec.questory.client.rendering;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;
import org.braretec.questory.shape.ShapeDef;

public class ShapeTessellator {

    /**
     * Holds triangles as six floats each, three x,y vertices; triCount is the array length divided
     * by six, so any trailing partial triangle is not counted.
     */
    public static class Mesh {
        public final float[] verts; // x,y pairs, in [0..1] shape-space
        public final int triCount;
        public Mesh(float[] verts) { this.verts = verts; this.triCount = verts.length / 6; }
    }

    // -------- Public API --------
    public static Mesh buildMesh(ShapeDef def) {
        // Null is returned when nothing usable is found, both here and after the loop; drawMesh
        // accepts null and draws nothing.
        if (def == null || def.paths == null || def.paths.isEmpty()) return null;

        // Heuristic: choose the first filled path (fill=true) that yields a mesh
        for (ShapeDef.Path p : def.paths) {
            // Paths with fill false are skipped, so only the first filled path that produces at
            // least one triangle becomes the mesh and later filled paths are ignored.
            if (!p.fill) continue;
            List<double[]> pts;
            // A missing type is treated as a polygon, and types are compared in lower case, so
            // "Circle" and "circle" reach the same case.
            String t = (p.type == null) ? "polygon" : p.type.toLowerCase();
            switch (t) {
                case "polygon": {
                    if (p.points == null) continue;
                    pts = toPairs(p.points);
                    break;
                }
                case "circle": {
                    // Each shape reads its parameters from the path's num map, falling back to
                    // defaults that fit inside the unit square, e.g. a circle centred at 0.5,0.5
                    // with radius 0.48.
                    double cx = p.num.getOrDefault("cx", 0.5);
                    double cy = p.num.getOrDefault("cy", 0.5);
                    double r  = p.num.getOrDefault("r", 0.48);
                    // 48 segments place the outline points 7.5 degrees apart.
                    pts = approxCircle(cx, cy, r, 48);
                    break;
                }
                case "ellipse": {
                    double cx = p.num.getOrDefault("cx", 0.5);
                    double cy = p.num.getOrDefault("cy", 0.5);
                    double rx = p.num.getOrDefault("rx", 0.48);
                    double ry = p.num.getOrDefault("ry", 0.30);
                    pts = approxEllipse(cx, cy, rx, ry, 48);
                    break;
                }
                case "rounded_rect": {
                    double x = p.num.getOrDefault("x", 0.1);
                    double y = p.num.getOrDefault("y", 0.1);
                    double w = p.num.getOrDefault("w", 0.8);
                    double h = p.num.getOrDefault("h", 0.8);
                    double rx = p.num.getOrDefault("rx", 0.12);
                    // When ry is absent it takes rx, and when both are absent both are 0.12,
                    // giving circular corners.
                    double ry = p.num.getOrDefault("ry", p.num.getOrDefault("rx", 0.12));
                    pts = approxRoundedRect(x, y, w, h, rx, ry, 12);
                    break;
                }
                case "star": {
                    double cx = p.num.getOrDefault("cx", 0.5);
                    double cy = p.num.getOrDefault("cy", 0.5);
                    // The point count is rounded to the nearest int, so 4.6 gives 5.
                    int n     = (int) Math.round(p.num.getOrDefault("points", 5.0));
                    double ir = p.num.getOrDefault("innerR", 0.25);
                    double or = p.num.getOrDefault("outerR", 0.48);
                    // The default rotation of -90 degrees puts the first outer tip at the smallest
                    // y, straight above the centre.
                    double rot= Math.toRadians(p.num.getOrDefault("rotation", -90.0));
                    pts = approxStar(cx, cy, n, ir, or, rot, 1);
                    break;
                }
                case "gear": {
                    double cx = p.num.getOrDefault("cx", 0.5);
                    double cy = p.num.getOrDefault("cy", 0.5);
                    int teeth = (int) Math.round(p.num.getOrDefault("teeth", 10.0));
                    double ir = p.num.getOrDefault("innerR", 0.30);
                    double or = p.num.getOrDefault("outerR", 0.48);
                    pts = approxGear(cx, cy, teeth, ir, or);
                    break;
                }
                default: {
                    // Any other type is read as a polygon; a null points list yields null here and
                    // the path is skipped below.
                    pts = toPairs(p.points);
                    break;
                }
            }

            // At least three points are needed to enclose an area, and at least one whole triangle
            // of six floats must come out of earClip before the mesh is accepted.
            if (pts == null || pts.size() < 3) continue;
            float[] tris = earClip(pts);
            if (tris == null || tris.length < 6) continue;
            return new Mesh(tris);
        }
        return null;
    }

    /** Draw mesh into the given box. */
    public static void drawMesh(GuiGraphics g, Mesh mesh, int x, int y, int size, int argb) {
        if (mesh == null || mesh.triCount == 0) return;
        // The matrix comes from the graphics pose stack, so any translation or scale pushed there,
        // for example by IconModifier.applyToGraphics, also moves the mesh.
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        // Channels are unpacked from ARGB into 0..1 floats; 0x80FF0000 gives a about 0.502, r 1, g
        // and b 0. Every vertex gets this same colour.
        float a = ((argb >>> 24) & 0xFF) / 255f;
        float r = ((argb >>> 16) & 0xFF) / 255f;
        float gg = ((argb >>> 8) & 0xFF) / 255f;
        float b = ((argb) & 0xFF) / 255f;
        float[] v = mesh.verts;
        for (int i = 0; i < v.length; i += 6) {
            // Unit coordinates are multiplied by size and added to the box corner, so with x=10
            // and size=32 a vertex at 0.5 lands at 26.
            float x1 = x + (float)v[i+0]*size, y1 = y + (float)v[i+1]*size;
            float x2 = x + (float)v[i+2]*size, y2 = y + (float)v[i+3]*size;
            float x3 = x + (float)v[i+4]*size, y3 = y + (float)v[i+5]*size;
            buf.m_252986_(m, x1, y1, 0).m_85950_(r, gg, b, a).m_5752_();
            buf.m_252986_(m, x2, y2, 0).m_85950_(r, gg, b, a).m_5752_();
            buf.m_252986_(m, x3, y3, 0).m_85950_(r, gg, b, a).m_5752_();
        }
        // With culling off, triangles are drawn whichever way they wind, which matters because
        // earClip may have reversed the outline.
        RenderSystem.disableCull();
        // Finishing and uploading the buffer issues the draw, so it has to come after every vertex
        // has been added.
        BufferUploader.m_231202_(buf.m_231175_());
    }

    // -------- Internals --------
    private static List<double[]> toPairs(List<Double> flat) {
        if (flat == null) return null;
        List<double[]> out = new ArrayList<>();
        // Coordinates are paired in order and an odd trailing value is dropped, so [0,0,1,0,1,1,0]
        // gives three points.
        for (int i=0;i+1<flat.size();i+=2) out.add(new double[]{flat.get(i), flat.get(i+1)});
        return out;
    }

    private static List<double[]> approxCircle(double cx, double cy, double r, int seg) {
        List<double[]> pts = new ArrayList<>(seg);
        for (int i=0;i<seg;i++) {
            double a = Math.toRadians((double) i / seg * 360.0);
            pts.add(new double[]{cx + r*Math.cos(a), cy + r*Math.sin(a)});
        }
        return pts;
    }

    private static List<double[]> approxEllipse(double cx, double cy, double rx, double ry, int seg) {
        List<double[]> pts = new ArrayList<>(seg);
        for (int i=0;i<seg;i++) {
            double a = Math.toRadians((double) i / seg * 360.0);
            pts.add(new double[]{cx + rx*Math.cos(a), cy + ry*Math.sin(a)});
        }
        return pts;
    }

    private static List<double[]> approxRoundedRect(double x, double y, double w, double h, double rx, double ry, int cornerSeg) {
        List<double[]> pts = new ArrayList<>();
        // The radii are clamped to half the box so that neighbouring corner arcs at most meet.
        // Each corner adds cornerSeg + 1 points, which is 52 in all for 12. A zero radius gives
        // just the four box corners.
        rx = Math.max(0, Math.min(rx, w/2.0));
        ry = Math.max(0, Math.min(ry, h/2.0));
        if (rx == 0 || ry == 0) {
            pts.add(new double[]{ x, y });
            pts.add(new double[]{ x+w, y });
            pts.add(new double[]{ x+w, y+h });
            pts.add(new double[]{ x, y+h });
            return pts;
        }
        // Top-left corner
        for (int i=0;i<=cornerSeg;i++) {
            // Each corner sweeps 90 degrees from its own start angle, so the four arcs follow one
            // another and together trace the whole outline in one direction.
            double a = Math.toRadians(180 + 90.0*i/cornerSeg);
            pts.add(new double[]{ x+rx + rx*Math.cos(a), y+ry + ry*Math.sin(a) });
        }
        // Top-right
        for (int i=0;i<=cornerSeg;i++) {
            double a = Math.toRadians(270 + 90.0*i/cornerSeg);
            pts.add(new double[]{ x+w-rx + rx*Math.cos(a), y+ry + ry*Math.sin(a) });
        }
        // Bottom-right
        for (int i=0;i<=cornerSeg;i++) {
            double a = Math.toRadians(0 + 90.0*i/cornerSeg);
            pts.add(new double[]{ x+w-rx + rx*Math.cos(a), y+h-ry + ry*Math.sin(a) });
        }
        // Bottom-left
        for (int i=0;i<=cornerSeg;i++) {
            double a = Math.toRadians(90 + 90.0*i/cornerSeg);
            pts.add(new double[]{ x+rx + rx*Math.cos(a), y+h-ry + ry*Math.sin(a) });
        }
        return pts;
    }

    private static List<double[]> approxStar(double cx, double cy, int points, double innerR, double outerR, double rot, int dummy) {
        List<double[]> pts = new ArrayList<>(points*2);
        // Outer and inner radii alternate every half step, so n points produce 2n vertices; for 5
        // points the vertices are 36 degrees apart.
        double step = Math.PI / points;
        for (int i=0;i<points*2;i++) {
            double r = (i % 2 == 0) ? outerR : innerR;
            double a = rot + i * step;
            pts.add(new double[]{cx + r*Math.cos(a), cy + r*Math.sin(a)});
        }
        return pts;
    }

    private static List<double[]> approxGear(double cx, double cy, int teeth, double innerR, double outerR) {
        // Simple approximation using radial teeth profile
        List<double[]> pts = new ArrayList<>(teeth*4);
        // Zero or negative teeth leave the loop without running, giving an empty list that
        // buildMesh skips.
        double period = (2*Math.PI) / Math.max(3, teeth);
        for (int i=0;i<teeth;i++) {
            double base = i * period;
            // inner, outer tip, inner, inner
            pts.add(new double[]{cx+innerR*Math.cos(base+period*0.15), cy+innerR*Math.sin(base+period*0.15)});
            // Each tooth has one outer tip between inner points at 15, 65 and 90 percent of its
            // period, so with 10 teeth the tip sits 14.4 degrees past each 36-degree base.
            pts.add(new double[]{cx+outerR*Math.cos(base+period*0.40), cy+outerR*Math.sin(base+period*0.40)});
            pts.add(new double[]{cx+innerR*Math.cos(base+period*0.65), cy+innerR*Math.sin(base+period*0.65)});
            pts.add(new double[]{cx+innerR*Math.cos(base+period*0.90), cy+innerR*Math.sin(base+period*0.90)});
        }
        return pts;
    }

    /** Ear-clipping triangulation for simple polygons. Returns flat x,y coordinates, three vertices per triangle. */
    private static float[] earClip(List<double[]> poly) {
        int n = poly.size();
        if (n < 3) return null;
        // Work on a copy
        List<double[]> v = new ArrayList<>(poly);
        // Normalize the winding to the one isConvex() accepts
        double area = 0;
        // The shoelace sum is twice the signed area; a positive sum means the opposite winding
        // from the one isConvex accepts, so the copy is reversed before clipping.
        for (int k=0;k<n;k++) {
            double[] p0 = v.get(k), p1 = v.get((k + 1) % n);
            area += p0[0]*p1[1] - p1[0]*p0[1];
        }
        if (area > 0) Collections.reverse(v);
        List<Float> tris = new ArrayList<>();
        // safety caps the passes at 10000; each pass that finds an ear removes one vertex.
        int safety = 0;
        while (v.size() >= 3 && safety++ < 10000) {
            int m = v.size();
            boolean clipped = false;
            // Each pass scans from the start and clips the first ear found, a convex corner with
            // no other vertex inside its triangle.
            for (int i=0;i<m;i++) {
                int i0 = (i + m - 1) % m, i1 = i, i2 = (i + 1) % m;
                double[] a = v.get(i0), b = v.get(i1), c = v.get(i2);
                if (!isConvex(a,b,c)) continue;
                // check if any other point inside triangle
                if (containsAny(v, i0,i1,i2, a,b,c)) continue;
                // Clip ear
                tris.add((float) a[0]); tris.add((float) a[1]);
                tris.add((float) b[0]); tris.add((float) b[1]);
                tris.add((float) c[0]); tris.add((float) c[1]);
                v.remove(i1);
                clipped = true; break;
            }
            // When no ear remains, as with a self-intersecting outline, the triangles found so far
            // are returned, so the mesh may cover only part of the shape.
            if (!clipped) break;
        }
        float[] out = new float[tris.size()];
        for (int i=0;i<tris.size();i++) out[i] = tris.get(i);
        // A convex outline of n points yields n-2 triangles; the 48-point circle gives 46
        // triangles in 276 floats.
        return out;
    }

    private static boolean isConvex(double[] a, double[] b, double[] c) {
        // A cross product of zero, from collinear points, counts as not convex, so such corners
        // are never clipped as ears.
        double cross = (b[0]-a[0])*(c[1]-a[1]) - (b[1]-a[1])*(c[0]-a[0]);
        return cross < 0; // expects the negative-area winding set up in earClip
    }

    private static boolean containsAny(List<double[]> poly, int i0,int i1,int i2, double[] a, double[] b, double[] c) {
        for (int j=0;j<poly.size();j++) {
            // Only the three triangle corners are skipped by index; duplicate points at other
            // indices are still tested.
            if (j==i0||j==i1||j==i2) continue;
            double[] p = poly.get(j);
            if (pointInTriangle(p[0], p[1], a,b,c)) return true;
        }
        return false;
    }

    private static boolean pointInTriangle(double px, double py, double[] a, double[] b, double[] c) {
        double v0x=c[0]-a[0], v0y=c[1]-a[1];
        double v1x=b[0]-a[0], v1y=b[1]-a[1];
        double v2x=px-a[0],   v2y=py-a[1];
        double dot00=v0x*v0x+v0y*v0y, dot01=v0x*v1x+v0y*v1y, dot02=v0x*v2x+v0y*v2y;
        double dot11=v1x*v1x+v1y*v1y, dot12=v1x*v2x+v1y*v2y;
        // This is a barycentric test; the clamp keeps the denominator above zero when a, b and c
        // are collinear.
        double invDen = 1.0 / Math.max(1e-9, (dot00*dot11 - dot01*dot01));
        double u = (dot11*dot02 - dot01*dot12) * invDen;
        double v = (dot00*dot12 - dot01*dot02) * invDen;
        // Points on edges ab or ac count as inside, since u or v is zero there, while points on
        // edge bc do not, since u+v must stay below 1.
        return u >= 0 && v >= 0 && (u + v) < 1;
    }
}
