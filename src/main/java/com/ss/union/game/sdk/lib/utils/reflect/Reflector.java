/*
 * Chains reflective calls: onClass loads a class with no instance, each call invokes a matching
 * method on the current target and wraps its result as the next target, and get hands back the
 * last result.
 */
package com.ss.union.game.sdk.lib.utils.reflect;

import java.lang.reflect.Method;

/**
 * Calls methods by name: onClass(name).call("getInstance").call("getX").get().
 */
public class Reflector {

    private final Class<?> type;
    private final Object target;

    private Reflector(Class<?> type, Object target) {
        this.type = type;
        this.target = target;
    }

    /**
     * A missing class becomes an unchecked RuntimeException.
     */
    public static Reflector onClass(String className) {
        try {
            return new Reflector(Class.forName(className), null);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Calls the method of that name and argument count (static when on a class) and wraps the
     * result.
     */
    public Reflector call(String name, Object... args) {
        // Walks up the superclass chain, so inherited and private declared methods are found;
        // interfaces are not visited.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                // The first match wins, so overloads with the same argument count are not told
                // apart by argument types.
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    try {
                        method.setAccessible(true);
                        Object result = method.invoke(target, args);
                        // A null result is wrapped with Object as its type, so get still returns
                        // null.
                        return new Reflector(result != null ? result.getClass() : Object.class, result);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new RuntimeException("No method " + name + " in " + type.getName());
    }

    @SuppressWarnings("unchecked")
    public <T> T get() {
        return (T) target;
    }
}
