/*
 * Keeps three versions of one entity: the saved version (original), the live working copy, and a
 * snapshot of the working copy taken at the last load, change, undo or redo. load must run first.
 * setWorkingCopy then pushes the old snapshot onto the undo stack, and undo and redo move
 * snapshots between the two stacks. The dirty flag is set by changes and recomputed on undo or
 * redo through getChangedFields, so undoing back to the saved state makes the entity clean again.
 */
package org.braretec.questory.client.gui.editor;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Edit state of one entity: the last saved version, the working copy, the dirty flag and
 * undo/redo. Snapshots are made with the editor's cloner, so in-place edits of the working copy
 * can still be undone.
 */
public class EditorStateManager<T> {
    /**
     * Depth of the undo stack; setWorkingCopy drops the oldest entries beyond it.
     */
    private static final int MAX_UNDO = 50;

    private final Function<T, T> cloner;
    private final Function<T, String> idGetter;
    private T original;
    private T working;
    private T snapshot; // copy of the working state as of the last load/change
    private boolean loaded;
    private boolean dirty;
    private long lastModified;
    private final Deque<T> undoStack = new ArrayDeque<>();
    private final Deque<T> redoStack = new ArrayDeque<>();

    public EditorStateManager(Function<T, T> cloner, Function<T, String> idGetter) {
        this.cloner = cloner;
        this.idGetter = idGetter;
    }

    /**
     * Starts a fresh history: both stacks are emptied and the entity counts as saved. Loading null
     * leaves the manager unloaded.
     */
    public void load(T entity) {
        working = entity;
        original = copy(entity);
        snapshot = copy(entity);
        undoStack.clear();
        redoStack.clear();
        loaded = entity != null;
        dirty = false;
        lastModified = System.currentTimeMillis();
    }

    public void clear() {
        working = null;
        original = null;
        snapshot = null;
        undoStack.clear();
        redoStack.clear();
        loaded = false;
        dirty = false;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public T getWorkingCopy() {
        return working;
    }

    /** Replaces the working copy; the previous state goes on the undo stack. */
    public void setWorkingCopy(T entity) {
        // A change before any load adopts the entity as the saved version but still flags it
        // dirty.
        if (!loaded) {
            load(entity);
            dirty = true;
            return;
        }
        if (snapshot != null) {
            // push adds at the head, so removeLast trims the oldest states.
            undoStack.push(snapshot);
            while (undoStack.size() > MAX_UNDO) undoStack.removeLast();
        }
        redoStack.clear();
        working = entity;
        // A separate copy, so later in-place edits of entity do not alter the state that the next
        // change pushes for undo.
        snapshot = copy(entity);
        markDirty();
    }

    public boolean undo() {
        if (!loaded || undoStack.isEmpty()) return false;
        // The current state is kept for redo; copy(working) covers the case where there is no
        // snapshot.
        redoStack.push(snapshot != null ? snapshot : copy(working));
        restore(undoStack.pop());
        return true;
    }

    public boolean redo() {
        if (!loaded || redoStack.isEmpty()) return false;
        undoStack.push(snapshot != null ? snapshot : copy(working));
        restore(redoStack.pop());
        return true;
    }

    private void restore(T state) {
        // The popped state itself becomes the working copy and a new copy becomes the snapshot, so
        // editing it in place cannot change what undo or redo would restore.
        working = state;
        snapshot = copy(state);
        dirty = !getChangedFields().isEmpty();
        lastModified = System.currentTimeMillis();
    }

    public void markDirty() {
        dirty = true;
        lastModified = System.currentTimeMillis();
    }

    /** After a save: the working copy becomes the saved version. */
    public void markClean() {
        // Undo history is kept, so undoing after a save makes the entity dirty again because it
        // now differs from the new saved version.
        original = copy(working);
        dirty = false;
    }

    public boolean hasUnsavedChanges() {
        return loaded && dirty;
    }

    public String getEntityId() {
        return working == null ? null : idGetter.apply(working);
    }

    public long getLastModifiedTime() {
        return lastModified;
    }

    /**
     * Top-level fields that differ between the saved version and the working copy (field name to
     * new value), compared on the entities' toJson() output when they have one.
     */
    public Map<String, Object> getChangedFields() {
        Map<String, Object> changed = new LinkedHashMap<>();
        if (!loaded) return changed;
        JsonObject before = json(original);
        JsonObject after = json(working);
        // Unless both sides have a toJson returning a JsonObject, only the dirty flag can tell,
        // and then the whole working copy is reported under the key entity.
        if (before == null || after == null) {
            if (dirty) changed.put("entity", working);
            return changed;
        }
        // Example: saved {title:A, tag:x} and working {title:B} give title mapped to B and tag
        // mapped to null for the removed key.
        for (Map.Entry<String, JsonElement> e : after.entrySet()) {
            if (!Objects.equals(e.getValue(), before.get(e.getKey()))) changed.put(e.getKey(), e.getValue());
        }
        for (String key : before.keySet()) {
            if (!after.has(key)) changed.put(key, null);
        }
        return changed;
    }

    private T copy(T entity) {
        if (entity == null) return null;
        try {
            return cloner.apply(entity);
        } catch (RuntimeException e) {
            // A failing cloner yields the same instance, which is then shared with the working
            // copy.
            return entity;
        }
    }

    private static JsonObject json(Object entity) {
        if (entity == null) return null;
        try {
            // Looked up reflectively on the runtime class, so any entity with a public no-argument
            // toJson can be compared.
            Object o = entity.getClass().getMethod("toJson").invoke(entity);
            return o instanceof JsonObject jo ? jo : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
