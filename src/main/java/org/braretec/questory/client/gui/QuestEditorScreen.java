/*
 * Lets a user pick a quest from a filtered sidebar list, edit a cloned copy of it across seven tab
 * panels, and send create, update or delete requests for it to the server. The copy lives in
 * stateManager and is mirrored in workingQuest. Each tab panel fills itself from that copy in
 * loadTabFromQuest and writes back through updateQuest, which applies a change to a fresh clone
 * and keeps the clone only when its JSON differs. Before selectQuest, createNew and saveAll move
 * on, they push the open tab into the copy and, when it is dirty, park it in unsavedCache, with
 * cachedOriginalIds keeping the server-side id for each entry. saveEntity validates a quest,
 * rewrites dependency ids on a rename and sends packets, and saveAll runs it over every cached
 * entry. The render method reloads and filters the quest list on every frame.
 */
package org.braretec.questory.client.gui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;
import org.braretec.questory.client.ClientQuestManager;
import org.braretec.questory.client.UiScaleUtil;
import org.braretec.questory.client.gui.editor.EditorSettingsScreen;
import org.braretec.questory.client.gui.search.AdvancedSearchFilter;
import org.braretec.questory.quest.ChapterData;
import org.braretec.questory.quest.Quest;
import org.braretec.questory.quest.QuestProgress;

/**
 * Quest editor with a searchable quest list and tabbed editing panels.
 */
public class QuestEditorScreen extends Screen implements org.braretec.questory.client.gui.editor.ManagedEditor<Quest> {
    /**
     * Pretty-printing serializer used both for packet payloads and for the string round trip in
     * cloneQuest.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Screen shown again when the editor closes with no unsaved edits; also handed to the close
     * confirmation dialog.
     */
    private final Screen parent;
    /**
     * Quest the tab panels read and edit. After updateQuest, undo and redo it is reassigned to
     * stateManager.getWorkingCopy(). It is null only before the first selection or after
     * clearEditor.
     */
    private Quest workingQuest;
    /**
     * Id the selected quest had when it was loaded. Null or empty marks a new quest: saveEntity
     * then sends a create packet, and onDeleteClick does nothing. saveEntity compares it with the
     * quest's current id to detect a rename.
     */
    private String originalId;
    // State management
    private final org.braretec.questory.client.gui.editor.EditorStateManager<Quest> stateManager;
    private final org.braretec.questory.client.gui.editor.UnsavedChangesCache<Quest> unsavedCache;
    /** Each cached quest's id as the server knows it (null for a new quest), by its cache key. */
    private final java.util.Map<String, String> cachedOriginalIds = new java.util.HashMap<>();
    /** Whether the last saveEntity call sent its quest. */
    private boolean lastSaveSucceeded = false;
    /**
     * Shared manager from getInstance. The constructor only fetches it; the callback is registered
     * under getEditorId() in m_7856_ and unregistered when the editor closes with nothing unsaved.
     */
    private final org.braretec.questory.client.gui.editor.AutoSaveManager autoSaveManager;

    // Layout constants
    private static final int SIDEBAR_W = 240;
    /**
     * The content area starts at x = SIDEBAR_W + PAD = 248 and y = HEADER_H + 8 = 40. FOOTER_H is
     * kept free at the bottom for the button row, which sits at f_96544_ - FOOTER_H + 8.
     */
    private static final int TAB_H = 24;
    private static final int HEADER_H = 32;
    private static final int FOOTER_H = 36;
    private static final int PAD = 8;

    // Tab system
    private enum Tab { GENERAL, DEPENDENCIES, REQUIREMENTS, REWARDS, TEAM, ADVANCED, PREVIEW }
    /**
     * Selects which panel gets render, click, scroll and key events, and which panel
     * saveCurrentTabToQuest reads from.
     */
    private Tab activeTab = Tab.GENERAL;

    // Quest list state
    private EditBox searchBox;
    /**
     * Sorted and filtered quests shown in the sidebar, rebuilt by reloadQuestList on every frame.
     * A clicked row maps to index listScroll + row.
     */
    private List<Quest> filtered = new ArrayList<>();
    /**
     * Index of the first visible row. Scrolling only bounds it below by 0; renderQuestList clamps
     * it to filtered.size() - maxLines.
     */
    private int listScroll = 0;
    
    // Search query cache
    private String lastSearchQueryCache = null;
    /**
     * Reused while the lowercased, trimmed query equals lastSearchQueryCache, so each distinct
     * query is parsed once instead of on every frame. The search box responder nulls
     * lastSearchQueryCache to force a reparse.
     */
    private AdvancedSearchFilter cachedSearchFilter = null;

    // Tab panels
    private GeneralTabPanel generalTab;
    private DependenciesTabPanel dependenciesTab;
    private RequirementsTabPanel requirementsTab;
    private RewardsTabPanel rewardsTab;
    private TeamTabPanel teamTab;
    private AdvancedTabPanel advancedTab;
    private PreviewTabPanel previewTab;

    // Tab buttons
    private Button tabGeneralBtn, tabDepsBtn, tabReqsBtn, tabRwdsBtn, tabTeamBtn, tabAdvBtn, tabPreviewBtn;
    private Button newBtn, saveBtn, deleteBtn, closeBtn, settingsBtn, saveAllBtn;

    // Constructor and accessors
    public QuestEditorScreen(Screen parent) {
        super(Component.m_237113_("Quest Editor"));
        this.parent = parent;
        // Initialize state management
        this.stateManager = new org.braretec.questory.client.gui.editor.EditorStateManager<>(
            this::cloneQuest,
            Quest::getId
        );
        // The state manager gets cloneQuest as its copy function and Quest::getId as its key
        // function. The unsaved cache is keyed by quest id and constructed with 50.
        this.unsavedCache = new org.braretec.questory.client.gui.editor.UnsavedChangesCache<>(50);
        this.autoSaveManager = org.braretec.questory.client.gui.editor.AutoSaveManager.getInstance();
    }
    
    // Validation and status bar
    private org.braretec.questory.client.gui.editor.EditorStatusBar statusBar;
    /**
     * Created in m_7856_ together with statusBar, and filled by setupValidationRules before the
     * tab panels are built.
     */
    private org.braretec.questory.client.gui.editor.FieldValidation fieldValidation;
    private boolean deleteConfirmPending = false; // Soft guard: require second click
    /**
     * Milliseconds when the first Delete click armed the confirmation; render disarms it once more
     * than 3000 ms have passed.
     */
    private long deleteConfirmTime = 0; // Track when confirmation was requested
    
    // Getters for tab panels to access shared data
    public net.minecraft.client.gui.Font getFont() { return this.f_96547_; }
    /**
     * Accessors for the tab panels, each of which receives this screen in its constructor.
     */
    public Minecraft getMinecraft() { return this.f_96541_; }
    public Quest getWorkingQuest() { return workingQuest; }
    @Override
    public org.braretec.questory.client.gui.editor.EditorStateManager<Quest> getStateManager() { return stateManager; }
    public org.braretec.questory.client.gui.editor.FieldValidation getFieldValidation() { return fieldValidation; }
    
