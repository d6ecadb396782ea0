/*
 * Contract for events a listener can veto once they are posted.
 */
package org.braretec.questory.api.events;

/**
 * An event a listener may cancel; the poster checks isCanceled() after posting.
 */
public interface Cancelable {
    void cancel();

    boolean isCanceled();
}
