package org.braretec.questory.client.gui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.questory.client.ClientQuestManager;
import org.braretec.questory.client.UiScaleUtil;
import org.braretec.questory.client.gui.editor.AutoSaveManager;
import org.braretec.questory.client.gui.editor.CloseConfirmationDialog;
import org.braretec.questory.client.gui.editor.EditorNotification;
import org.braretec.questory.client.gui.editor.EditorSettingsScreen;
import org.braretec.questory.client.gui.editor.EditorStateManager;
import org.braretec.questory.client.gui.editor.EditorStatusBar;
import org.braretec.questory.client.gui.editor.ManagedEditor;
import org.braretec.questory.client.gui.editor.UnsavedChangesCache;
import org.braretec.questory.network.ChapterDataUpdateRequestPacket;
import org.braretec.questory.network.NetworkManager;
import org.braretec.questory.quest.ChapterData;

/**
 * Chapter art editor with sidebar chapter list and tabbed content:
 * General / Defaults / Images / Quest Links / Preview.
 * 
 * Implements ManagedEditor for unified unsaved changes management.
 */
public class ChapterArtEditorScreen extends Screen implements ManagedEditor<ChapterData> {
	
	/**
	 * Pretty printing applies to both the save payload and the clone round trip.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	
	// Layout constants
	private static final int SIDEBAR_W = 240;
	private static final int TAB_H = 24;
	private static final int HEADER_H = 32;
	private static final int FOOTER_H = 36;
	private static final int PAD = 8;
	
	// Reference to the parent screen
	private final Screen parent;
	
	// Working copy of the chapter
	private ChapterData workingChapter;
	private String originalId;
	
	// Unsaved changes management
	private final EditorStateManager<ChapterData> stateManager;
	private final UnsavedChangesCache<ChapterData> unsavedCache;
	private final AutoSaveManager autoSaveManager;
	
	// Tabs
	private enum Tab { GENERAL, DEFAULTS, IMAGES, QUEST_LINKS, PREVIEW }
	private Tab activeTab = Tab.GENERAL;
	
	// Widgets
	private EditBox searchBox;
	private List<ChapterData> filtered = new ArrayList<>();
	private int listScroll = 0;
	
	// Tab panels
	private ChapterGeneralTabPanel generalTab;
	private ChapterDefaultsTabPanel defaultsTab;
	private ChapterImagesTabPanel imagesTab;
	private ChapterLinksTabPanel linksTab;
	private ChapterPreviewTabPanel previewTab;
	
	// Buttons
	private Button tabGeneralBtn, tabDefaultsBtn, tabImagesBtn, tabLinksBtn, tabPreviewBtn;
	private Button newBtn, saveBtn, closeBtn, settingsBtn;
	
	// Status bar
	private EditorStatusBar statusBar;

	public ChapterArtEditorScreen(Screen parent) {
		super(Component.m_237113_("Chapter Art Editor"));
		this.parent = parent;
		this.stateManager = new EditorStateManager<>(this::cloneChapter, ChapterData::getId);
		this.unsavedCache = new UnsavedChangesCache<>(50);
		this.autoSaveManager = AutoSaveManager.getInstance();
	}
	
	// ═══════════════════════════════════════════════════════════════════════════
	// Accessors for tab panels
	// ═══════════════════════════════════════════════════════════════════════════
	
	public Font getFont() {
		return this.f_96547_;
	}
	
	public Minecraft getMinecraft() {
		return this.f_96541_;
	}
	
	// ═══════════════════════════════════════════════════════════════════════════
	// ManagedEditor<ChapterData> Implementation
	// ═══════════════════════════════════════════════════════════════════════════
	
	@Override
	public EditorStateManager<ChapterData> getStateManager() {
		return stateManager;
	}
	
	@Override
	public void saveEntity(ChapterData chapter) {
		// A null chapter sends nothing and leaves the status unchanged.
		if (chapter == null) return;
		
		try {
			// Serialize and send to the server
			JsonObject json = chapter.toJson();
			String payload = GSON.toJson(json);
			NetworkManager.sendToServer(new ChapterDataUpdateRequestPacket(payload));
			
			// Update status
			if (statusBar != null) {
				statusBar.setSuccess("Chapter saved successfully: " + chapter.getId());
			}
			EditorNotification.success("Chapter saved: " + chapter.getId());
			
			// Update original ID and mark clean only when the saved chapter is the open one
			if (chapter.getId().equals(stateManager.getEntityId())) {
				originalId = chapter.getId();
				stateManager.markClean();
			}
			unsavedCache.remove(chapter.getId());
			
		} catch (Exception e) {
			// Show error
			List<String> errorDetails = new ArrayList<>();
			// For an exception without a message, the text reads "Save failed: null".
			errorDetails.add(e.getMessage());
			if (e.getCause() != null) {
				errorDetails.add("Cause: " + e.getCause().getMessage());
			}
			
			if (statusBar != null) {
				statusBar.setError("Save failed: " + e.getMessage(), errorDetails);
			}
			EditorNotification.error("Save failed: " + e.getMessage());
		}
	}
	
	@Override
	public void autoSaveEntity(ChapterData chapter) {
		if (chapter == null) return;
		// Auto-save only caches locally and never sends a packet. A clean chapter is not cached.
		if (stateManager.hasUnsavedChanges()) {
			// Add to cache instead of server save
			unsavedCache.put(chapter.getId(), chapter, getEntityDisplayName(chapter));
		}
	}
	
	@Override
	public String getEntityDisplayName(ChapterData chapter) {
		if (chapter == null) return "Unknown Chapter";
		String title = chapter.getTitle();
		// A null or empty title falls back to the chapter id.
		return (title != null && !title.isEmpty()) ? title : chapter.getId();
	}
	
	/**
	 * Creates a deep copy of a chapter using JSON serialization.
	 */
	private ChapterData cloneChapter(ChapterData chapter) {
		if (chapter == null) return null;
		try {
			// Round-tripping through a JSON string means the copy is built from a freshly parsed
			// tree and shares no JsonObject with the source.
			JsonObject json = chapter.toJson();
			String jsonStr = GSON.toJson(json);
			JsonObject clonedJson = GSON.fromJson(jsonStr, JsonObject.class);
			return ChapterData.fromJson(clonedJson);
		} catch (Exception e) {
			System.err.println("[ChapterEditor] Failed to clone chapter: " + e.getMessage());
			return chapter; // Fallback to reference (dangerous but prevents crash)
		}
	}