    /**
     * Setup default validation rules for quest fields.
     */
    private void setupValidationRules() {
        // Required validation for Quest ID
        fieldValidation.addRule("questId", 
            org.braretec.questory.client.gui.editor.FieldValidation.Rules.combine(
                org.braretec.questory.client.gui.editor.FieldValidation.Rules.notEmpty(),
                org.braretec.questory.client.gui.editor.FieldValidation.Rules.pattern(
                    "[a-zA-Z0-9_]+",
                    "ID must contain only letters, numbers, and underscores"
                )
            )
        );
        
        // Max length validation for title
        fieldValidation.addRule("title", 
            org.braretec.questory.client.gui.editor.FieldValidation.Rules.maxLength(200)
        );
        
        // Numeric validation for position fields
        fieldValidation.addRule("xPos", 
            org.braretec.questory.client.gui.editor.FieldValidation.Rules.numeric()
        );
        
        fieldValidation.addRule("yPos", 
            org.braretec.questory.client.gui.editor.FieldValidation.Rules.numeric()
        );
        
        // Custom validation for size
        fieldValidation.addRule("size", 
            org.braretec.questory.client.gui.editor.FieldValidation.Rules.custom(value -> {
                // Blank or null passes. Otherwise the value must parse as a double in (0, 10]: "0"
                // fails, "10" passes, "10.5" fails, and "abc" fails through NumberFormatException.
                if (value == null || value.trim().isEmpty()) return true; // Allow empty
                try {
                    double size = Double.parseDouble(value.trim());
                    return size > 0 && size <= 10.0;
                } catch (NumberFormatException e) {
                    return false;
                }
            }, "Size must be a number between 0 and 10")
        );
        
        // Custom validation for icon scale
        fieldValidation.addRule("iconScale", 
            org.braretec.questory.client.gui.editor.FieldValidation.Rules.custom(value -> {
                // Same shape as the size rule with an upper bound of 5: "0.5" passes, "5" passes,
                // "5.01" fails, and "x" fails.
                if (value == null || value.trim().isEmpty()) return true; // Allow empty
                try {
                    double scale = Double.parseDouble(value.trim());
                    return scale > 0 && scale <= 5.0;
                } catch (NumberFormatException e) {
                    return false;
                }
            }, "Icon scale must be a number between 0 and 5")
        );
    }
    
    /**
     * Validates the quest and sends it. On a rename it also rewrites every other quest that
     * depends on the old id and sends those quests too. lastSaveSucceeded is only ever set to true
     * here, so saveAll resets it before each call to detect a failure.
     */
    @Override
    public void saveEntity(Quest quest) {
        if (quest == null) return;
        
        // Check if quest ID changed
        boolean idChanged = originalId != null && !originalId.isEmpty() && !originalId.equals(quest.getId());
        String oldId = originalId;
        String newId = quest.getId();
        
        // Find and update quests that depend on this quest
        List<org.braretec.questory.quest.Quest> updatedQuests = new ArrayList<>();
        if (idChanged) {
            
            // On a rename, the dependency list of every other quest from getAllQuests is rewritten
            // from oldId to newId. Each changed quest is sent as its own update once the renamed
            // quest passes validation, before it is sent; a failed validation undoes the rewrite.
            for (org.braretec.questory.quest.Quest q : org.braretec.questory.client.ClientQuestManager.getInstance().getAllQuests()) {
                if (q.getId().equals(oldId)) continue; // Skip the quest being renamed
                
                boolean questModified = false;
                
                // Update dependencies
                if (q.getDependencies().contains(oldId)) {
                    // The rewrite happens before any validation. That is why both failure branches
                    // below swap newId back to oldId on every quest in updatedQuests.
                    q.getDependencies().remove(oldId);
                    q.getDependencies().add(newId);
                    questModified = true;
                }
                
                if (questModified) {
                    updatedQuests.add(q);
                }
            }
            
        }
        
        // Add current quest to quest map for full validation
        java.util.Map<String, org.braretec.questory.quest.Quest> allQuests = new java.util.HashMap<>();
        // Map of id to quest for the validator. The quest being saved replaces the stored entry
        // under its id. After a rename, the manager's entry under oldId is still in the map
        // alongside the new one.
        for (org.braretec.questory.quest.Quest q : org.braretec.questory.client.ClientQuestManager.getInstance().getAllQuests()) {
            allQuests.put(q.getId(), q);
        }
        allQuests.put(quest.getId(), quest); // Ensure current quest is included
        
        // Run field validation first
        if (fieldValidation != null && fieldValidation.hasAnyErrors()) {
            // Each error becomes a "field: message" line, for example "questId: ID must contain
            // only letters, numbers, and underscores".
            java.util.Map<String, String> fieldErrors = fieldValidation.getAllErrors();
            java.util.List<String> errorMessages = new java.util.ArrayList<>();
            for (java.util.Map.Entry<String, String> entry : fieldErrors.entrySet()) {
                errorMessages.add(entry.getKey() + ": " + entry.getValue());
            }
            statusBar.setError("Field validation failed: " + fieldErrors.size() + " error(s)", errorMessages);
            org.braretec.questory.client.gui.editor.EditorNotification.error("Cannot save: invalid field values");
            // Restores oldId on each rewritten quest before returning. When there was no rename
            // the list is empty and the loop does nothing.
            for (Quest q : updatedQuests) { q.getDependencies().remove(newId); q.getDependencies().add(oldId); }
            return;
        }
        
        // Run full validation with dependency context
        org.braretec.questory.validation.QuestValidator.ValidationResult validation = 
            org.braretec.questory.validation.QuestValidator.validate(quest, allQuests);
        
        // Runs only after the field rules pass; the validator sees the dependency rewrite already
        // applied to the other quests.
        if (!validation.isValid()) {
            // Show validation errors
            statusBar.setError(
                "Validation failed: " + validation.getErrors().size() + " error(s)",
                validation.getErrors()
            );
            org.braretec.questory.client.gui.editor.EditorNotification.error("Cannot save quest: validation errors found");
            for (Quest q : updatedQuests) { q.getDependencies().remove(newId); q.getDependencies().add(oldId); }
            return;
        }
        
        if (idChanged) {
            // The quests held unsaved get the same rewrite, so that a later save doesn't bring oldId back.
            List<Quest> held = new ArrayList<>();
            unsavedCache.getAllEntries().forEach(e -> held.add(e.getValue().getEntity()));
            // The open working copy is added in case it is dirty but not yet in the cache, so it
            // gets the rewrite as well.
            if (stateManager.isLoaded()) held.add(stateManager.getWorkingCopy());
            for (Quest q : held) {
                // q != quest compares identity, so the quest being saved keeps its own list.
                // remove returns true only when oldId was present, so quests that do not depend on
                // it are left untouched.
                if (q != quest && q.getDependencies().remove(oldId)) q.getDependencies().add(newId);
            }
            
            // Send only changed quests (avoid packet spam)
            if (!updatedQuests.isEmpty()) {
                // Show quest rename notification
                org.braretec.questory.client.gui.editor.EditorNotification.warning(
                    "Quest ID changed: " + updatedQuests.size() + " quest(s) updated");
                statusBar.setWarning("Updating " + updatedQuests.size() + " dependent quest(s)", null);
                // Each dependent is sent as its own update packet under its unchanged id. If one
                // fails to serialize or send, the status bar shows its id and the loop carries on
                // with the rest.
                for (org.braretec.questory.quest.Quest updatedQuest : updatedQuests) {
                    try {
                        com.google.gson.JsonObject json = updatedQuest.toJson();
                        String payload = GSON.toJson(json);
                        org.braretec.questory.network.NetworkManager.sendToServer(
                            new org.braretec.questory.network.QuestUpdateRequestPacket(updatedQuest.getId(), payload)
                        );
                    } catch (Exception e) {
                        statusBar.setError("Failed to update dependent quest: " + updatedQuest.getId(), null);
                    }
                }
            }
        }
        
        // Save the quest
        try {
            // The main quest is serialized after the dependents have been sent.
            com.google.gson.JsonObject json = quest.toJson();
            String payload = GSON.toJson(json);
            
            // With no old id a create packet carrying only the payload is sent. Otherwise the
            // update is keyed by oldId, so the server is addressed with the previous id even when
            // the payload carries the new one.
            if (oldId == null || oldId.isEmpty()) {
                // New quest - create
                org.braretec.questory.network.NetworkManager.sendToServer(
                    new org.braretec.questory.network.QuestCreateRequestPacket(payload)
                );
            } else {
                // Existing quest - update
                org.braretec.questory.network.NetworkManager.sendToServer(
                    new org.braretec.questory.network.QuestUpdateRequestPacket(oldId, payload)
                );
                if (idChanged) {
                    org.braretec.questory.client.gui.editor.EditorNotification.success(
                        "Quest ID renamed: " + oldId + " \u2192 " + newId);
                }
            }
            
            // From this point the save counts as done. originalId moves to the saved id, so a
            // second save sends a plain update rather than a rename or a create; the dirty flag is
            // cleared and the cache entry is dropped.
            statusBar.setSuccess("Quest saved successfully: " + quest.getId());
            // Show success notification
            if (!idChanged) { // Only show if ID didn't change (already shown above)
                org.braretec.questory.client.gui.editor.EditorNotification.success(
                    "Quest saved: " + (quest.getTitle() != null ? quest.getTitle() : quest.getId()));
            }
            
            // The saved ID becomes the original ID
            originalId = quest.getId();
            
            // Clear dirty flag in state manager
            stateManager.markClean();
            
            // Remove from unsaved cache after successful save
            unsavedCache.remove(quest.getId());
            // Reached only after the packet send and all bookkeeping above have completed without
            // an exception.
            lastSaveSucceeded = true;
        } catch (Exception e) {
            // The status bar details list the exception message and, when present, the cause's
            // message. lastSaveSucceeded keeps its previous value.
            java.util.List<String> errorDetails = new java.util.ArrayList<>();
            errorDetails.add(e.getMessage());
            if (e.getCause() != null) {
                errorDetails.add("Cause: " + e.getCause().getMessage());
            }
            statusBar.setError("Save failed: " + e.getMessage(), errorDetails);
            // Show error notification
            org.braretec.questory.client.gui.editor.EditorNotification.error(
                "Save failed: " + e.getMessage());
        }
    }
    
