/*
 * Maps entity ids to entries in a LinkedHashMap whose insertion order doubles as age order. put
 * removes an id before re-adding it so that it moves to the end, and eviction walks from the
 * front. Each entry records the entity, a display name, the time it was cached and its own copy of
 * the changed-field map.
 */
package org.braretec.questory.client.gui.editor;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Working copies with unsaved changes, per entity id, kept while an editor is open so that
 * switching entities does not lose edits. Holds at most maxEntries; when full, the entry
 * cached longest ago is dropped. Re-caching an id replaces its entry and makes it the newest.
 */
public class UnsavedChangesCache<T> {
    private final int maxEntries;
    private final LinkedHashMap<String, CacheEntry<T>> entries = new LinkedHashMap<>();

    public UnsavedChangesCache(int maxEntries) {
        // Capacity is at least one; zero or a negative value becomes 1.
        this.maxEntries = Math.max(1, maxEntries);
    }

    public void put(String entityId, T entity, String displayName) {
        CacheEntry<T> old = entries.get(entityId);
        // Keeps the changed fields of an earlier entry for the same id, or starts with an empty
        // map.
        put(entityId, entity, old != null ? old.getChangedFields() : new LinkedHashMap<>(), displayName);
    }

    public void put(String entityId, T entity, Map<String, Object> changedFields, String displayName) {
        if (entityId == null || entity == null) return;
        // Removing first is what makes a re-cached id the newest; a plain put on an existing key
        // would keep its old position.
        entries.remove(entityId);
        // A missing display name falls back to the id. The changed-field map is copied, so later
        // changes to the caller's map do not reach the entry.
        entries.put(entityId, new CacheEntry<>(entity, displayName == null ? entityId : displayName,
                System.currentTimeMillis(), changedFields == null ? new LinkedHashMap<>() : new LinkedHashMap<>(changedFields)));
        Iterator<String> it = entries.keySet().iterator();
        // Example: with maxEntries 2 and ids a and b cached, putting c makes the size 3, so the
        // iterator removes a, the oldest.
        while (entries.size() > maxEntries && it.hasNext()) {
            it.next();
            it.remove();
        }
    }

    public Optional<CacheEntry<T>> get(String entityId) {
        return Optional.ofNullable(entityId == null ? null : entries.get(entityId));
    }

    public boolean contains(String entityId) {
        return entityId != null && entries.containsKey(entityId);
    }

    public void remove(String entityId) {
        if (entityId != null) entries.remove(entityId);
    }

    public void clear() {
        entries.clear();
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public int size() {
        return entries.size();
    }

    /** A snapshot, oldest first; callers may remove entries while walking it. */
    public List<Map.Entry<String, CacheEntry<T>>> getAllEntries() {
        List<Map.Entry<String, CacheEntry<T>>> list = new ArrayList<>();
        for (Map.Entry<String, CacheEntry<T>> e : entries.entrySet()) {
            // Entries are copied into a new list, so removing from the cache while walking it does
            // not disturb the iteration.
            list.add(new AbstractMap.SimpleImmutableEntry<>(e.getKey(), e.getValue()));
        }
        return list;
    }

    public static class CacheEntry<T> {
        private final T entity;
        private final String displayName;
        private final long timestamp;
        private final Map<String, Object> changedFields;

        public CacheEntry(T entity, String displayName, long timestamp, Map<String, Object> changedFields) {
            this.entity = entity;
            this.displayName = displayName;
            this.timestamp = timestamp;
            this.changedFields = changedFields;
        }

        public T getEntity() { return entity; }
        public String getDisplayName() { return displayName; }
        public long getTimestamp() { return timestamp; }
        public Map<String, Object> getChangedFields() { return changedFields; }
    }
}
