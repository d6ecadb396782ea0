/*
 * Flattens a GroupNode tree into indented section and group rows, or takes rows directly, then
 * draws them in a scrollable, sliding panel beside a fixed handle strip. Rows are built only in
 * rebuildFromTree, which runs when a tree is set or a section is clicked, so the count, label,
 * colour and icon providers must be in place before setGroupTree. Each section's open state comes
 * from expandedMap when the user has clicked it, otherwise from collapsedDefault. Each render call
 * recomputes height, width, hover-driven expansion and the slide offset before drawing. Clicks
 * toggle sections, pins and the panel state, or report a selected group key through OnSelect.
 */
package org.braretec.questory.client.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.braretec.questory.quest.GroupNode;
import org.braretec.questory.theme.property.ThemeProperties;

/**
 * Simple collapsible sidebar panel that renders a vertical list of group entries.
 * Supports toggling expanded/collapsed state via the handle on its left edge.
 */
public class SidebarPanel {

	/**
	 * One sidebar row. Section rows have key "section:" plus the section id and count 0. Group
	 * rows use the group key, and render shifts them 10 px per indent level. A null color means
	 * the themed text colour is used.
	 */
	public static class Entry {
		public final String key;
		public final Component label;
		public final int count;
		public final boolean isSection;
		public final int indent;
		public final Integer color;
		public final String icon;

		public Entry(String key, Component label, int count, boolean isSection, int indent, Integer color, String icon) {
			this.key = key;
			this.label = label;
			this.count = count;
			this.isSection = isSection;
			this.indent = indent;
			this.color = color;
			this.icon = icon;
		}
	}

	/**
	 * Called with the row key when a non-section row is clicked with any button other than
	 * right-click.
	 */
	public interface OnSelect {
		void onSelect(String groupKey);
	}

	/**
	 * Width is floored at 120 by the constructor and setBounds, and render resets width to the 120
	 * to 260 range. Height is overwritten on every render call.
	 */
	private int x, y, width, height;
	private boolean expanded = true;
	/**
	 * Pixel offset into the row list, kept by clampScroll between 0 and the row height total minus
	 * (height - 24).
	 */
	private int scroll = 0;
	private final int handleWidth = 12;
	/**
	 * Used by layout, hit testing and clamping alike. With scroll 0, a click 40 px below the list
	 * top gives index 40 / 18 = 2.
	 */
	private final int rowHeight = 18;

	private final List<Entry> entries = new ArrayList<>();
	private String selectedGroup = "";
	private OnSelect onSelect = null;
	private GroupNode groupTree;
	/**
	 * Section open state set by clicks. It takes precedence over collapsedDefault for any id it
	 * contains.
	 */
	private final Map<String, Boolean> expandedMap = new HashMap<>();
	/**
	 * Never null, because setCountProvider replaces null with this zero-returning default.
	 */
	private Function<String, Integer> countProvider = g -> 0;
	private Function<String, Component> labelProvider = null;
	private Function<String, Integer> colorProvider = null;
	private Function<String, String> groupIconProvider = null;
	private Function<String, Integer> rightBadgeProvider = null; // returns 0 none, 1 alert icon, 2 close icon
	/**
	 * Group keys that show a pin icon. Right-click toggles a key here and in ClientConfig.
	 */
	private final java.util.Set<String> pinned = new java.util.HashSet<>();

	// Last mouse position seen in render
	private int lastMouseX = -1;
	private int lastMouseY = -1;

	// Panel pinned state controls whether panel stays expanded when mouse leaves
	private boolean panelPinned = false;

	// Sections collapsed by default
	private final java.util.Set<String> collapsedDefault = new java.util.HashSet<>();

	// slide offset for smooth expand/collapse (negative = off-screen left)
	private int slide = 0;

	public SidebarPanel(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = Math.max(width, 120);
		this.height = height;
	}

	public void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = Math.max(width, 120);
		this.height = height;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
	public boolean isExpanded() { return expanded; }

	/**
	 * With width 150 this is 162 when expanded and 12 when collapsed. isInside and hover expansion
	 * rely on it.
	 */
	public int getOccupiedWidth() { return expanded ? handleWidth + width : handleWidth; }

	public int getHandleWidth() { return handleWidth; }