    @Override
    public void autoSaveEntity(Quest quest) {
        // Does nothing unless the state manager reports unsaved changes.
        if (quest == null || !stateManager.hasUnsavedChanges()) return;
        
        // Store in the unsaved changes cache
        unsavedCache.put(quest.getId(), quest, getEntityDisplayName(quest));
        // Stores the current originalId so that saveAll can later send this copy as an update
        // under its server id, or as a create when the id is null.
        cachedOriginalIds.put(quest.getId(), originalId);
    }
    
    @Override
    public String getEntityDisplayName(Quest quest) {
        // Null gives "Unknown Quest", and a null or empty title falls back to the id: a quest with
        // title "" and id "q1" shows as "q1".
        if (quest == null) return "Unknown Quest";
        String title = quest.getTitle();
        return title != null && !title.isEmpty() ? title : quest.getId();
    }
    
    @Override
    public void onAutoSaveSuccess() {
    }
    
    /**
     * Only logs the failure; no state is rolled back.
     */
    @Override
    public void onAutoSaveFailure(Exception e) {
        // Log error but don't interrupt user
        System.err.println("[QuestEditor] Auto-save failed: " + e.getMessage());
    }
    
    /**
     * Clone a quest for editing (deep copy via JSON)
     */
    private Quest cloneQuest(Quest quest) {
        // Null in gives null out. Otherwise the quest goes through toJson, a string, a parsed
        // JsonObject and Quest.fromJson, so the copy is rebuilt from its JSON form.
        if (quest == null) return null;
        try {
            com.google.gson.JsonObject json = quest.toJson();
            String jsonStr = GSON.toJson(json);
            com.google.gson.JsonObject clonedJson = GSON.fromJson(jsonStr, com.google.gson.JsonObject.class);
            return Quest.fromJson(clonedJson);
        } catch (Exception e) {
            System.err.println("[QuestEditor] Failed to clone quest: " + e.getMessage());
            // On any exception the same instance is returned, so callers then work on the object
            // they passed in.
            return quest; // Fallback to reference
        }
    }

    /**
     * Builds the search box, tab and footer buttons, status bar, validation rules and tab panels,
     * then chooses the quest to show. It can run again on the same instance; the final branch
     * keeps a quest that is already held.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        UiScaleUtil.warnIfEditorScaleNotOne(this, "quest_editor");
        
        // Register with auto-save manager
        autoSaveManager.register(getEditorId(), () -> {
            // The auto-save callback caches the working copy only when a quest is loaded and
            // dirty.
            if (stateManager.isLoaded() && stateManager.hasUnsavedChanges()) {
                autoSaveEntity(stateManager.getWorkingCopy());
            }
        });

        // Top: Search box
        searchBox = new EditBox(this.f_96547_, PAD, PAD, SIDEBAR_W - PAD * 2, 18, Component.m_237113_("Search"));
        searchBox.m_257771_(Component.m_237113_("Search: !not, term1|term2, wild*, /regex/,  field:value, #tag"));
        // Each edit of the search text returns the list to the top and forces the filter to be
        // reparsed.
        searchBox.m_94151_(s -> { 
            listScroll = 0;
            // Invalidate search cache when query changes
            lastSearchQueryCache = null;
        });
        this.m_142416_(searchBox);

        // Tab row at top of content area
        int tabX = SIDEBAR_W + PAD;
        int tabY = PAD;
        // With tabX starting at 248 and 2 px gaps, the tabs land at General 248 (width 90),
        // Dependencies 340 (110), Requirements 452 (110), Rewards 564 (90), Team 656 (60),
        // Advanced 718 (90) and Preview 810 (80).
        int tabW = 90;
        tabGeneralBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("General"), b -> switchTab(Tab.GENERAL)).m_252987_(tabX, tabY, tabW, 22).m_253136_());
        tabX += tabW + 2;
        tabDepsBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("Dependencies"), b -> switchTab(Tab.DEPENDENCIES)).m_252987_(tabX, tabY, tabW + 20, 22).m_253136_());
        tabX += tabW + 22;
        tabReqsBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("Requirements"), b -> switchTab(Tab.REQUIREMENTS)).m_252987_(tabX, tabY, tabW + 20, 22).m_253136_());
        tabX += tabW + 22;
        tabRwdsBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("Rewards"), b -> switchTab(Tab.REWARDS)).m_252987_(tabX, tabY, tabW, 22).m_253136_());
        tabX += tabW + 2;
        tabTeamBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("Team"), b -> switchTab(Tab.TEAM)).m_252987_(tabX, tabY, 60, 22).m_253136_());
        tabX += 62;
        tabAdvBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("Advanced"), b -> switchTab(Tab.ADVANCED)).m_252987_(tabX, tabY, tabW, 22).m_253136_());
        tabX += tabW + 2;
        tabPreviewBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("Preview"), b -> switchTab(Tab.PREVIEW)).m_252987_(tabX, tabY, tabW - 10, 22).m_253136_());

        // Footer buttons
        int footerY = f_96544_ - FOOTER_H + 8;
        // The footer row starts at 248 with 4 px gaps: New 248 (width 60), Save 312 (60), Save All
        // 376 (70), Delete 450 (60) and the settings button 514 (20).
        int btnX = SIDEBAR_W + PAD;
        newBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("New"), b -> createNew()).m_252987_(btnX, footerY, 60, 20).m_253136_());
        btnX += 64;
        saveBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("Save"), b -> save()).m_252987_(btnX, footerY, 60, 20).m_253136_());
        btnX += 64;
        saveAllBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("Save All"), b -> saveAll()).m_252987_(btnX, footerY, 70, 20).m_253136_());
        btnX += 74;
        deleteBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("Delete"), b -> onDeleteClick()).m_252987_(btnX, footerY, 60, 20).m_253136_());
        btnX += 64;
        settingsBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("\u2699"), b -> openSettings()).m_252987_(btnX, footerY, 20, 20).m_253136_());
        
        // Close button (right side)
        int closeX = f_96543_ - PAD - 60;
        // Close is right-aligned at f_96543_ - 68, independent of the left-hand row.
        closeBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("Close"), b -> m_7379_()).m_252987_(closeX, footerY, 60, 20).m_253136_());

        // Initialize status bar and validation
        int statusY = f_96544_ - FOOTER_H - 30;
        int statusX = SIDEBAR_W + PAD;
        int statusW = f_96543_ - statusX - PAD;
        statusBar = new org.braretec.questory.client.gui.editor.EditorStatusBar(statusX, statusY, statusW);
        fieldValidation = new org.braretec.questory.client.gui.editor.FieldValidation();
        // The rules are in place before initTabPanels, so the panels built next already find a
        // non-null getFieldValidation().
        setupValidationRules();
        
        // No focus by default
        this.m_7522_(null);

        // Update save all button state
        updateSaveAllButton();

        // Initialize tab panels BEFORE loading quest
        System.out.println("[QuestEditor] About to initialize tab panels. Current workingQuest rewards: " +
            (workingQuest != null ? workingQuest.getRewards().size() : "null"));
        // Fresh panels are built on every run, so they must be refilled afterwards. Every branch
        // below ends in loadTabFromQuest, either directly or through selectQuest or createNew.
        initTabPanels();

        // Load quest list (may be empty)
        reloadQuestList();

        // CRITICAL: Only select/create quest if we don't already have one loaded
        // This prevents resetting the quest when window is resized
        if (workingQuest != null && stateManager.isLoaded()) {
            // Quest already loaded - just refresh the current tab
            loadTabFromQuest();
        } else if (workingQuest != null) {
            // workingQuest exists but not loaded in state manager
            // Load it into state manager
            stateManager.load(workingQuest);
            // A quest that is held but not in the state manager is treated as saved under its
            // current id.
            originalId = workingQuest.getId();
            loadTabFromQuest();
        } else if (!filtered.isEmpty()) {
            // No quest loaded - select first from list
            selectQuest(filtered.get(0));
        } else {
            // No quests exist - create new
            createNew();
        }
    }
    
    /**
     * The panel rectangle is x 248, y 40, width f_96543_ - 256 and height f_96544_ - 84. render
     * fills the same rectangle as the content background.
     */
    private void initTabPanels() {
        int contentX = SIDEBAR_W + PAD;
        int contentY = HEADER_H + 8;
        int contentW = f_96543_ - contentX - PAD;
        int contentH = f_96544_ - contentY - FOOTER_H - PAD;
        
        System.out.println("[QuestEditor] initTabPanels() - Creating NEW tab panel instances!");
        generalTab = new GeneralTabPanel(this, contentX, contentY, contentW, contentH);
        dependenciesTab = new DependenciesTabPanel(this, contentX, contentY, contentW, contentH);
        requirementsTab = new RequirementsTabPanel(this, contentX, contentY, contentW, contentH);
        rewardsTab = new RewardsTabPanel(this, contentX, contentY, contentW, contentH);
        teamTab = new TeamTabPanel(this, contentX, contentY, contentW, contentH);
        advancedTab = new AdvancedTabPanel(this, contentX, contentY, contentW, contentH);
        previewTab = new PreviewTabPanel(this, contentX, contentY, contentW, contentH);
    }
    
