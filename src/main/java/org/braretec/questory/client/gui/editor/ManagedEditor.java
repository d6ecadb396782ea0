/*
 * Contract between an editor screen and auto-saving: the editor exposes its state manager and two
 * sinks, one sending the entity to the server and one keeping it locally, plus callbacks for
 * auto-save outcomes.
 */
package org.braretec.questory.client.gui.editor;

/**
 * An editor screen whose entity (quest, chapter...) is tracked by an EditorStateManager and
 * auto-saved by the AutoSaveManager.
 */
public interface ManagedEditor<T> {
    EditorStateManager<T> getStateManager();

    /** Sends the entity to the server. */
    void saveEntity(T entity);

    /** Keeps the entity locally (unsaved-changes cache) without sending it. */
    void autoSaveEntity(T entity);

    String getEntityDisplayName(T entity);

    /** Key under which the editor registers with the AutoSaveManager; one per editor kind. */
    default String getEditorId() {
        // Two instances of one editor class share this key.
        return getClass().getSimpleName();
    }

    default void onAutoSaveSuccess() {}

    default void onAutoSaveFailure(Exception e) {}
}