	/**
	 * Only a pinned panel reserves its full width. An unpinned panel reserves just the handle,
	 * even while expanded.
	 */
	public int getReservedWidth() { return panelPinned ? (expanded ? handleWidth + width : handleWidth) : handleWidth; }

	public void setSelectedGroup(String group) { this.selectedGroup = group; }
	public void setOnSelect(OnSelect onSelect) { this.onSelect = onSelect; }
	public void setCountProvider(Function<String, Integer> provider) { this.countProvider = provider == null ? g -> 0 : provider; }
	public void setPinned(Collection<String> groups) { pinned.clear(); if (groups != null) pinned.addAll(groups); }
	public void setPanelPinned(boolean pinned) { this.panelPinned = pinned; }
	public boolean isPanelPinned() { return panelPinned; }
	/**
	 * This only changes the default for sections missing from expandedMap, and the rows do not
	 * change until the next rebuildFromTree.
	 */
	public void setCollapsedSections(java.util.Collection<String> sections) { collapsedDefault.clear(); if (sections != null) collapsedDefault.addAll(sections); }
	/**
	 * Providers are read only while rows are built in addNode, so changing one does not affect
	 * rows that already exist.
	 */
	public void setGroupLabelProvider(Function<String, Component> resolver) { this.labelProvider = resolver; }
	public void setGroupColorProvider(Function<String, Integer> resolver) { this.colorProvider = resolver; }
	public void setGroupIconProvider(Function<String, String> resolver) { this.groupIconProvider = resolver; }
	public void setRightBadgeProvider(Function<String, Integer> resolver) { this.rightBadgeProvider = resolver; }

	/**
	 * With no texture, fills the area with the colour modifier unless it is null or 0. With a
	 * texture, tints it and tiles ts-sized pieces. Without a tile size, ts is min(w, h, 32). For
	 * example, w=100 and h=40 give ts=32, columns at 0/32/64/96 with the last one 4 px wide, and
	 * rows at 0/32 with the last one 8 px tall.
	 */
	private void drawIconBackground(GuiGraphics g, org.braretec.questory.theme.property.IconProperty prop, int x, int y, int w, int h) {
		if (prop == null) return;
		net.minecraft.resources.ResourceLocation rl = prop.getResourceLocation();
		Integer color = prop.getColorModifier();
		if (rl == null) {
			int argb = (color != null ? color : 0);
			if (argb != 0) g.m_280509_(x, y, x + w, y + h, argb);
			return;
		}
		if (color != null) {
			// Unpacks ARGB into 0..1 channels, so 0x80FF0000 gives a≈0.50, r=1, g=0, b=0.
			float a = ((color >>> 24) & 0xFF) / 255.0f;
			float r = ((color >>> 16) & 0xFF) / 255.0f;
			float gg = ((color >>> 8) & 0xFF) / 255.0f;
			float b = (color & 0xFF) / 255.0f;
			com.mojang.blaze3d.systems.RenderSystem.setShaderColor(r, gg, b, a);
		}
		Integer tile = prop.getTileSize();
		int ts = (tile != null && tile > 0) ? tile : Math.min(w, Math.min(h, 32));
		for (int yy = 0; yy < h; yy += ts) {
			for (int xx = 0; xx < w; xx += ts) {
				int bw = Math.min(ts, w - xx);
				int bh = Math.min(ts, h - yy);
				g.m_280163_(rl, x + xx, y + yy, 0f, 0f, bw, bh, ts, ts);
			}
		}
		// The shader colour is global, so it is reset to white to keep later draws untinted.
		if (color != null) com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
	}

	/**
	 * Draws the texture once, scaled to w×h. Without a texture it fills with the colour, and
	 * unlike drawIconBackground it also fills when that colour is 0.
	 */
	private void drawSmallIcon(GuiGraphics g, org.braretec.questory.theme.property.IconProperty prop, int x, int y, int w, int h) {
		if (prop == null) return;
		net.minecraft.resources.ResourceLocation rl = prop.getResourceLocation();
		Integer color = prop.getColorModifier();
		if (rl != null) {
			if (color != null) {
				float a = ((color >>> 24) & 0xFF) / 255.0f;
				float r = ((color >>> 16) & 0xFF) / 255.0f;
				float gg = ((color >>> 8) & 0xFF) / 255.0f;
				float b = (color & 0xFF) / 255.0f;
				com.mojang.blaze3d.systems.RenderSystem.setShaderColor(r, gg, b, a);
			}
			g.m_280163_(rl, x, y, 0f, 0f, w, h, w, h);
			if (color != null) com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
		} else {
			if (color != null) g.m_280509_(x, y, x + w, y + h, color);
		}
	}