    private void switchTab(Tab tab) {
        // Clicking the tab that is already active does not reload its panel from the quest.
        if (activeTab == tab) return;
        System.out.println("[QuestEditor] switchTab() from " + activeTab + " to " + tab);
        
        // Save current tab data before switching
        saveCurrentTabToQuest();
        
        // activeTab changes only after the old panel has been written back, because
        // saveCurrentTabToQuest picks the panel by activeTab.
        activeTab = tab;
        loadTabFromQuest();
    }
    
    public void saveCurrentTabToQuest() {
        // Does nothing when no quest is loaded. Going through updateQuest means a panel that
        // changed nothing leaves the state manager untouched.
        if (workingQuest == null || !stateManager.isLoaded()) return;
        
        // Use updateQuest to update both the state manager and workingQuest reference
        updateQuest(q -> {
            switch (activeTab) {
                case GENERAL -> generalTab.saveToQuest(q);
                case DEPENDENCIES -> dependenciesTab.saveToQuest(q);
                case REQUIREMENTS -> requirementsTab.saveToQuest(q);
                case REWARDS -> rewardsTab.saveToQuest(q);
                case TEAM -> teamTab.saveToQuest(q);
                case ADVANCED -> advancedTab.saveToQuest(q);
                case PREVIEW -> {} // Preview tab is read-only
            }
        });
    }
    
    /**
     * Copies display, layout, collection and behaviour fields from one quest into another in
     * place; the id is not among the fields copied.
     */
    private void copyQuestData(org.braretec.questory.quest.Quest from, org.braretec.questory.quest.Quest to) {
        to.setTitle(from.getTitle());
        to.setDescription(from.getDescription());
        to.setIcon(from.getIcon());
        to.setHidden(from.isHidden());
        to.setGroup(from.getGroup());
        to.setChapterId(from.getChapterId());
        to.setX(from.getX());
        to.setY(from.getY());
        to.setHideDependencyLines(from.isHideDependencyLines());
        to.setHideDependentLines(from.isHideDependentLines());
        to.setIconScale(from.getIconScale());
        to.setLineStyle(from.getLineStyle());

        // Each collection is cleared and refilled, so the target keeps its own collection objects
        // while holding the same element references as the source.
        to.getDependencies().clear();
        to.getDependencies().addAll(from.getDependencies());

        to.getRequirements().clear();
        to.getRequirements().addAll(from.getRequirements());

        to.getRewards().clear();
        to.getRewards().addAll(from.getRewards());

        to.getTags().clear();
        to.getTags().addAll(from.getTags());

        to.setShape(from.getShape());
        to.setSize(from.getSize());
        to.setOptional(from.isOptional());
        to.setMinWidth(from.getMinWidth());
        to.setCanRepeat(from.getCanRepeat());
        to.setDependencyRequirement(from.getDependencyRequirement());
        to.setMinRequiredDependencies(from.getMinRequiredDependencies());
        to.setMaxCompletableDeps(from.getMaxCompletableDeps());
        to.setProgressionMode(from.getProgressionMode());
        to.setRequireSequentialTasks(from.getRequireSequentialTasks());
        to.setInvisibleUntilCompleted(from.isInvisibleUntilCompleted());
        to.setInvisibleUntilTasks(from.getInvisibleUntilTasks());
        to.setHideTextUntilComplete(from.getHideTextUntilComplete());
        to.setHideDetailsUntilStartable(from.getHideDetailsUntilStartable());
        to.setHideUntilDepsVisible(from.getHideUntilDepsVisible());
        to.setHideUntilDepsComplete(from.getHideUntilDepsComplete());
        to.setDisableJEI(from.getDisableJEI());
        to.setHideLockIcon(from.isHideLockIcon());
        to.setGuidePage(from.getGuidePage());
        to.setIgnoreRewardBlocking(from.isIgnoreRewardBlocking());
    }
    
    private void loadTabFromQuest() {
        // With no quest, for example after clearEditor, the panels are left as they are.
        if (workingQuest == null) {
            System.out.println("[QuestEditor] loadTabFromQuest() - workingQuest is NULL!");
            return;
        }
        System.out.println("[QuestEditor] loadTabFromQuest() called for tab: " + activeTab +
            ", Quest: " + workingQuest.getId() + " / " + workingQuest.getTitle() +
            ", Rewards: " + workingQuest.getRewards().size());
        switch (activeTab) {
            case GENERAL -> generalTab.loadFromQuest(workingQuest);
            case DEPENDENCIES -> dependenciesTab.loadFromQuest(workingQuest);
            case REQUIREMENTS -> requirementsTab.loadFromQuest(workingQuest);
            case REWARDS -> rewardsTab.loadFromQuest(workingQuest);
            case TEAM -> teamTab.loadFromQuest(workingQuest);
            case ADVANCED -> advancedTab.loadFromQuest(workingQuest);
            case PREVIEW -> previewTab.loadFromQuest(workingQuest);
        }
    }

