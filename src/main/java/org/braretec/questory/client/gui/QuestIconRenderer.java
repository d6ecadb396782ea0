/*
 * Draws a quest icon into a square of side size at x,y from a text spec. A "rotate:" spec picks
 * one child spec by world time and runs render again on it. An "entity:" spec poses and draws a
 * cached entity, a "texture:" spec draws a PNG, and anything else is looked up as an item id. A
 * theme property can force the theme icon for every spec, and a null or empty spec also gets the
 * theme icon. Two static caches persist across calls: parsed rotate specs keyed by the whole
 * string, and entity instances keyed by id, which are dropped when the level reference changes.
 */
package org.braretec.questory.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Utility that renders a quest icon from a string spec into a given rect.
 * Supports item registry names and a few special prefixes.
 */
public class QuestIconRenderer {
    // Cache entities per level to keep tiny render cost across frames
    private static final java.util.Map<net.minecraft.resources.ResourceLocation, net.minecraft.world.entity.Entity> ENTITY_CACHE = new java.util.HashMap<>();
    /**
     * Last level seen by renderEntityIcon, compared by reference so ENTITY_CACHE is emptied when
     * the level object changes, since its entities were created for the old level.
     */
    private static net.minecraft.world.level.Level LAST_LEVEL = null;

    // Cache parsed rotate specs to avoid reallocating substrings every frame
    private static class ParsedRotate {
        final int interval;
        final java.util.List<String> children;
        ParsedRotate(int interval, java.util.List<String> children) {
            this.interval = interval;
            this.children = children;
        }
    }
    /**
     * Keyed by the full icon string, including the "rotate:" prefix; entries are never removed, so
     * each distinct rotate string stays parsed for the life of the class.
     */
    private static final java.util.Map<String, ParsedRotate> ROTATE_CACHE = new java.util.HashMap<>();

    public static void render(GuiGraphics guiGraphics, String icon, int x, int y, int size) {
        // Draws with neither hover nor selection; those flags only change spin and bob for entity
        // icons.
        render(guiGraphics, icon, x, y, size, false, false);
    }