	/**
	 * Copies the rows and sorts them by lower-cased label. rebuildFromTree clears the list, so
	 * these rows last only until the next tree rebuild or section click.
	 */
	public void setEntries(List<Entry> list) {
		entries.clear();
		entries.addAll(list);
		entries.sort(Comparator.comparing(e -> e.label.getString().toLowerCase()));
		clampScroll();
	}

	public void setGroupTree(GroupNode root) {
		this.groupTree = root;
		rebuildFromTree();
	}

	/**
	 * The root itself gets no row. Its children are sorted by order, then title, and each is added
	 * depth-first at indent 0. A null tree leaves the list empty. Clamping is needed because the
	 * list may have shrunk.
	 */
	private void rebuildFromTree() {
		entries.clear();
		if (groupTree != null) {
			List<GroupNode> top = new ArrayList<>(groupTree.getChildren());
			top.sort(java.util.Comparator.comparingInt(GroupNode::getOrder).thenComparing(GroupNode::getTitle));
			for (GroupNode n : top) addNode(n, 0);
		}
		clampScroll();
	}

	/**
	 * Adds a section row, then, if the section is open, its group rows (or one synthetic row when
	 * it has no groups) and its children, all at indent+1. For example, open A with groups x and y
	 * and a closed child B yields section:A, x, y, section:B. The id falls back to the title when
	 * it is null or empty.
	 */
	private void addNode(GroupNode node, int indent) {
		String id = (node.getId() != null && !node.getId().isEmpty()) ? node.getId() : node.getTitle();
		boolean exp = expandedMap.getOrDefault(id, !collapsedDefault.contains(id));
		// Section titles may contain minecraft formatting codes; strip them for display and matching
		String rawTitle = node.getTitle() == null ? "" : node.getTitle();
		String converted = TextFormatter.convertMinecraftCodesToTags(rawTitle);
		String plainTitle = TextFormatter.stripTags(converted);
		// Use color if provided in node; otherwise, if the title contains legacy color codes, grab the first full color
		Integer secColor = parseColor(node.getColor());
		if (secColor == null) {
			secColor = TextFormatter.firstArgbFromMinecraftCodes(rawTitle);
		}
		// The "section:" prefix lets mouseClicked and render recover the id by stripping it.
		entries.add(new Entry("section:" + id, Component.m_237113_(plainTitle), 0, true, indent, secColor, node.getIcon()));
		if (exp) {
			for (String g : node.getGroups()) {
				String gKey = normalizeKey(g);
				int cnt = countProvider.apply(gKey);
				// Falls back to the bare key when there is no provider or the provider returns
				// null.
				Component label = labelProvider != null ? labelProvider.apply(gKey) : Component.m_237113_(gKey);
				if (label == null) label = Component.m_237113_(gKey);
				Integer col = colorProvider != null ? colorProvider.apply(gKey) : null;
				String icon = groupIconProvider != null ? groupIconProvider.apply(gKey) : null;
				entries.add(new Entry(gKey, label, cnt, false, indent + 1, col, icon));
			}
			if (node.getGroups().isEmpty()) {
				// A section without groups still gets one row, keyed by its plain title, so it
				// stays selectable and countable.
				String synthKey = plainTitle;
				int cnt = countProvider.apply(synthKey);
				Component label = labelProvider != null ? labelProvider.apply(synthKey) : Component.m_237113_(synthKey);
				if (label == null) label = Component.m_237113_(synthKey);
				Integer col = colorProvider != null ? colorProvider.apply(synthKey) : null;
				String icon = groupIconProvider != null ? groupIconProvider.apply(synthKey) : null;
				entries.add(new Entry(synthKey, label, cnt, false, indent + 1, col, icon));
			}
			List<GroupNode> kids = new ArrayList<>(node.getChildren());
			kids.sort(java.util.Comparator.comparingInt(GroupNode::getOrder).thenComparing(GroupNode::getTitle));
			for (GroupNode c : kids) addNode(c, indent + 1);
		}
	}