    private void reloadQuestList() {
        String raw = searchBox.m_94155_();
        // Lowercasing and trimming mean "  Is:Hidden " behaves like "is:hidden", both here and in
        // the filter cache key.
        String query = raw == null ? "" : raw.trim().toLowerCase();
        List<Quest> all = new ArrayList<>(ClientQuestManager.getInstance().getAllQuests());

        // Hide hidden quests unless explicitly searching for them
        boolean showHidden = query.contains("is:hidden") || query.contains("is:invisible");
        if (!showHidden) {
            all = all.stream().filter(q -> !q.isHidden()).collect(Collectors.toList());
        }

        // Case-insensitive sort by title; every quest reaching this line needs a non-null title,
        // or compareToIgnoreCase throws.
        all.sort((a, b) -> a.getTitle().compareToIgnoreCase(b.getTitle()));

        // An empty query returns the sorted list without building the chapter map or consulting
        // the filter.
        if (query.isEmpty()) { filtered = all; return; }

        // Chapter titles keyed by lowercased id for matching chapter queries. Null chapters and
        // null ids are skipped, and a null title is stored as "".
        Map<String, String> chapterIdToTitle = new HashMap<>();
        for (ChapterData cd : ClientQuestManager.getInstance().getAllChapters()) {
            if (cd == null || cd.getId() == null) continue;
            chapterIdToTitle.put(cd.getId().toLowerCase(), cd.getTitle() == null ? "" : cd.getTitle());
        }

        // Use cached search filter when possible
        if (!query.equals(lastSearchQueryCache)) {
            cachedSearchFilter = AdvancedSearchFilter.parse(query);
            lastSearchQueryCache = query;
        }

        QuestProgress progress = ClientQuestManager.getInstance().getProgress();
        filtered = all.stream().filter(q -> cachedSearchFilter.matchesQuest(q, chapterIdToTitle, progress)).collect(Collectors.toList());
    }
    
    private void selectQuest(Quest quest) {
        // Choosing another quest cancels an armed delete.
        deleteConfirmPending = false;
        if (deleteBtn != null) deleteBtn.m_93666_(Component.m_237113_("Delete"));
        
        // Save current quest if it has unsaved changes before switching
        if (stateManager.isLoaded() && stateManager.hasUnsavedChanges()) {
            saveCurrentTabToQuest();
            // Cache the unsaved changes
            unsavedCache.put(stateManager.getEntityId(), stateManager.getWorkingCopy(), 
                           stateManager.getChangedFields(), getEntityDisplayName(stateManager.getWorkingCopy()));
            cachedOriginalIds.put(stateManager.getEntityId(), originalId);
        }
        
        // Check cache for unsaved changes first
        java.util.Optional<org.braretec.questory.client.gui.editor.UnsavedChangesCache.CacheEntry<Quest>> cachedEntry = 
            unsavedCache.get(quest.getId());
        
        Quest entityToLoad;
        // A cached entry is loaded as stored instead of being cloned from the manager, so the
        // earlier unsaved edits reappear.
        if (cachedEntry.isPresent()) {
            // Load from cache (user has unsaved changes)
            entityToLoad = cachedEntry.get().getEntity();
            stateManager.load(entityToLoad);
            stateManager.markDirty(); // Re-mark as dirty since it has unsaved changes
        } else {
            // Load fresh from quest manager
            entityToLoad = cloneQuest(quest);
            // A fresh clone means edits never touch the manager's own object until a save goes
            // through.
            stateManager.load(entityToLoad);
        }
        
        workingQuest = entityToLoad;
        // Taken from the list entry, not from the loaded copy. A cached copy whose id was edited
        // therefore still saves as a rename of the listed id.
        originalId = quest.getId();
        
        loadTabFromQuest();
        updateSaveAllButton();
    }
    
    private void createNew() {
        deleteConfirmPending = false;
        if (deleteBtn != null) deleteBtn.m_93666_(Component.m_237113_("Delete"));
        
        // Save current quest if it has unsaved changes before creating new
        if (stateManager.isLoaded() && stateManager.hasUnsavedChanges()) {
            saveCurrentTabToQuest();
            unsavedCache.put(stateManager.getEntityId(), stateManager.getWorkingCopy(), 
                           stateManager.getChangedFields(), getEntityDisplayName(stateManager.getWorkingCopy()));
            cachedOriginalIds.put(stateManager.getEntityId(), originalId);
        }
        
        // The id is "new_quest_" plus the current milliseconds, which fits the [a-zA-Z0-9_]+ id
        // rule. It is marked dirty so it counts as unsaved; originalId is null so its first save
        // sends a create.
        Quest newQuest = new Quest("new_quest_" + System.currentTimeMillis(), "New Quest", "");
        workingQuest = newQuest;
        stateManager.load(newQuest);
        stateManager.markDirty(); // Mark as dirty so it gets cached
        originalId = null;
        activeTab = Tab.GENERAL;

        loadTabFromQuest();
        updateSaveAllButton();

        // Ensure focus is off so Space can be used in fields as needed
        // No focus by default
        this.m_7522_(null);
    }
    
    private void updateSaveAllButton() {
        if (saveAllBtn != null) {
            // Example: two cached quests plus a dirty current quest that is not cached give a
            // count of 3 and the label "Save All (3)".
            int unsavedCount = unsavedCache.size();
            // Also check if current quest has unsaved changes and is not in cache
            if (stateManager.isLoaded() && stateManager.hasUnsavedChanges() && 
                !unsavedCache.contains(stateManager.getEntityId())) {
                unsavedCount++;
            }
            // f_93623_ is set from whether anything is unsaved.
            saveAllBtn.f_93623_ = unsavedCount > 0;
            if (unsavedCount > 0) {
                saveAllBtn.m_93666_(Component.m_237113_("Save All (" + unsavedCount + ")"));
            } else {
                saveAllBtn.m_93666_(Component.m_237113_("Save All"));
            }
        }
    }
    
    /**
     * Save all unsaved quests (current + cached).
     */
    private void saveAll() {
        // Returns early only when the cache is empty and the current quest is clean.
        if (unsavedCache.isEmpty() && !stateManager.hasUnsavedChanges()) {
            return;
        }
        
        // Save current quest if it has unsaved changes
        if (stateManager.isLoaded() && stateManager.hasUnsavedChanges()) {
            // The current quest is pushed into the cache so the loop below treats it like every
            // other entry.
            saveCurrentTabToQuest();
            unsavedCache.put(stateManager.getEntityId(), stateManager.getWorkingCopy(), 
                           stateManager.getChangedFields(), getEntityDisplayName(stateManager.getWorkingCopy()));
            cachedOriginalIds.put(stateManager.getEntityId(), originalId);
        }
        
        int successCount = 0;
        int failCount = 0;
        // Id of the selected quest, used to tell it apart from the other cache entries inside the
        // loop.
        String selectedId = stateManager.getEntityId();
        
        // Save all cached quests
        for (java.util.Map.Entry<String, org.braretec.questory.client.gui.editor.UnsavedChangesCache.CacheEntry<Quest>> entry : 
             unsavedCache.getAllEntries()) {
            String questId = entry.getKey();
            Quest quest = entry.getValue().getEntity();
            
            try {
                // Each other quest is saved under the id it had when it was cached (a rename then
                // renames it), or created when it is new. The selected quest's originalId is put back after it.
                String selectedOriginalId = originalId;
                // Example: entry "b" cached with original id "a" sets originalId to "a", so
                // saveEntity sees a rename from a to b. The selected quest keeps the live
                // originalId, which saveEntity itself updates.
                if (!questId.equals(selectedId)) originalId = cachedOriginalIds.get(questId);
                lastSaveSucceeded = false;
                saveEntity(quest);
                if (!questId.equals(selectedId)) originalId = selectedOriginalId;
                // A quest that fails validation or sending stays in the cache and counts as a
                // failure.
                if (!lastSaveSucceeded) { failCount++; continue; }
                unsavedCache.remove(questId);
                successCount++;
            } catch (Exception e) {
                failCount++;
                System.err.println("[QuestEditor] Failed to save quest " + questId + ": " + e.getMessage());
            }
        }
        
        // Show result notification
        if (failCount == 0) {
            statusBar.setSuccess("Successfully saved " + successCount + " quest(s)");
            // Single notification for batch save
            org.braretec.questory.client.gui.editor.EditorNotification.success(
                "Saved " + successCount + " quest(s)");
        } else {
            statusBar.setWarning("Saved " + successCount + " quest(s), " + failCount + " failed", null);
            org.braretec.questory.client.gui.editor.EditorNotification.warning(
                "Saved " + successCount + " quest(s), " + failCount + " failed");
        }
        
        updateSaveAllButton();
        
        // Keep focus off so Space can be used in fields
        // No focus by default
        this.m_7522_(null);
    }

