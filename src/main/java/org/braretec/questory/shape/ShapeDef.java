/*
 * Plain data for a custom shape that Gson fills from JSON and writes back. It has defaults for a
 * missing view box, hit test and path list; ShapeRegistry repairs any nulls after loading.
 */
package org.braretec.questory.shape;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A custom quest shape: filled paths in view-box space (usually 0..1), stored as JSON by
 * ShapeRegistry. Filled paths combine with the even-odd rule; unfilled ones only draw nothing.
 */
public class ShapeDef {
    public String id;
    public String displayName;
    public double[] viewBox = {0, 0, 1, 1};
    /** "auto" tests clicks against the filled paths. */
    public String hitTest = "auto";
    public List<Path> paths = new ArrayList<>();
    /** Raised on each save so renderer caches keyed by id and version pick up the edit. */
    public int version;

    /**
     * Gson builds instances through this no-arg constructor, so the field defaults above hold when
     * a key is absent. An explicit null in the JSON still overrides them.
     */
    public ShapeDef() { }

    /** One path: "polygon" (points as x,y pairs), "circle", "ellipse", "star", "gear", ... with numbers in num. */
    public static class Path {
        public String type;
        public List<Double> points = new ArrayList<>();
        public boolean fill;
        public Map<String, Double> num = new LinkedHashMap<>();

        public Path() { }
    }
}