    public static void render(GuiGraphics guiGraphics, String icon, int x, int y, int size, boolean hovered, boolean selected) {
        // Global override: force theme icon if property is enabled
        try {
            // If reading the property or drawing throws, the empty catch falls through to normal
            // spec handling instead of aborting.
            if (org.braretec.questory.theme.property.ThemeProperties.FORCE_THEME_ICON.get() == 1) {
                org.braretec.questory.client.rendering.ThemeIconRenderer.draw(guiGraphics, org.braretec.questory.theme.property.ThemeProperties.ICON, x, y, size, size);
                return;
            }
        } catch (Throwable ignored) {}
        if (icon == null || icon.isEmpty()) {
            // default to theme icon instead of vanilla item
            try {
                org.braretec.questory.client.rendering.ThemeIconRenderer.draw(guiGraphics, org.braretec.questory.theme.property.ThemeProperties.ICON, x, y, size, size);
            } catch (Throwable ignored) {}
            return;
        }
        try {
            // Rotate between multiple icons: rotate:<interval>|<icon1>|<icon2>|...
            // Also accepts rotate:<icon1>|<icon2>|... (defaults interval to 20 ticks)
            if (icon.startsWith("rotate:")) {
                // Use cache to avoid substring allocations every frame
                ParsedRotate pr = ROTATE_CACHE.get(icon);
                // Parsing happens once per distinct string; later frames reuse the cached result.
                if (pr == null) {
                    String payload = icon.substring("rotate:".length());
                    int interval = 20;
                    // Example: "rotate:40|a|b" has its first bar at index 2, "40" parses, so
                    // interval is 40 and the children are [a, b]; in "rotate:a|b" the "a" fails to
                    // parse, so the whole payload is split and interval stays 20.
                    int firstBar = payload.indexOf('|');
                    java.util.List<String> list = new java.util.ArrayList<>();
                    if (firstBar >= 0) {
                        boolean hasInterval = false;
                        try { interval = Integer.parseInt(payload.substring(0, firstBar).trim()); hasInterval = true; } catch (Exception ignored) {}
                        // Without a numeric interval the first part is already an icon
                        String rest = hasInterval ? payload.substring(firstBar + 1) : payload;
                        for (String p : rest.split("\\|")) {
                            String trimmed = p.trim();
                            if (!trimmed.isEmpty()) list.add(trimmed);
                        }
                    } else {
                        for (String p : payload.split("\\|")) {
                            String trimmed = p.trim();
                            if (!trimmed.isEmpty()) list.add(trimmed);
                        }
                    }
                    // A payload with only blanks, such as "rotate:5|", returns without caching, so
                    // it is parsed again on every call and draws nothing.
                    if (list.isEmpty()) return;
                    pr = new ParsedRotate(Math.max(1, interval), list);
                    ROTATE_CACHE.put(icon, pr);
                }
                // Time falls back to 0 without a client or level, which always selects the first
                // child.
                long time = (net.minecraft.client.Minecraft.m_91087_() != null && net.minecraft.client.Minecraft.m_91087_().f_91073_ != null)
                        ? net.minecraft.client.Minecraft.m_91087_().f_91073_.m_46467_() : 0L;
                // Example: interval 20, three children, time 130 gives 130 / 20 = 6 and 6 % 3 = 0,
                // so child 0 shows for ticks 120 to 139.
                int idx = (int)((time / Math.max(1, pr.interval)) % pr.children.size());
                String child = pr.children.get(idx);
                // The child goes through the whole method again, including the theme override
                // check and its own prefix handling.
                render(guiGraphics, child, x, y, size, hovered, selected);
                return;
            }
            // Entity prefix support: "entity:<namespace:id>[;key=value...]" e.g. "entity:minecraft:zombie;fit=1.0;spin=2"
            if (icon.startsWith("entity:")) {
                // Example: "entity:minecraft:zombie;fit=1.0;spin=2" gives eid "minecraft:zombie"
                // and mods {fit=1.0, spin=2}.
                String rest = icon.substring("entity:".length()).trim();
                String eid;
                java.util.Map<String, String> mods = new java.util.HashMap<>();
                int semi = rest.indexOf(';');
                if (semi >= 0) {
                    eid = rest.substring(0, semi).trim();
                    String modsPart = rest.substring(semi + 1);
                    for (String token : modsPart.split(";")) {
                        String t = token.trim();
                        if (t.isEmpty()) continue;
                        int eq = t.indexOf('=');
                        // Tokens with no '=' or with an empty key are skipped; keys are
                        // lowercased, values keep their case, and a repeated key keeps its last
                        // value.
                        if (eq <= 0) continue;
                        String k = t.substring(0, eq).trim().toLowerCase(java.util.Locale.ROOT);
                        String v = t.substring(eq + 1).trim();
                        mods.put(k, v);
                    }
                } else {
                    eid = rest;
                }
                // An id that ResourceLocation rejects throws into the outer catch, so nothing is
                // drawn.
                renderEntityIcon(guiGraphics, new ResourceLocation(eid), x, y, size, hovered, selected, mods);
                return;
            }
            // Texture prefix support: "texture:<namespace>:<path>" or "texture:<path>" (namespace defaults to minecraft)
            // e.g. "texture:gui/icons/my_icon" or "texture:modid:gui/icons/my_icon"
            if (icon.startsWith("texture:")) {
                String tex = icon.substring("texture:".length());
                String namespace = "minecraft";
                String path = tex;
                // The split limit of 2 keeps any further colons in the path. Example:
                // "texture:modid:gui/icons/a" becomes modid:textures/gui/icons/a.png, and
                // "texture:gui/x" becomes minecraft:textures/gui/x.png.
                if (tex.contains(":")) {
                    String[] parts = tex.split(":", 2);
                    namespace = parts[0];
                    path = parts[1];
                }
                // Avoid duplicate "textures/" prefix if user already provided it
                if (!path.startsWith("textures/")) {
                    path = "textures/" + path;
                }
                if (!path.endsWith(".png")) {
                    path = path + ".png";
                }
                ResourceLocation texture = new ResourceLocation(namespace, path);
                // size is passed for both the drawn size and the texture size.
                guiGraphics.m_280163_(texture, x, y, 0.0F, 0.0F, size, size, size, size);
                return;
            }
            ResourceLocation rl = new ResourceLocation(icon);
            Item item = BuiltInRegistries.f_257033_.m_7745_(rl);
            if (item != null) {
                ItemStack stack = new ItemStack(item);
                // Items are drawn at 16 px, so the scale is size / 16, floored at 0.125: size 32
                // gives 2.0, and size 1 gives 0.125.
                float scale = Math.max(0.125f, size / 16f);
                guiGraphics.m_280168_().m_85836_();
                // Drawing at 0,0 after moving to x,y makes the scale grow the item from the rect's
                // top-left corner.
                guiGraphics.m_280168_().m_252880_(x, y, 0);
                guiGraphics.m_280168_().m_85841_(scale, scale, 1f);
                guiGraphics.m_280480_(stack, 0, 0);
                guiGraphics.m_280168_().m_85849_();
            }
        } catch (Exception e) {
            // Safe-noop on any error
        }
    }