    private void save() {
        // Needs a loaded quest. The open tab is written back first so the values in its fields are
        // part of the save.
        if (workingQuest == null || !stateManager.isLoaded()) return;
        saveCurrentTabToQuest();
        saveEntity(stateManager.getWorkingCopy());
        updateSaveAllButton();

        // Keep focus off so Space can be used in fields
        // No focus by default
        this.m_7522_(null);
    }
    
    @Override
    public void m_7379_() {
        // Check for unsaved changes before closing
        if (stateManager.hasUnsavedChanges() || !unsavedCache.isEmpty()) {
            showCloseConfirmationDialog();
        } else {
            // No unsaved changes, close immediately
            autoSaveManager.unregister(getEditorId());
            if (f_96541_ != null) {
                f_96541_.m_91152_(parent);
            }
        }
    }
    
    /**
     * Show confirmation dialog for unsaved changes.
     */
    private void showCloseConfirmationDialog() {
        // Lists every cached entry with its cache timestamp, then adds the current quest with the
        // state manager's modification time if it is dirty and not cached.
        java.util.List<org.braretec.questory.client.gui.editor.CloseConfirmationDialog.UnsavedEntity> unsavedEntities = new java.util.ArrayList<>();
        
        // Add cached quests
        for (java.util.Map.Entry<String, org.braretec.questory.client.gui.editor.UnsavedChangesCache.CacheEntry<Quest>> entry : 
             unsavedCache.getAllEntries()) {
            unsavedEntities.add(new org.braretec.questory.client.gui.editor.CloseConfirmationDialog.UnsavedEntity(
                entry.getValue().getDisplayName(),
                "Quest",
                entry.getValue().getTimestamp()
            ));
        }
        
        // Add current quest if it has unsaved changes and is not in cache
        if (stateManager.isLoaded() && stateManager.hasUnsavedChanges() && 
            !unsavedCache.contains(stateManager.getEntityId())) {
            unsavedEntities.add(new org.braretec.questory.client.gui.editor.CloseConfirmationDialog.UnsavedEntity(
                getEntityDisplayName(stateManager.getWorkingCopy()),
                "Quest",
                stateManager.getLastModifiedTime()
            ));
        }
        
        if (f_96541_ != null) {
            // The save action is saveAll; discard empties both the cache and the state manager;
            // cancel does nothing.
            f_96541_.m_91152_(new org.braretec.questory.client.gui.editor.CloseConfirmationDialog(
                this,
                parent,
                unsavedEntities,
                this::saveAll,
                () -> {
                    // Discard changes
                    unsavedCache.clear();
                    stateManager.clear();
                },
                () -> {
                    // Cancel - do nothing
                }
            ));
        }
    }
    
    private void onDeleteClick() {
        // A new quest that has never been saved has no server id, so there is nothing to delete.
        if (originalId == null || originalId.isEmpty()) {
            return;
        }
        
        // Quick delete with Alt modifier
        if (Screen.m_96639_()) {
            // Alt+Click for quick delete (no confirmation)
            delete();
            statusBar.setSuccess("Quest deleted (Alt+Click quick delete)");
            return;
        }
        
        // Two-step confirmation
        if (!deleteConfirmPending) {
            deleteConfirmPending = true;
            deleteConfirmTime = System.currentTimeMillis();
            deleteBtn.m_93666_(Component.m_237113_("\u00a7cConfirm?"));
            statusBar.setWarning("Click Delete again to confirm deletion (or Alt+Click for quick delete)", null);
            // Show warning notification
            org.braretec.questory.client.gui.editor.EditorNotification.warning("Click Delete again to confirm");
        } else {
            // Second click: perform delete
            delete();
        }

        // Keep focus off so Space can be used in fields
        // No focus by default
        this.m_7522_(null);
    }
    
    private void delete() {
        // The request uses originalId, the server-side id, not the id typed into the working copy.
        org.braretec.questory.network.NetworkManager.sendToServer(
            new org.braretec.questory.network.QuestDeleteRequestPacket(originalId));
        statusBar.setSuccess("Quest deletion requested");
        // Show info notification
        org.braretec.questory.client.gui.editor.EditorNotification.info("Quest deletion requested");
        deleteConfirmPending = false;
        deleteBtn.m_93666_(Component.m_237113_("Delete"));
        
        // Select next available quest or clear; the deleted quest's edits are dropped
        String deletedId = originalId;
        // Clearing must come before selectQuest, which would otherwise park the deleted quest's
        // unsaved edits back into the cache.
        stateManager.clear();
        unsavedCache.remove(deletedId);
        // The next quest is the first entry in the current list other than the deleted id; the
        // deleted quest stays listed until the manager no longer returns it.
        Quest next = filtered.stream().filter(q -> !q.getId().equals(deletedId)).findFirst().orElse(null);
        if (next != null) {
            selectQuest(next);
        } else {
            clearEditor();
        }
    }
    
    private void clearEditor() {
        originalId = null;
        workingQuest = null;
        stateManager.clear();
        // Drops every cached edit, not just the current quest's.
        unsavedCache.clear(); // Clear entire cache when clearing editor
        
        deleteConfirmPending = false;
        if (deleteBtn != null) deleteBtn.m_93666_(Component.m_237113_("Delete"));
        loadTabFromQuest();
        updateSaveAllButton();
    }
    
    private void openSettings() {
        if (f_96541_ != null) {
            f_96541_.m_91152_(new EditorSettingsScreen(this));
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);

        // Auto-reset delete confirmation after 3 seconds
        if (deleteConfirmPending && (System.currentTimeMillis() - deleteConfirmTime) > 3000) {
            deleteConfirmPending = false;
            deleteBtn.m_93666_(Component.m_237113_("Delete"));
        }

        // Sidebar background
        graphics.m_280509_(0, 0, SIDEBAR_W, f_96544_, 0xD0101010);
        
        // Show unsaved changes indicator (including current quest if not in cache)
        int unsavedCount = unsavedCache.size();
        // Counts the same way as updateSaveAllButton: cache size plus one for a dirty current
        // quest that is not cached.
        if (stateManager.isLoaded() && stateManager.hasUnsavedChanges() && 
            !unsavedCache.contains(stateManager.getEntityId())) {
            unsavedCount++;
        }
        if (unsavedCount > 0) {
            String unsavedText = "(" + unsavedCount + " unsaved)";
            int textX = 10;
            int textY = 36;
            graphics.m_280488_(f_96547_, unsavedText, textX, textY, 0xFFFFAA00); // Orange color
        }
        
        // Show auto-save status
        if (autoSaveManager.isEnabled()) {
            String status = autoSaveManager.getStatusString();
            int statusW = f_96547_.m_92895_(status);
            // Right-aligned inside the sidebar: x = 240 - 8 - text width.
            int statusX = SIDEBAR_W - PAD - statusW;
            int statusY = HEADER_H + 18;
            graphics.m_280488_(f_96547_, status, statusX, statusY, 0xFF888888); // Gray color
        }

        // Quest list area
        int listTop = HEADER_H;
        int listBottom = f_96544_ - PAD;
        graphics.m_280509_(PAD, listTop, SIDEBAR_W - PAD, listBottom, 0xE0202020);

        // renderQuestList reloads the filtered list, so changes in the manager appear without any
        // explicit refresh.
        renderQuestList(graphics, mouseX, mouseY);
        
        // Update save all button state
        updateSaveAllButton();

        // Content area background
        int contentX = SIDEBAR_W + PAD;
        int contentY = HEADER_H + 8;
        int contentW = f_96543_ - contentX - PAD;
        int contentH = f_96544_ - contentY - FOOTER_H - PAD;
        graphics.m_280509_(contentX, contentY, contentX + contentW, contentY + contentH, 0xE0181818);

        // Render active tab
        renderActiveTab(graphics, mouseX, mouseY, partialTick);

        // Widgets are drawn after the active panel, and the status bar, notifications and tooltip
        // after the widgets.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        
        // Render status bar
        if (statusBar != null) {
            statusBar.render(graphics, f_96547_, mouseX, mouseY);
        }
        
        // Render notifications
        org.braretec.questory.client.gui.editor.EditorNotification.render(graphics, f_96543_, f_96544_);

        // Editor title
        graphics.m_280430_(f_96547_, f_96539_, SIDEBAR_W + PAD, -4, 0xFFFFFFFF);

        // Tooltip beside search bar
        int sbX = PAD; int sbY = PAD; int sbW = SIDEBAR_W - PAD * 2; int sbH = 18;
        // The tooltip appears only while the mouse is over the search box, x 8 to 232 and y 8 to
        // 26.
        if (mouseX >= sbX && mouseX <= sbX + sbW && mouseY >= sbY && mouseY <= sbY + sbH) {
            String[] lines = new String[]{
                    "Search tips:",
                    "id:, title:, group:, chapter:",
                    "tag:<t> or #<t>",
                    "is:completed|incomplete|visible|hidden|optional|required",
                    "use \"phrases\""
            };
            int tw = 0; for (String s : lines) tw = Math.max(tw, f_96547_.m_92895_(s));
            // For the five lines the height is 6 + 50 + 4 = 60. The box is pulled back inside the
            // screen when it would pass the right or bottom edge.
            int th = 6 + 10 * lines.length + 4;
            int tx = sbX + sbW + 8; int ty = sbY;
            if (tx + tw + 10 > f_96543_) tx = Math.max(8, f_96543_ - tw - 12);
            if (ty + th > f_96544_) ty = Math.max(8, f_96544_ - th - 4);
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(0, 0, 400);
            graphics.m_280509_(tx - 2, ty - 2, tx + tw + 8, ty + th, 0xF0000000);
            graphics.m_280509_(tx - 2, ty - 2, tx + tw + 8, ty - 1, 0xFF4A90E2);
            int yy = ty + 2;
            for (String s : lines) { graphics.m_280488_(f_96547_, s, tx + 2, yy, 0xFFFFFFFF); yy += 10; }
            graphics.m_280168_().m_85849_();
        }
    }
    