	@Override
	protected void m_7856_() {
		super.m_7856_();
		
		// Warn if UI scale isn't 1x
		UiScaleUtil.warnIfEditorScaleNotOne(this, "chapter_editor");
		
		// Register with auto-save manager
		autoSaveManager.register(getEditorId(), () -> {
			// The callback does nothing until a chapter is loaded and dirty.
			if (stateManager.isLoaded() && stateManager.hasUnsavedChanges()) {
				autoSaveEntity(stateManager.getWorkingCopy());
			}
		});
		
		// Left search box
		this.searchBox = new EditBox(this.f_96547_, PAD, PAD, SIDEBAR_W - 16, 18, Component.m_237113_("Search"));
		this.searchBox.m_257771_(Component.m_237113_("Search chapters..."));
		this.m_142416_(this.searchBox);

		// Top tabs (horizontal)
		int tabX = SIDEBAR_W + PAD;
		int tabY = PAD;
		// Each tab is 85 wide with a 2 px gap, and Quest Links is 105 wide, so the next tab
		// advances 107. Example: from x 248 the tabs start at 248, 335, 422, 509 and 616.
		int tabW = 85;
		this.tabGeneralBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("General"), b -> switchTab(Tab.GENERAL))
			.m_252987_(tabX, tabY, tabW, 22).m_253136_());
		tabX += tabW + 2;
		this.tabDefaultsBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("Defaults"), b -> switchTab(Tab.DEFAULTS))
			.m_252987_(tabX, tabY, tabW, 22).m_253136_());
		tabX += tabW + 2;
		this.tabImagesBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("Images"), b -> switchTab(Tab.IMAGES))
			.m_252987_(tabX, tabY, tabW, 22).m_253136_());
		tabX += tabW + 2;
		this.tabLinksBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("Quest Links"), b -> switchTab(Tab.QUEST_LINKS))
			.m_252987_(tabX, tabY, tabW + 20, 22).m_253136_());
		tabX += tabW + 22;
		this.tabPreviewBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("Preview"), b -> switchTab(Tab.PREVIEW))
			.m_252987_(tabX, tabY, tabW, 22).m_253136_());

		// Bottom actions
		int footerY = this.f_96544_ - FOOTER_H + 8;
		int btnX = SIDEBAR_W + PAD;
		this.newBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("New"), b -> createNew())
			.m_252987_(btnX, footerY, 60, 20).m_253136_());
		// 60 px button plus a 4 px gap.
		btnX += 64;
		this.saveBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("Save"), b -> save())
			.m_252987_(btnX, footerY, 60, 20).m_253136_());
		btnX += 64;
		// Settings button
		this.settingsBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("⚙"), b -> openSettings())
			.m_252987_(btnX, footerY, 20, 20).m_253136_());
		
		// Close button on far right
		int closeX = this.f_96543_ - PAD - 60;
		this.closeBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("Close"), b -> this.m_7379_())
			.m_252987_(closeX, footerY, 60, 20).m_253136_());
		
		// Status bar at bottom
		int statusY = this.f_96544_ - FOOTER_H - 30;
		int statusX = SIDEBAR_W + PAD;
		int statusW = this.f_96543_ - statusX - PAD;
		this.statusBar = new EditorStatusBar(statusX, statusY, statusW);

		// Initialize tab panels
		initTabPanels();

		// Load list & select initial
		reloadChapterList();
		
		// Restore working state if we have one
		if (workingChapter != null && stateManager.isLoaded()) {
			// Already have state, just reload tab from existing chapter
			loadTabFromChapter();
		} else if (workingChapter != null) {
			// Have a working chapter but no state
			stateManager.load(workingChapter);
			originalId = workingChapter.getId();
			loadTabFromChapter();
		} else if (!filtered.isEmpty()) {
			selectChapter(filtered.get(0));
		} else {
			// With no chapters at all, a new one is created, so workingChapter is set once setup
			// finishes.
			createNew();
		}
	}
	
	/**
	 * Initializes all tab panel components.
	 */
	private void initTabPanels() {
		// Example: for a 640x360 screen the content area is x 248, y 40, 384 wide and 360 - 40 -
		// 36 - 8 = 276 high.
		int contentX = SIDEBAR_W + PAD;
		int contentY = HEADER_H + PAD;
		int contentW = this.f_96543_ - contentX - PAD;
		int contentH = this.f_96544_ - contentY - FOOTER_H - PAD;
		
		this.generalTab = new ChapterGeneralTabPanel(this, contentX, contentY, contentW, contentH);
		this.defaultsTab = new ChapterDefaultsTabPanel(this, contentX, contentY, contentW, contentH);
		this.imagesTab = new ChapterImagesTabPanel(this, contentX, contentY, contentW, contentH);
		this.linksTab = new ChapterLinksTabPanel(this, contentX, contentY, contentW, contentH);
		this.previewTab = new ChapterPreviewTabPanel(this, contentX, contentY, contentW, contentH);
	}

	private void switchTab(Tab tab) {
		// Re-clicking the active tab does nothing, so it neither rewrites nor dirties the chapter.
		if (activeTab == tab) return;
		
		// Save current tab to working chapter
		saveCurrentTabToChapter();
		
		// Switch to new tab
		activeTab = tab;
		loadTabFromChapter();
	}
	
	/**
	 * Saves the current tab's data to the working chapter.
	 */
	public void saveCurrentTabToChapter() {
		if (workingChapter == null || !stateManager.isLoaded()) return;
		
		switch (activeTab) {
			case GENERAL -> generalTab.saveToChapter(workingChapter);
			case DEFAULTS -> defaultsTab.saveToChapter(workingChapter);
			case IMAGES -> imagesTab.saveToChapter(workingChapter);
			case QUEST_LINKS -> linksTab.saveToChapter(workingChapter);
			case PREVIEW -> { /* Preview doesn't modify chapter data */ }
		}
		
		// Mark state as dirty and update working copy
		stateManager.markDirty();
		stateManager.setWorkingCopy(workingChapter);
	}
	
	/**
	 * Loads the current tab's data from the working chapter.
	 */
	private void loadTabFromChapter() {
		if (workingChapter == null) return;
		
		switch (activeTab) {
			case GENERAL -> generalTab.loadFromChapter(workingChapter);
			case DEFAULTS -> defaultsTab.loadFromChapter(workingChapter);
			case IMAGES -> imagesTab.loadFromChapter(workingChapter);
			case QUEST_LINKS -> linksTab.loadFromChapter(workingChapter);
			case PREVIEW -> previewTab.loadFromChapter(workingChapter);
		}
	}

	private void reloadChapterList() {
		String query = this.searchBox.m_94155_().trim().toLowerCase();
		List<ChapterData> all = new ArrayList<>(ClientQuestManager.getInstance().getAllChapters());
		// The list is sorted case-insensitively by title, and the filter then matches the query as
		// a substring of the id or the title. A chapter with a null title would throw here.
		all.sort((a, b) -> a.getTitle().compareToIgnoreCase(b.getTitle()));
		if (query.isEmpty()) {
			this.filtered = all;
		} else {
			this.filtered = all.stream().filter(ch -> ch.getId().toLowerCase().contains(query) || ch.getTitle().toLowerCase().contains(query)).collect(Collectors.toList());
		}
	}

	private void selectChapter(ChapterData chapter) {
		// Cache current working copy if it has unsaved changes
		if (stateManager.isLoaded() && stateManager.hasUnsavedChanges()) {
			// Save current tab data first
			saveCurrentTabToChapter();
			// The previous chapter's edits are cached under its own id before the new one is
			// loaded, so switching away keeps them.
			unsavedCache.put(
				stateManager.getEntityId(),
				stateManager.getWorkingCopy(),
				stateManager.getChangedFields(),
				getEntityDisplayName(stateManager.getWorkingCopy())
			);
		}
		
		// Check if we have cached changes for this chapter
		Optional<UnsavedChangesCache.CacheEntry<ChapterData>> cached = unsavedCache.get(chapter.getId());
		// A cached entry wins over the list copy, so reopening a chapter shows its unsaved edits
		// rather than the server's version.
		if (cached.isPresent()) {
			// Restore from cache
			this.workingChapter = cached.get().getEntity();
			stateManager.load(workingChapter);
			stateManager.markDirty(); // Still has unsaved changes
		} else {
			// Load fresh copy
			this.workingChapter = cloneChapter(chapter);
			stateManager.load(workingChapter);
		}
		
		this.originalId = chapter.getId();
		loadTabFromChapter();
	}

	private void createNew() {
		// Cache current working copy if it has unsaved changes
		if (stateManager.isLoaded() && stateManager.hasUnsavedChanges()) {
			saveCurrentTabToChapter();
			unsavedCache.put(
				stateManager.getEntityId(),
				stateManager.getWorkingCopy(),
				stateManager.getChangedFields(),
				getEntityDisplayName(stateManager.getWorkingCopy())
			);
		}
		
		// The id is unique only per millisecond of creation time. The chapter starts dirty and
		// only reaches the server on Save.
		ChapterData newChapter = new ChapterData("chapter_" + System.currentTimeMillis(), "New Chapter");
		this.workingChapter = newChapter;
		stateManager.load(newChapter);
		stateManager.markDirty(); // New chapter is dirty by default
		// Cleared because this chapter did not come from the chapter list.
		this.originalId = null;
		this.activeTab = Tab.GENERAL;
		loadTabFromChapter();
	}

	private void save() {
		if (workingChapter == null || !stateManager.isLoaded()) return;
		
		// Save current tab data to working chapter
		saveCurrentTabToChapter();
		
		// Use the entity save method
		saveEntity(stateManager.getWorkingCopy());
		
		// Clear focus
		this.m_7522_(null);
	}

	@Override
	public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		this.m_280273_(g);

		// Draw left sidebar background
		g.m_280509_(0, 0, SIDEBAR_W, this.f_96544_, 0xD0101010);
		
		// Draw unsaved changes indicator at top of sidebar
		int unsavedCount = unsavedCache.size();
		// The open chapter counts once: it is added only when it is dirty and not already among
		// the cached entries.
		if (stateManager.isLoaded() && stateManager.hasUnsavedChanges() && !unsavedCache.contains(stateManager.getEntityId())) {
			unsavedCount++;
		}
		if (unsavedCount > 0) {
			String unsavedText = "(" + unsavedCount + " unsaved)";
			int textX = PAD + 2;
			int textY = HEADER_H + 4;
			g.m_280488_(this.f_96547_, unsavedText, textX, textY, 0xFFFFAA00);
		}
		
		// Draw auto-save status in top right of sidebar
		if (autoSaveManager.isEnabled()) {
			String status = autoSaveManager.getStatusString();
			int statusW = this.f_96547_.m_92895_(status);
			int statusX = SIDEBAR_W - PAD - statusW;
			int statusY = HEADER_H + 18;
			g.m_280488_(this.f_96547_, status, statusX, statusY, 0xFF888888);
		}
		
		// Draw chapter list frame below search
	int listTop = HEADER_H;
	int listBottom = (this.f_96544_ - PAD);
		g.m_280509_(PAD, listTop, SIDEBAR_W - PAD, listBottom, 0xE0202020);
		renderChapterList(g, mouseX, mouseY);

		// Right content area frame with tab bar space
		int contentX = SIDEBAR_W + PAD;
		int contentY = HEADER_H + PAD;
		int contentW = this.f_96543_ - contentX - PAD;
		int contentH = this.f_96544_ - contentY - FOOTER_H - PAD;
		g.m_280509_(contentX, contentY, contentX + contentW, contentY + contentH, 0xE0181818);

		// Delegate to render active tab panel
		renderActiveTab(g, mouseX, mouseY, partialTick);

		// Widgets
		super.m_88315_(g, mouseX, mouseY, partialTick);
		
		// Render status bar (on top of other content)
		if (statusBar != null) {
			statusBar.render(g, this.f_96547_, mouseX, mouseY);
		}
		
		// Render editor notifications
		EditorNotification.render(g, this.f_96543_, this.f_96544_);
		
		// Title
		g.m_280430_(this.f_96547_, this.f_96539_, SIDEBAR_W + PAD, -4, 0xFFFFFFFF);
	}

	private void renderChapterList(GuiGraphics g, int mouseX, int mouseY) {
		// The list is rebuilt from the manager and the search text on every frame, so typing in
		// the search box filters the list without any change listener.
		reloadChapterList();
		int listX = PAD;
		int listTop = HEADER_H;
		int listW = SIDEBAR_W - PAD * 2;
		int listBottom = (this.f_96544_ - PAD);
		// Clip list items to the list frame
		g.m_280588_(listX, listTop, listX + listW, listBottom);
		// Render list items
		int y = listTop + 2;
		int lineH = 16;
		int maxLines = Math.max(1, (listBottom - listTop) / lineH);
		// This keeps the first visible row in [0, size - maxLines]. Example: height 360 gives a
		// list from 32 to 352, 320 / 16 = 20 lines, and 25 chapters allow scroll 0..5.
		listScroll = Math.max(0, Math.min(listScroll, Math.max(0, filtered.size() - maxLines)));
		for (int i = 0; i < Math.min(maxLines, filtered.size() - listScroll); i++) {
			ChapterData ch = filtered.get(listScroll + i);
			int ty = y + i * lineH;
			boolean selected = workingChapter != null && workingChapter.getId().equals(ch.getId());
			boolean hover = mouseX >= listX && mouseX <= listX + listW && mouseY >= ty && mouseY < ty + lineH;
			
			// Check if this chapter has unsaved changes
			boolean hasUnsavedChanges = unsavedCache.contains(ch.getId()) || (selected && stateManager.hasUnsavedChanges());
			
			if (selected) g.m_280509_(listX, ty - 1, listX + listW, ty + lineH - 1, 0xFF3A5A7A);
			else if (hover) g.m_280509_(listX, ty - 1, listX + listW, ty + lineH - 1, 0xFF2A2A2A);
			
			String label = ch.getTitle();
			// Add unsaved indicator
			if (hasUnsavedChanges) {
				label = "* " + label;
			}
			
			// Truncate if needed
			if (this.f_96547_.m_92895_(label) > listW - 4) {
				// The title is cut to listW - 10 pixels before "..." is appended, so the result
				// fits the listW - 4 limit.
				label = this.f_96547_.m_92834_(label, listW -10) + "...";
			}
			
			// Color based on unsaved status
			int color = hasUnsavedChanges ? 0xFFFFAA00 : 0xFFFFFFFF;
			g.m_280488_(this.f_96547_, label, listX + 2, ty, color);
		}
		// This closes the clipping region opened before the loop; the two calls must stay paired.
		g.m_280618_();
	}
	
	/**
	 * Renders the currently active tab's content.
	 */
	private void renderActiveTab(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		switch (activeTab) {
			case GENERAL -> generalTab.render(g, mouseX, mouseY, partialTick);
			case DEFAULTS -> defaultsTab.render(g, mouseX, mouseY, partialTick);
			case IMAGES -> imagesTab.render(g, mouseX, mouseY, partialTick);
			case QUEST_LINKS -> linksTab.render(g, mouseX, mouseY, partialTick);
			case PREVIEW -> previewTab.render(g, mouseX, mouseY, partialTick);
		}
	}

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		// Check widgets first (tabs, buttons, search box)
		if (super.m_6375_(mouseX, mouseY, button)) return true;
		
		// Let active tab panel handle the click
		boolean tabHandled = switch (activeTab) {
			case GENERAL -> generalTab.mouseClicked(mouseX, mouseY, button);
			case DEFAULTS -> defaultsTab.mouseClicked(mouseX, mouseY, button);
			case IMAGES -> imagesTab.mouseClicked(mouseX, mouseY, button);
			case QUEST_LINKS -> linksTab.mouseClicked(mouseX, mouseY, button);
			case PREVIEW -> previewTab.mouseClicked(mouseX, mouseY, button);
		};
		if (tabHandled) {
			// Blur search box so keyboard input goes to tab
			this.m_7522_(null);
			return true;
		}
		
		// Check status bar expansion toggle
		if (statusBar != null && statusBar.mouseClicked(mouseX, mouseY, button)) {
			return true;
		}
		
	// Chapter list click
	int listX = PAD;
	int listTop = HEADER_H;
	int listW = SIDEBAR_W - PAD * 2;
	int listBottom = (this.f_96544_ - PAD);
		if (mouseX >= listX && mouseX <= listX + listW && mouseY >= listTop && mouseY < listBottom) {
			// The 2 px offset matches the first row drawn at listTop + 2. Java division truncates
			// toward zero, so clicks in those top 2 px (relY -2 or -1) still give row 0.
			int relY = (int)mouseY - listTop - 2;
			int idx = listScroll + (relY / 16);
			if (idx >= 0 && idx < filtered.size()) {
				selectChapter(filtered.get(idx));
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean m_6050_(double mouseX, double mouseY, double delta) {
		// Sidebar list scroll
	int listX = PAD;
	int listTop = HEADER_H;
	int listW = SIDEBAR_W - PAD * 2;
	int listBottom = (this.f_96544_ - PAD);
		if (mouseX >= listX && mouseX <= listX + listW && mouseY >= listTop && mouseY < listBottom) {
			// This moves 3 rows per wheel notch and only clamps at 0 here. The upper bound is
			// applied by renderChapterList on the next frame.
			listScroll = (int)Math.max(0, listScroll - Math.signum(delta) * 3);
			return true;
		}
		
		// Active tab scroll is handled by panel
		boolean tabHandled = switch (activeTab) {
			case GENERAL -> generalTab.mouseScrolled(mouseX, mouseY, delta);
			case DEFAULTS -> defaultsTab.mouseScrolled(mouseX, mouseY, delta);
			case IMAGES -> imagesTab.mouseScrolled(mouseX, mouseY, delta);
			case QUEST_LINKS -> linksTab.mouseScrolled(mouseX, mouseY, delta);
			case PREVIEW -> previewTab.mouseScrolled(mouseX, mouseY, delta);
		};
		if (tabHandled) return true;
		
		return super.m_6050_(mouseX, mouseY, delta);
	}

	@Override
	public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		// ESC dismisses editor notifications
		if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
			EditorNotification.clear();
			if (statusBar != null) {
				statusBar.clear();
			}
		}
		
		// ENTER is consumed while an input field is focused
		if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER) {
			boolean anyFieldFocused = switch (activeTab) {
				case GENERAL -> generalTab.getFields().stream().anyMatch(EditBox::m_93696_);
				case DEFAULTS -> defaultsTab.getFields().stream().anyMatch(EditBox::m_93696_);
				case IMAGES -> imagesTab.getFields().stream().anyMatch(EditBox::m_93696_);
				case QUEST_LINKS -> linksTab.getFields().stream().anyMatch(EditBox::m_93696_);
				case PREVIEW -> false; // Preview has no text fields
			};
			if (anyFieldFocused) {
				return true; // Consume event without blurring
			}
		}
		
		// SPACE goes straight to the default screen handling while an input field is focused
		if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE) {
			boolean anyFieldFocused = switch (activeTab) {
				case GENERAL -> generalTab.getFields().stream().anyMatch(EditBox::m_93696_);
				case DEFAULTS -> defaultsTab.getFields().stream().anyMatch(EditBox::m_93696_);
				case IMAGES -> imagesTab.getFields().stream().anyMatch(EditBox::m_93696_);
				case QUEST_LINKS -> linksTab.getFields().stream().anyMatch(EditBox::m_93696_);
				case PREVIEW -> false; // Preview has no text fields
			};
			if (anyFieldFocused) {
				return super.m_7933_(keyCode, scanCode, modifiers);
			}
		}
		
		// Let the active tab's fields handle key events
		boolean tabHandled = switch (activeTab) {
			// anyMatch stops at the first field that handles the key, so later fields never see
			// it.
			case GENERAL -> generalTab.getFields().stream().anyMatch(f -> f.m_7933_(keyCode, scanCode, modifiers));
			case DEFAULTS -> defaultsTab.getFields().stream().anyMatch(f -> f.m_7933_(keyCode, scanCode, modifiers));
			case IMAGES -> imagesTab.getFields().stream().anyMatch(f -> f.m_7933_(keyCode, scanCode, modifiers));
			case QUEST_LINKS -> linksTab.getFields().stream().anyMatch(f -> f.m_7933_(keyCode, scanCode, modifiers));
			case PREVIEW -> false; // Preview has no text fields
		};
		if (tabHandled) return true;
		
		return super.m_7933_(keyCode, scanCode, modifiers);
	}

	@Override
	public boolean m_5534_(char chr, int modifiers) {
		// Let the active tab's fields handle char input
		boolean tabHandled = switch (activeTab) {
			case GENERAL -> generalTab.getFields().stream().anyMatch(f -> f.m_5534_(chr, modifiers));
			case DEFAULTS -> defaultsTab.getFields().stream().anyMatch(f -> f.m_5534_(chr, modifiers));
			case IMAGES -> imagesTab.getFields().stream().anyMatch(f -> f.m_5534_(chr, modifiers));
			case QUEST_LINKS -> linksTab.getFields().stream().anyMatch(f -> f.m_5534_(chr, modifiers));
			case PREVIEW -> false; // Preview has no text fields
		};
		if (tabHandled) return true;
		
		return super.m_5534_(chr, modifiers);
	}
	
	/**
	 * Opens the editor settings screen.
	 */
	private void openSettings() {
		if (this.f_96541_ != null) {
			this.f_96541_.m_91152_(new EditorSettingsScreen(this));
		}
	}
	
	/**
	 * Shows a confirmation dialog on close if there are unsaved changes.
	 */
	@Override
	public void m_7379_() {
		// Closing directly requires both a clean open chapter and an empty cache; otherwise the
		// dialog decides.
		if (!stateManager.hasUnsavedChanges() && unsavedCache.isEmpty()) {
			// No unsaved changes, close normally
			autoSaveManager.unregister(getEditorId());
			if (this.f_96541_ != null) {
				this.f_96541_.m_91152_(parent);
			}
		} else {
			// Show confirmation dialog
			showCloseConfirmationDialog();
		}
	}
	
	/**
	 * Shows the close confirmation dialog with options.
	 */
	private void showCloseConfirmationDialog() {
		List<CloseConfirmationDialog.UnsavedEntity> unsavedEntities = new ArrayList<>();
		
		// Add entities from cache
		for (Map.Entry<String, UnsavedChangesCache.CacheEntry<ChapterData>> entry : unsavedCache.getAllEntries()) {
			unsavedEntities.add(new CloseConfirmationDialog.UnsavedEntity(
				entry.getValue().getDisplayName(),
				"Chapter",
				entry.getValue().getTimestamp()
			));
		}
		
		// Add current working copy if it has unsaved changes and isn't already in cache
		if (stateManager.isLoaded() && stateManager.hasUnsavedChanges() && !unsavedCache.contains(stateManager.getEntityId())) {
			unsavedEntities.add(new CloseConfirmationDialog.UnsavedEntity(
				getEntityDisplayName(stateManager.getWorkingCopy()),
				"Chapter",
				stateManager.getLastModifiedTime()
			));
		}
		
		if (this.f_96541_ != null) {
			this.f_96541_.m_91152_(new CloseConfirmationDialog(
				this,
				parent,
				unsavedEntities,
				() -> { // Save all
					// Save cached entities
					for (Map.Entry<String, UnsavedChangesCache.CacheEntry<ChapterData>> entry : unsavedCache.getAllEntries()) {
						saveEntity(entry.getValue().getEntity());
					}
					// Save current working copy
					if (stateManager.hasUnsavedChanges()) {
						save();
					}
				},
				() -> { // Discard all
					unsavedCache.clear();
					stateManager.clear();
				},
				() -> { // Cancel - just return to editor
				}
			));
		}
	}

	@Override
	public boolean m_7043_() {
		return false;
	}
}