	/**
	 * "#RRGGBB" (up to 7 characters) gets an opaque alpha, so "#FF0000" becomes 0xFFFF0000. Longer
	 * "#" values and "0x" values are taken as given, so "0x00FF00" keeps alpha 0. Any other form,
	 * or a parse failure, gives null. Parsing as long lets 8-digit values with a high alpha fit
	 * before the cast.
	 */
	private Integer parseColor(String c) {
		if (c == null || c.isEmpty()) return null;
		try {
			if (c.startsWith("#")) {
				int rgb = (int) Long.parseLong(c.substring(1), 16);
				return c.length() <= 7 ? (0xFF000000 | rgb) : rgb;
			}
			if (c.startsWith("0x") || c.startsWith("0X")) return (int) Long.parseLong(c.substring(2), 16);
		} catch (Exception ignored) {}
		return null;
	}

	/**
	 * 24 px of height are left out of the scrollable area. For example, 20 rows (360 px) with
	 * height 200 give a maximum of 184.
	 */
	private void clampScroll() {
		int maxScroll = Math.max(0, entries.size() * rowHeight - (height - 24));
		if (scroll < 0) scroll = 0;
		if (scroll > maxScroll) scroll = maxScroll;
	}

	/**
	 * Bounds are inclusive. Occupied width means a collapsed panel only catches the handle strip.
	 */
	private boolean isInside(int mx, int my) {
		return mx >= x && mx <= x + getOccupiedWidth() && my >= y && my <= y + height;
	}

	/**
	 * Returns false outside the panel or below the last row, so the screen can pass the event on.
	 * The handle strip takes right-click to toggle pinning and any other button to toggle
	 * expansion. Otherwise the clicked row is found from the mouse y plus scroll.
	 */
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		if (!isInside((int) mouseX, (int) mouseY)) {
			return false;
		}
		if (mouseX >= x && mouseX <= x + handleWidth) {
			if (button == 1) {
				// right-click on handle toggles panel pinned state
				panelPinned = !panelPinned;
				org.braretec.questory.client.ClientConfig.toggleChapterPanelPinned();
			} else {
				expanded = !expanded;
			}
			return true;
		}
		if (!expanded) return true;