    private void renderQuestList(GuiGraphics graphics, int mouseX, int mouseY) {
        reloadQuestList();
        
        int listX = PAD;
        int listTop = HEADER_H;
        int listW = SIDEBAR_W - PAD * 2;
        int listBottom = f_96544_ - PAD;
        int lineH = 16;
        
        graphics.m_280588_(listX, listTop, listX + listW, listBottom);
        // Example: a listBottom of 472 gives (472 - 32) / 16 = 27 rows. At least one row is always
        // allowed.
        int maxLines = Math.max(1, (listBottom - listTop) / lineH);
        // Example: with 30 quests and 27 rows, listScroll is held between 0 and 3.
        listScroll = Math.max(0, Math.min(listScroll, Math.max(0, filtered.size() - maxLines)));
        
        for (int i = 0; i < Math.min(maxLines, filtered.size() - listScroll); i++) {
            Quest q = filtered.get(listScroll + i);
            int y = listTop + 2 + i * lineH;
            // Selection is matched by id, so a row stays highlighted after the working copy is
            // replaced by a clone.
            boolean selected = workingQuest != null && workingQuest.getId().equals(q.getId());
            boolean hover = mouseX >= listX && mouseX <= listX + listW && mouseY >= y && mouseY < y + lineH;
            // Check if quest has unsaved changes
            boolean hasUnsavedChanges = unsavedCache.contains(q.getId()) || 
                (selected && stateManager.hasUnsavedChanges());
            
            if (selected) {
                graphics.m_280509_(listX, y - 1, listX + listW, y + lineH - 1, 0xFF3A5A7A);
            } else if (hover) {
                graphics.m_280509_(listX, y - 1, listX + listW, y + lineH - 1, 0xFF2A2A2A);
            }
            
            // Build label with unsaved indicator
            String title = q.getTitle();
            net.minecraft.network.chat.Component formattedTitle = TextFormatter.parse(title);
            net.minecraft.network.chat.Component label;
            
            if (hasUnsavedChanges) {
                // Add orange indicator for unsaved changes
                label = net.minecraft.network.chat.Component.m_237113_("* ").m_130938_(
                    style -> style.m_178520_(0xFFFFAA00) // Orange color
                ).m_7220_(formattedTitle);
            } else {
                label = formattedTitle;
            }
            
            int maxWidth = listW - 4;
            // Labels wider than listW - 4 = 220 are cut to 208 px of plain text plus "...". That
            // drops the formatting, so the orange colour is applied again only for unsaved
            // entries.
            if (f_96547_.m_92852_(label) > maxWidth) {
                // Truncate with ellipsis
                String plainText = label.getString();
                String truncated = f_96547_.m_92834_(plainText, listW - 16) + "...";
                label = net.minecraft.network.chat.Component.m_237113_(truncated);
                if (hasUnsavedChanges) {
                    label = label.m_6881_().m_130938_(
                        style -> style.m_178520_(0xFFFFAA00)
                    );
                }
            }
            graphics.m_280430_(f_96547_, label, listX + 2, y, 0xFFFFFFFF);
        }
        
        graphics.m_280618_();
    }
    
