// Stand-in for Architectury's Event (Architectury is not served by any reachable registry).
package dev.architectury.event;

public interface Event<T> {
    /** The listener that calls every registered listener. */
    T invoker();
    void register(T listener);
    void unregister(T listener);
    boolean isRegistered(T listener);
    void clearListeners();
}