		int listX = x + handleWidth + 6;
		int listY = y + 4;
		// With mouseY = y+54 and scroll 20, localY is 70 and the index is 70 / 18 = 3.
		int localY = (int) mouseY - listY + scroll;
		int index = localY / rowHeight;
		if (index < 0 || index >= entries.size()) {
			return false;
		}
		Entry e = entries.get(index);
		if (e.isSection) {
			String id = e.key.substring("section:".length());
			// Uses the same default as addNode and render, so the flip always matches what is
			// shown.
			boolean newState = !expandedMap.getOrDefault(id, !collapsedDefault.contains(id));
			expandedMap.put(id, newState);
			org.braretec.questory.client.ClientConfig.toggleSectionCollapsed(id);
			// A rebuild is required because opening or closing a section adds or removes its
			// descendant rows.
			rebuildFromTree();
		} else {
			if (button == 1) { // right-click toggles pin
				// The local set is updated at once so the pin shows on the next frame without
				// calling setPinned.
				if (pinned.contains(e.key)) pinned.remove(e.key); else pinned.add(e.key);
				org.braretec.questory.client.ClientConfig.togglePinned(e.key);
			} else if (onSelect != null) { // left-click selects group
				onSelect.onSelect(e.key);
			}
		}
		return true;
	}

	/**
	 * Turns formatting codes into tags and strips them. If the result is null or empty, the
	 * original key is kept. Null stays null.
	 */
	private String normalizeKey(String k) {
		if (k == null) return null;
		String conv = TextFormatter.convertMinecraftCodesToTags(k);
		String plain = TextFormatter.stripTags(conv);
		return (plain == null || plain.isEmpty()) ? k : plain;
	}

	private org.braretec.questory.quest.GroupNode findNodeById(String id) {
		if (groupTree == null) return null;
		return findNodeByIdRec(id, groupTree);
	}
	/**
	 * Depth-first search that checks the node itself before its children, using the same
	 * id-or-title rule as addNode.
	 */
	private org.braretec.questory.quest.GroupNode findNodeByIdRec(String id, GroupNode node) {
		if (node == null) return null;
		String nid = (node.getId() != null && !node.getId().isEmpty()) ? node.getId() : node.getTitle();
		if (id.equals(nid)) return node;
		for (GroupNode c : node.getChildren()) {
			GroupNode r = findNodeByIdRec(id, c);
			if (r != null) return r;
		}
		return null;
	}

	public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
		if (!isInside((int) mouseX, (int) mouseY) || !expanded) return false;
		// 12 px per wheel unit, and a positive delta moves toward the top. For example, delta 1
		// subtracts 12.
		scroll -= (int) (delta * 12);
		clampScroll();
		return true;
	}

	/**
	 * Updates layout state before drawing anything: the handle strip, the slid background, the
	 * grip and pin, the visible rows, then the scrollbar. Dragging on the scrollbar also changes
	 * scroll here.
	 */
	public void render(GuiGraphics g, Font font, int screenHeight, int mouseX, int mouseY) {
		// remember last mouse position
		this.lastMouseX = mouseX; this.lastMouseY = mouseY;
		// Fill the available height, leaving a 30px margin below the panel's top offset
		this.height = screenHeight - (this.y + 30);
		// Width: use configured preferred width based on content if expanded or pinned; minimum 120, maximum 260
		if (expanded || panelPinned) {
			int target = Math.max(120, Math.min(260, measurePreferredWidth(font)));
			this.width = target;
		}
		// Update expanded state from hover only when not pinned
		if (!panelPinned) {
			// The previous expanded state sets the occupied width. An expanded panel therefore
			// stays open while the mouse is anywhere over it, but a collapsed one opens only from
			// the handle.
			boolean over = (mouseX >= x && mouseX <= x + getOccupiedWidth()) && (mouseY >= y && mouseY <= y + height);
			this.expanded = over;
		}
		// animate slide toward target
		int targetSlide = expanded ? 0 : -width;
		// Moves at most 40 px per frame. Collapsing a 160 px panel goes 0, -40, -80, -120, -160
		// over four frames.
		if (slide < targetSlide) slide = Math.min(slide + 40, targetSlide);
		else if (slide > targetSlide) slide = Math.max(slide - 40, targetSlide);

		// handle always shows divider
		int handleRight = x + handleWidth;
		int handleColor = ThemeProperties.WIDGET_BORDER.get();
		g.m_280509_(x, y, handleRight, y + height, handleColor);
		// background panel area with slide
		int contentLeft = handleRight + slide;
		int contentWidth = width;
		// The background is drawn only while some of it still lies right of the handle.
		if (contentLeft + contentWidth > handleRight) {
			drawIconBackground(g, ThemeProperties.CHAPTER_PANEL_BACKGROUND, contentLeft, y, contentWidth, height);
		}

		// draw grip at top of handle
		int cx = x + handleWidth / 2;
		int cy = y + 12;
		// Two 2×6 white bars either side of the handle centre form the grip.
		g.m_280509_(cx - 3, cy - 3, cx - 1, cy + 3, 0xFFFFFFFF);
		g.m_280509_(cx + 1, cy - 3, cx + 3, cy + 3, 0xFFFFFFFF);

		// draw a pin icon indicating panel pinned state (small, under grip)
		try {
			org.braretec.questory.theme.property.IconProperty pinProp = panelPinned ? ThemeProperties.PIN_ICON_ON : ThemeProperties.PIN_ICON_OFF;
			drawSmallIcon(g, pinProp, x + 2, y + 18, 8, 8);
		} catch (Throwable ignored) {}

		// if fully off-screen, skip list rendering
		if (slide <= -width + 2) return;

		// content area rows (manually rendered below)
		int listLeft = handleRight + 2 + slide;
		// List edges shift with slide, so rows move with the background.
		int listRight = handleRight + width - 4 + slide;
		int listTop = y + 4;
		int listBottom = y + height - 4;

		int yOff = listTop - scroll;
		for (int i = 0; i < entries.size(); i++) {
			Entry e = entries.get(i);
			int rowTop = yOff + i * rowHeight;
			int rowBottom = rowTop + rowHeight - 2;
			// Only rows entirely outside the list area are skipped, so partly visible rows are
			// still drawn.
			if (rowBottom < listTop || rowTop > listBottom) continue;
			// hover/selection backgrounds
			boolean over = (mouseX >= listLeft && mouseX <= listRight && mouseY >= rowTop && mouseY <= rowBottom);
			// The selection highlight takes precedence over hover, and section rows are never
			// shown as selected.
			if (!e.isSection && e.key.equals(selectedGroup)) {
				drawIconBackground(g, ThemeProperties.CHAPTER_ROW_SELECTED, listLeft, rowTop, listRight - listLeft, rowBottom - rowTop);
			} else if (over) {
				// Use the themed hover background if one is set; otherwise a subtle translucent white fill
				if (ThemeProperties.CHAPTER_ROW_HOVER.getResourceLocation() == null && ThemeProperties.CHAPTER_ROW_HOVER.getColorModifier() == null) {
					g.m_280509_(listLeft, rowTop, listRight, rowBottom, 0x28FFFFFF);
				} else {
					drawIconBackground(g, ThemeProperties.CHAPTER_ROW_HOVER, listLeft, rowTop, listRight - listLeft, rowBottom - rowTop);
				}
			}
			// icon and text
			int textX = listLeft + 6 + e.indent * 10;
			if (e.isSection) {
				// toggle arrow icon
				org.braretec.questory.theme.property.IconProperty arr = expandedMap.getOrDefault(e.key.substring("section:".length()), !collapsedDefault.contains(e.key.substring("section:".length()))) ? ThemeProperties.SIDEBAR_ARROW_EXPANDED : ThemeProperties.SIDEBAR_ARROW_COLLAPSED;
				drawSmallIcon(g, arr, textX, rowTop + 4, 10, 10);
				textX += 12;
			}
			// draw section icon (if present) before text
			if (e.isSection && e.icon != null && !e.icon.isEmpty()) {
				// "ns:path" is split at the first colon, otherwise the minecraft namespace is
				// used, and "textures/" and ".png" are added if missing. For example,
				// "foo:items/star" becomes foo:textures/items/star.png. The icon is drawn only if
				// the resource exists, and any exception, such as an invalid path, just skips it.
				try {
					String ns = "minecraft";
					String path = e.icon;
					if (path.contains(":")) { String[] parts = path.split(":", 2); ns = parts[0]; path = parts[1]; }
					if (!path.startsWith("textures/")) path = "textures/" + path;
					if (!path.endsWith(".png")) path = path + ".png";
					net.minecraft.resources.ResourceLocation rl = new net.minecraft.resources.ResourceLocation(ns, path);
					net.minecraft.server.packs.resources.ResourceManager rm = net.minecraft.client.Minecraft.m_91087_().m_91098_();
					if (rm.m_213713_(rl).isPresent()) {
						int isz = 16;
						int ix = textX;
						int iy = rowTop + 1;
						g.m_280163_(rl, ix, iy, 0f, 0f, isz, isz, isz, isz);
						textX += isz + 4;
					}
				} catch (Throwable ignored) { }
			}
			if (!e.isSection) {
				// per-entry icon if defined
				if (e.icon != null && !e.icon.isEmpty()) {
					try {
						String ns = "minecraft";
						String path = e.icon;
						if (path.contains(":")) { String[] parts = path.split(":", 2); ns = parts[0]; path = parts[1]; }
						if (!path.startsWith("textures/")) path = "textures/" + path;
						if (!path.endsWith(".png")) path = path + ".png";
						net.minecraft.resources.ResourceLocation rl = new net.minecraft.resources.ResourceLocation(ns, path);
						net.minecraft.server.packs.resources.ResourceManager rm = net.minecraft.client.Minecraft.m_91087_().m_91098_();
						if (rm.m_213713_(rl).isPresent()) {
							// Group icons are 12 px against 16 px for sections, and the text moves
							// right by size plus 4.
							int isz = 12;
							int ix = textX;
							int iy = rowTop + 3;
							g.m_280163_(rl, ix, iy, 0f, 0f, isz, isz, isz, isz);
							textX += isz + 4;
						}
					} catch (Throwable ignored) { }
				}
			}
			// An entry colour always wins, and hover only changes the theme default.
			int color = (e.color != null)
				? e.color
				: (over ? ThemeProperties.HOVER_TEXT_COLOR.get() : ThemeProperties.TEXT_COLOR.get());
			// pin indicator before text for non-section entries
			if (!e.isSection && pinned.contains(e.key)) {
				try {
					drawSmallIcon(g, ThemeProperties.PIN_ICON_ON, textX, rowTop + 3, 10, 10);
					textX += 12;
				} catch (Throwable ignored) { }
			}
			// label text
			String txt;
			if (e.isSection) {
				txt = e.label.getString();
			} else {
				String base = e.label.getString();
				if (e.key.equals(selectedGroup)) base += " \u25c0"; // mark active group
				// The marker comes before the count, so a selected group reads like "Mining ◀
				// (3)".
				txt = showCounts ? (base + " (" + e.count + ")") : base;
			}
			g.m_280056_(font, txt, textX, rowTop + 4, color, false);
			// right-side badge icons for non-section entries (0 none, 1 alert, 2 close)
			if (!e.isSection && rightBadgeProvider != null) {
				int badge = 0;
				// Negative values and provider exceptions mean no badge. Only 1 and 2 draw
				// anything.
				try { badge = Math.max(0, rightBadgeProvider.apply(e.key)); } catch (Throwable ignored) {}
				int iconSize = 10;
				int ix = listRight - iconSize - 2;
				if (badge == 1) {
					drawSmallIcon(g, ThemeProperties.ALERT_ICON, ix, rowTop + 3, iconSize, iconSize);
				} else if (badge == 2) {
					drawSmallIcon(g, ThemeProperties.CLOSE_ICON, ix, rowTop + 3, iconSize, iconSize);
				}
			}
		}

		// Scroll bar for group list (drawn over rows)
		int contentHeight = entries.size() * rowHeight;
		int visible = (listBottom - listTop);
		if (contentHeight > visible) {
			int sbW = 6; int sbLeft = listRight - sbW; int sbTop = listTop;
			drawIconBackground(g, ThemeProperties.SCROLL_BAR_BACKGROUND, sbLeft, sbTop, sbW, visible);
			// The thumb is proportional with an 8 px minimum. Visible 192 and content 360 give a
			// thumb of 102. With maxScroll 168 and scroll 84, the thumb sits 84 × 90 / 168 = 45 px
			// down.
			int thumbH = Math.max(8, visible * visible / contentHeight);
			int maxScroll = contentHeight - visible;
			int thumbY = sbTop + (maxScroll > 0 ? (scroll * (visible - thumbH) / maxScroll) : 0);
			drawIconBackground(g, ThemeProperties.SCROLL_BAR, sbLeft, thumbY, sbW, thumbH);
			// drag support: jump scroll to the mouse position while the left button is held over the bar
			if (mouseX >= sbLeft && mouseX <= sbLeft + sbW && mouseY >= sbTop && mouseY <= sbTop + visible && net.minecraft.client.Minecraft.m_91087_().f_91067_.m_91560_()) {
				int relY = mouseY - sbTop;
				// Maps the pointer position linearly to scroll, so relY 96 of 192 gives 96 × 168 /
				// 192 = 84. The long cast keeps the product from overflowing.
				int newScroll = (int)((long)relY * maxScroll / Math.max(1, visible));
				scroll = Math.max(0, Math.min(maxScroll, newScroll));
			}
		}
	}

	// Measure a good width based on longest entry label/section title plus icons and counts
	private int measurePreferredWidth(Font font) {
		// Takes the widest row's text plus its padding and icon allowances, then adds 18. For
		// example, an indent-1 group 80 px wide that is pinned, has an icon and has a badge
		// provider: 80 + 6 + 10 + 12 + 16 + 12 = 136, giving 154.
		int max = 0;
		for (Entry e : entries) {
			String text = e.label.getString();
			if (!e.isSection && showCounts) text = text + " (" + e.count + ")";
			int base = font.m_92895_(text);
			// account for indent, toggle arrow, pin, icon, paddings
			int extra = 6 + e.indent * 10; // left padding + indent
			if (e.isSection) extra += 12; // arrow
			if (!e.isSection) {
				if (pinned.contains(e.key)) extra += 12; // pin icon and space
				if (e.icon != null && !e.icon.isEmpty()) extra += 16; // icon + padding
				if (rightBadgeProvider != null) extra += 12; // reserve 10px + gap for badge
			}
			max = Math.max(max, base + extra);
		}
		// add margins for scrollbar and safety
		return max + 18;
	}

	// Whether entry counts are shown in labels
	private boolean showCounts = true;
	/**
	 * Both the label text and the width measurement read this on every frame, so no row rebuild is
	 * needed.
	 */
	public void setShowCounts(boolean show) { this.showCounts = show; }
}