    private void renderActiveTab(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        switch (activeTab) {
            case GENERAL -> generalTab.render(graphics, mouseX, mouseY, partialTick);
            case DEPENDENCIES -> dependenciesTab.render(graphics, mouseX, mouseY, partialTick);
            case REQUIREMENTS -> requirementsTab.render(graphics, mouseX, mouseY, partialTick);
            case REWARDS -> rewardsTab.render(graphics, mouseX, mouseY, partialTick);
            case TEAM -> teamTab.render(graphics, mouseX, mouseY, partialTick);
            case ADVANCED -> advancedTab.render(graphics, mouseX, mouseY, partialTick);
            case PREVIEW -> previewTab.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Let widgets get first chance
        if (super.m_6375_(mouseX, mouseY, button)) {
            return true;
        }
        
        // Forward to active tab
        boolean tabHandled = switch (activeTab) {
            case GENERAL -> generalTab.mouseClicked(mouseX, mouseY, button);
            case DEPENDENCIES -> dependenciesTab.mouseClicked(mouseX, mouseY, button);
            case REQUIREMENTS -> requirementsTab.mouseClicked(mouseX, mouseY, button);
            case REWARDS -> rewardsTab.mouseClicked(mouseX, mouseY, button);
            case TEAM -> teamTab.mouseClicked(mouseX, mouseY, button);
            case ADVANCED -> advancedTab.mouseClicked(mouseX, mouseY, button);
            case PREVIEW -> previewTab.mouseClicked(mouseX, mouseY, button);
        };
        // After a panel handles a click, focus is cleared so Space and other shortcuts reach
        // keyPressed handling.
        if (tabHandled) {
            // Clear search focus when interacting with tabs
            searchBox.m_93692_(false);
            // Keep Space-to-search behavior: clear focus so panel doesn't eat chars
            this.m_7522_(null);
            return true;
        }
        
        // Let the status bar handle the click
        if (statusBar != null && statusBar.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        
        // Check quest list
        int listX = PAD;
        int listTop = HEADER_H;
        int listW = SIDEBAR_W - PAD * 2;
        int listBottom = f_96544_ - PAD;
        int lineH = 16;
        
        if (mouseX >= listX && mouseX <= listX + listW && mouseY >= listTop && mouseY < listBottom) {
            // Rows start 2 px below listTop. Example: mouseY 70 gives relY 36, which is row 2, at
            // index listScroll + 2.
            int relY = (int) mouseY - listTop - 2;
            int index = listScroll + relY / lineH;
            if (index >= 0 && index < filtered.size()) {
                selectQuest(filtered.get(index));
                return true;
            }
        }
        
        return false;
    }
    
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Quest list scrolling
        int listX = PAD;
        int listTop = HEADER_H;
        int listW = SIDEBAR_W - PAD * 2;
        int listBottom = f_96544_ - PAD;
        
        if (mouseX >= listX && mouseX <= listX + listW && mouseY >= listTop && mouseY < listBottom) {
            // Each notch moves the list 3 rows, and a positive delta scrolls up. Only 0 is
            // enforced here; the upper bound is applied during rendering.
            listScroll = (int) Math.max(0, listScroll - Math.signum(delta) * 3);
            return true;
        }
        
        // Forward to active tab
        boolean tabHandled = switch (activeTab) {
            case GENERAL -> generalTab.mouseScrolled(mouseX, mouseY, delta);
            case DEPENDENCIES -> dependenciesTab.mouseScrolled(mouseX, mouseY, delta);
            case REQUIREMENTS -> requirementsTab.mouseScrolled(mouseX, mouseY, delta);
            case REWARDS -> rewardsTab.mouseScrolled(mouseX, mouseY, delta);
            case TEAM -> teamTab.mouseScrolled(mouseX, mouseY, delta);
            case ADVANCED -> advancedTab.mouseScrolled(mouseX, mouseY, delta);
            case PREVIEW -> previewTab.mouseScrolled(mouseX, mouseY, delta);
        };
        if (tabHandled) return true;
        
        return super.m_6050_(mouseX, mouseY, delta);
    }
    
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Clear notifications on Escape
        if (keyCode == 256) { // Escape key
            // Escape clears notifications and the status bar, then falls through to the checks
            // below rather than returning.
            org.braretec.questory.client.gui.editor.EditorNotification.clear();
            if (statusBar != null) {
                statusBar.clear();
            }
        }
        
        // Keyboard shortcuts
        if (keyCode == 257) { // ENTER
            // If search is focused, let it handle
            if (searchBox != null && searchBox.m_93696_()) {
                return searchBox.m_7933_(keyCode, scanCode, modifiers);
            }
            // Don't activate if a tab field is focused
            if (isAnyFieldFocused()) return true;
            // Otherwise, clear focus so other keys can work
            this.m_7522_(null);
            return true;
        }
        
        // Save and New fire even while a field has focus. Delete fires only when no field is
        // focused, so the key can still edit text.
        if (ClientInputHelper.isSave(keyCode, scanCode)) {
            save();
            return true;
        }
        if (ClientInputHelper.isNew(keyCode, scanCode)) {
            createNew();
            return true;
        }
        if (ClientInputHelper.isDelete(keyCode, scanCode) && !isAnyFieldFocused()) {
            onDeleteClick();
            return true;
        }
        if (ClientInputHelper.isSearch(keyCode, scanCode)) {
            searchBox.m_93692_(true);
            return true;
        }
        
        // Undo/Redo shortcuts
        if (ClientInputHelper.isUndo(keyCode, scanCode)) {
            // Undo writes the open tab back first, so pending panel edits become a state that undo
            // can step over. Redo does not do this.
            saveCurrentTabToQuest();
            if (stateManager.undo()) {
                workingQuest = stateManager.getWorkingCopy();
                loadTabFromQuest();
                org.braretec.questory.client.gui.editor.EditorNotification.success("Undo");
            }
            return true;
        }
        if (ClientInputHelper.isRedo(keyCode, scanCode)) {
            if (stateManager.redo()) {
                workingQuest = stateManager.getWorkingCopy();
                loadTabFromQuest();
                org.braretec.questory.client.gui.editor.EditorNotification.success("Redo");
            }
            return true;
        }
        
        // Space key: focus the search box
        if (keyCode == GLFW.GLFW_KEY_SPACE) { // GLFW space
            // If search box is already focused, allow space to be typed
            if (searchBox != null && searchBox.m_93696_()) {
                return searchBox.m_7933_(keyCode, scanCode, modifiers);
            }
            // Don't activate if a tab field is focused
            if (isAnyFieldFocused()) {
                // Let the focused field handle the space
                for (net.minecraft.client.gui.components.EditBox field : switch (activeTab) {
                    case GENERAL -> generalTab.getFields();
                    case DEPENDENCIES -> dependenciesTab.getFields();
                    case REQUIREMENTS -> requirementsTab.getFields();
                    case REWARDS -> rewardsTab.getFields();
                    case TEAM -> teamTab.getFields();
                    case ADVANCED -> advancedTab.getFields();
                    case PREVIEW -> new java.util.ArrayList<EditBox>();
                }) {
                    if (field.m_93696_()) {
                        return field.m_7933_(keyCode, scanCode, modifiers);
                    }
                }
            }
            // Activate search box
            m_7522_(searchBox);
            return super.m_7933_(keyCode, scanCode, modifiers);
        }
        
        // Let the active tab's text fields handle the key first (team and preview tabs excluded)
        for (net.minecraft.client.gui.components.EditBox field : switch (activeTab) {
            case GENERAL -> generalTab.getFields();
            case DEPENDENCIES -> dependenciesTab.getFields();
            case REQUIREMENTS -> requirementsTab.getFields();
            case REWARDS -> rewardsTab.getFields();
            case ADVANCED -> advancedTab.getFields();
            case TEAM, PREVIEW -> new java.util.ArrayList<EditBox>();
        }) {
            if (field.m_7933_(keyCode, scanCode, modifiers)) {
                return true;
            }
        }
        
        return super.m_7933_(keyCode, scanCode, modifiers);
    }
    
    @Override
    public boolean m_5534_(char chr, int modifiers) {
        // Forward character input to the active tab's fields (team and preview tabs excluded)
        for (net.minecraft.client.gui.components.EditBox field : switch (activeTab) {
            // Characters are offered the same way, with Team and Preview excluded.
            case GENERAL -> generalTab.getFields();
            case DEPENDENCIES -> dependenciesTab.getFields();
            case REQUIREMENTS -> requirementsTab.getFields();
            case REWARDS -> rewardsTab.getFields();
            case ADVANCED -> advancedTab.getFields();
            case TEAM, PREVIEW -> new java.util.ArrayList<EditBox>();
        }) {
            if (field.m_5534_(chr, modifiers)) {
                return true;
            }
        }
        
        return super.m_5534_(chr, modifiers);
    }
    
    private boolean isAnyFieldFocused() {
        // A focused search box counts as a focused field, which blocks the Delete shortcut and
        // Enter while typing a query.
        if (searchBox != null && searchBox.m_93696_()) return true;
        return switch (activeTab) {
            case GENERAL -> generalTab.getFields().stream().anyMatch(f -> f.m_93696_());
            case DEPENDENCIES -> dependenciesTab.getFields().stream().anyMatch(f -> f.m_93696_());
            case REQUIREMENTS -> requirementsTab.getFields().stream().anyMatch(f -> f.m_93696_());
            case REWARDS -> rewardsTab.getFields().stream().anyMatch(f -> f.m_93696_());
            case TEAM -> teamTab.getFields().stream().anyMatch(f -> f.m_93696_());
            case ADVANCED -> advancedTab.getFields().stream().anyMatch(f -> f.m_93696_());
            case PREVIEW -> false;
        };
    }
    
    // Public accessors for tab panels
    
    /**
     * Update workingQuest through stateManager and sync local reference.
     */
    public void updateQuest(java.util.function.Consumer<Quest> action) {
        // Applies the action to a clone and compares old and new JSON. When they are equal, for
        // example a panel writing back an unchanged title, setWorkingCopy is never called and
        // workingQuest keeps its object.
        if (workingQuest != null) {
            Quest temp = cloneQuest(workingQuest);
            if (temp == null) return;
            
            action.accept(temp);
            
            com.google.gson.JsonObject oldState = workingQuest.toJson();
            com.google.gson.JsonObject newState = temp.toJson();
            
            if (!oldState.equals(newState)) {
                stateManager.setWorkingCopy(temp);
                // Update local reference to point to the modified working copy
                workingQuest = stateManager.getWorkingCopy();
            }
        }
    }
    
    @Override
    public boolean m_7043_() { return false; }
}
