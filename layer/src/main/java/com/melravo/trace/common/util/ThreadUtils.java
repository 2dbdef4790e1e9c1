package com.melravo.trace.common.util;

/**
 * Utilities for threads.
 */
public final class ThreadUtils {

    private ThreadUtils() {
    }

    /**
     * Creates a daemon thread, not started yet, so it never keeps the user's JVM alive.
     *
     * @param runnable the work of the thread
     * @param name     the name of the thread
     * @return the thread
     */
    public static Thread newThread(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        // Must be called before start(), because setDaemon throws IllegalThreadStateException on a
        // live thread.
        thread.setDaemon(true);
        return thread;
    }
}
