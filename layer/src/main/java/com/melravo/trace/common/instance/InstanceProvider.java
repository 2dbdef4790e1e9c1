package com.melravo.trace.common.instance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provides instances of classes with a public no-argument constructor, in a given {@link InstanceScope}.
 */
public final class InstanceProvider {

    /**
     * One instance per class for the life of the class; entries are never removed.
     */
    private static final Map<Class<?>, Object> GLOBAL_INSTANCES = new ConcurrentHashMap<>();

    private InstanceProvider() {
    }

    /**
     * Gets the instance of the given class in the given scope.
     *
     * @param clazz the class of the instance
     * @param scope the scope of the instance
     * @return the instance
     */
    @SuppressWarnings("unchecked")
    public static <T> T getInstance(Class<T> clazz, InstanceScope scope) {
        // The scope is not read, as GLOBAL is the only one. computeIfAbsent creates at most one
        // instance per class; a failed creation stores nothing, so the next call tries again.
        return (T) GLOBAL_INSTANCES.computeIfAbsent(clazz, InstanceProvider::newInstance);
    }

    private static Object newInstance(Class<?> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (Throwable t) {
            throw new IllegalStateException("Unable to create instance of " + clazz.getName(), t);
        }
    }
}
