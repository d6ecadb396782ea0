/*
 * Invokes a public method on a mod object by name at runtime. When no method matches, it throws
 * NoSuchMethodException.
 */
package org.braretec.questory.integration;

import java.lang.reflect.Method;

/**
 * Calls a public method by name on an object of a mod that may be absent at compile time.
 */
final class Reflect {
    private Reflect() {
    }

    /**
     * Picks the first public method with this name whose parameters accept the arguments.
     */
    static Object call(Object target, String name, Object... args) throws ReflectiveOperationException {
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            Class<?>[] types = m.getParameterTypes();
            boolean fits = true;
            for (int i = 0; i < args.length && fits; i++) {
                // A null argument fits any parameter. A non-null argument fits only a
                // non-primitive parameter type it is an instance of, so boxed values never match
                // primitive parameters.
                fits = args[i] == null || !types[i].isPrimitive() && types[i].isInstance(args[i]);
            }
            if (!fits) continue;
            // Needed when the public method is declared on a non-public implementation class,
            // where invoke would otherwise fail with IllegalAccessException.
            m.trySetAccessible();
            return m.invoke(target, args);
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name);
    }
}