    /**
     * Gets or creates the entity, reads tunables from theme properties, lets string mods override
     * them, boosts the motion for hover and selection, fits the scale to the entity's bounds, and
     * draws it.
     */
    private static void renderEntityIcon(GuiGraphics guiGraphics, ResourceLocation entityId, int x, int y, int size, boolean hovered, boolean selected, java.util.Map<String, String> mods) {
        var mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc == null || mc.f_91073_ == null) return;
        // The reference comparison detects a level switch; the cached entities belonged to the
        // previous level.
        if (LAST_LEVEL != mc.f_91073_) {
            ENTITY_CACHE.clear();
            LAST_LEVEL = mc.f_91073_;
        }
        net.minecraft.world.entity.Entity entity = ENTITY_CACHE.get(entityId);
        if (entity == null) {
            net.minecraft.world.entity.EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(entityId);
            // An unknown type, a failed creation or a null entity returns without caching, so
            // creation is tried again on the next call.
            if (type == null) return;
            try {
                entity = type.m_20615_(mc.f_91073_);
            } catch (Throwable t) {
                return;
            }
            if (entity == null) return;
            // One instance is shared by every icon with the same id, so the yaw and pitch writes
            // below change that shared entity.
            ENTITY_CACHE.put(entityId, entity);
        }

        // Face toward viewer (simple): lock yaw so it looks toward camera; keep upright (pitch 0)
        if (entity instanceof net.minecraft.world.entity.LivingEntity living) {
            living.f_20883_ = 180f;
            living.f_20885_ = 180f;
            living.m_146922_(180f);
            living.m_146926_(0f);
        }

        // Resolve tunables from ThemeProperties
        double fit = org.braretec.questory.theme.property.ThemeProperties.ENTITY_ICON_BASE_FIT.get();
        double minS = org.braretec.questory.theme.property.ThemeProperties.ENTITY_ICON_MIN_SCALE.get();
        double maxS = org.braretec.questory.theme.property.ThemeProperties.ENTITY_ICON_MAX_SCALE.get();
        double spin = org.braretec.questory.theme.property.ThemeProperties.ENTITY_ICON_SPIN_SPEED.get();
        double bobAmp = org.braretec.questory.theme.property.ThemeProperties.ENTITY_ICON_BOB_AMPLITUDE.get();
        double bobSpeed = org.braretec.questory.theme.property.ThemeProperties.ENTITY_ICON_BOB_SPEED.get();

        // Allow overrides from string mods
        if (mods != null && !mods.isEmpty()) {
            fit = getDoubleMod(mods, "fit", fit);
            minS = getDoubleMod(mods, "min", minS);
            maxS = getDoubleMod(mods, "max", maxS);
            spin = getDoubleMod(mods, "spin", spin);
            bobAmp = getDoubleMod(mods, "bob", bobAmp);
            bobSpeed = getDoubleMod(mods, "bob_speed", bobSpeed);
        }

