// Stand-in for Architectury's EventFactory (Architectury is not served by any reachable registry).
package dev.architectury.event;

import java.lang.reflect.*;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventFactory {
    private EventFactory() { }
    /** An event whose invoker calls every listener in order (for void listeners). */
    @SafeVarargs
    public static <T> Event<T> createLoop(T... typeGetter) { return create(typeGetter.getClass().getComponentType(), false); }
    /** An event whose invoker calls listeners until one returns a result that interrupts (EventResult listeners). */
    @SafeVarargs
    public static <T> Event<T> createEventResult(T... typeGetter) { return create(typeGetter.getClass().getComponentType(), true); }

    @SuppressWarnings("unchecked")
    private static <T> Event<T> create(Class<?> type, boolean result) {
        List<T> listeners = new CopyOnWriteArrayList<>();
        T invoker = (T) Proxy.newProxyInstance(EventFactory.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) { case "equals" -> proxy == args[0]; case "hashCode" -> System.identityHashCode(proxy); default -> "EventInvoker[" + type.getName() + "]"; };
            }
            for (T l : listeners) {
                Object r;
                try { r = method.invoke(l, args); } catch (InvocationTargetException e) { throw e.getCause(); }
                if (result && r instanceof EventResult er && er.interruptsFurtherEvaluation()) return er;
            }
            return result ? EventResult.pass() : null;
        });
        return new Event<>() {
            public T invoker() { return invoker; }
            public void register(T listener) { listeners.add(listener); }
            public void unregister(T listener) { listeners.remove(listener); }
            public boolean isRegistered(T listener) { return listeners.contains(listener); }
            public void clearListeners() { listeners.clear(); }
        };
    }
}
