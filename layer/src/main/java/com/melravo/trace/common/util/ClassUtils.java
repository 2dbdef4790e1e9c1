package com.melravo.trace.common.util;

/**
 * Utilities for classes.
 */
public final class ClassUtils {

    private ClassUtils() {
    }

    /**
     * Loads the class of the given name, from the thread's context class loader first, then from the loader of the
     * agent.
     *
     * @param className the fully qualified name of the class
     * @return the loaded class
     * @throws ClassNotFoundException if no loader has the class
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<? extends T> getClassWithException(String className) throws ClassNotFoundException {
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        if (contextClassLoader != null) {
            try {
                // A failing static initializer throws ExceptionInInitializerError, which is not
                // caught and so skips the fallback.
                return (Class<? extends T>) Class.forName(className, true, contextClassLoader);
            } catch (ClassNotFoundException ignore) {
            }
        }
        // The one-argument form uses the loader that loaded ClassUtils. This is reached when there
        // is no context loader or it lacks the class.
        return (Class<? extends T>) Class.forName(className);
    }

    /**
     * Loads the class of the given name as {@link #getClassWithException(String)} does.
     *
     * @param className the fully qualified name of the class
     * @return the loaded class, or null if no loader has it
     */
    public static <T> Class<? extends T> getClass(String className) {
        try {
            return getClassWithException(className);
        } catch (ClassNotFoundException e) {
            // Callers must handle null. Only ClassNotFoundException is turned into null.
            return null;
        }
    }
}