        // The boosts stack: hovered and selected together give spin ×2.25 and bob ×1.5625.
        if (hovered) { spin *= 1.5; bobAmp *= 1.25; }
        if (selected) { spin *= 1.5; bobAmp *= 1.25; }

        float bw = Math.max(0.6f, entity.m_20205_());
        float bh = Math.max(0.6f, entity.m_20206_());
        float maxDim = Math.max(bw, bh);
        // Example: size 32, fit 1.0, width 0.6 and height 1.95 give 32 / 1.95 ≈ 16.4, which is
        // then clamped into [minS, maxS].
        float targetScale = (float)((size * fit) / Math.max(0.1f, maxDim));
        targetScale = (float)net.minecraft.util.Mth.m_14008_(targetScale, minS, maxS);

        PoseStack pose = guiGraphics.m_280168_();
        pose.m_85836_();

        // Position: keep fully inside rect, center horizontally; spin/bob optional
        double t = (double)(mc.f_91073_.m_46467_() + mc.m_91296_()) * bobSpeed;
        // bob moves between -bobAmp and +bobAmp, and bobSpeed stretches or compresses its period;
        // a non-positive amplitude gives no bob.
        double bob = bobAmp > 0 ? Math.sin(t * 0.1D) * bobAmp : 0.0D;
        // The anchor is the horizontal centre, 90% of the way down the rect, raised by bob; for
        // size 32 at y 100 it lies at 128.8 - bob.
        pose.m_85837_(x + size / 2.0f, y + size * 0.90f - bob, 50.0F);

        pose.m_85841_(targetScale, targetScale, -targetScale);
        // Optional slow spin
        float ang = (float)(spin * (mc.f_91073_.m_46467_() % 360));
        if (spin != 0) {
            pose.m_252781_(com.mojang.math.Axis.f_252436_.m_252977_(ang));
        }
        // Fix upside-down by flipping around Z axis
        pose.m_252781_(com.mojang.math.Axis.f_252403_.m_252977_(180.0F));

        var dispatcher = mc.m_91290_();
        try { dispatcher.m_114468_(false); } catch (Throwable ignored) {}
        // Draw into the main buffer source and flush it right away
        var bufferSource = mc.m_91269_().m_110104_();
        try {
            // 15728880: full-bright packed light
            dispatcher.m_114384_(entity, 0.0, 0.0, 0.0, 0.0F, 1.0F, pose, bufferSource, 15728880);
            // The flush runs only when the draw call returned normally.
            bufferSource.m_109911_();
        } catch (Throwable ignored) {}
        try { dispatcher.m_114468_(true); } catch (Throwable ignored) {}

        pose.m_85849_();
    }

    /**
     * A missing, empty or unparsable value returns fallback; parsed values are clamped per key, so
     * "fit=5" gives 2.0 and "spin=-1" gives 0. The keys min and max are clamped separately, so min
     * may end up above max.
     */
    private static double getDoubleMod(java.util.Map<String, String> mods, String key, double fallback) {
        try {
            String v = mods.get(key);
            if (v == null || v.isEmpty()) return fallback;
            double d = Double.parseDouble(v);
            // Basic sane clamps
            return switch (key) {
                case "fit" -> net.minecraft.util.Mth.m_14008_(d, 0.1D, 2.0D);
                case "min", "max" -> net.minecraft.util.Mth.m_14008_(d, 0.1D, 200.0D);
                case "spin" -> net.minecraft.util.Mth.m_14008_(d, 0.0D, 20.0D);
                case "bob" -> net.minecraft.util.Mth.m_14008_(d, 0.0D, 16.0D);
                case "bob_speed" -> net.minecraft.util.Mth.m_14008_(d, 0.1D, 10.0D);
                default -> d;
            };
        } catch (Exception ignored) {
            return fallback;
        }
    }
}
