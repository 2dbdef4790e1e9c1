package com.melravo.trace.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates the executors of the agent. Their threads are named after the executor and are daemons, so they never keep
 * the user's JVM alive.
 */
public final class ExecutorUtils {

    private ExecutorUtils() {
    }

    public static ScheduledExecutorService newScheduledExecutorService(String name) {
        // One thread only: a long-running task delays every later scheduled task.
        return Executors.newSingleThreadScheduledExecutor(newThreadFactory(name));
    }

    public static ExecutorService newCachedExecutorService(String name) {
        // The thread count is unbounded, and idle threads end after 60 seconds.
        return Executors.newCachedThreadPool(newThreadFactory(name));
    }

    public static ExecutorService newFixedExecutorService(int threadCount, String name) {
        return Executors.newFixedThreadPool(threadCount, newThreadFactory(name));
    }

    /**
     * Creates an executor of the given parallelism that holds at most the given number of waiting tasks; a task
     * submitted beyond that is rejected.
     */
    public static ExecutorService newMaxSizedExecutorService(int parallelism, int maxQueueSize, String name) {
        // Example: with parallelism 2 and maxQueueSize 3, two tasks run and three wait, and the
        // sixth concurrent submission throws RejectedExecutionException. Both values must be
        // positive, or IllegalArgumentException is thrown.
        return new ThreadPoolExecutor(parallelism, parallelism, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(maxQueueSize), newThreadFactory(name));
    }

    private static ThreadFactory newThreadFactory(String name) {
        // The counter belongs to each factory, so every executor numbers its threads from 1, as in
        // "name-1" and "name-2".
        AtomicInteger threadCount = new AtomicInteger();
        return runnable -> ThreadUtils.newThread(runnable, name + "-" + threadCount.incrementAndGet());
    }
}
