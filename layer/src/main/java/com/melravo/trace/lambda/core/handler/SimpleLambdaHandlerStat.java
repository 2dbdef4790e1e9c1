/*
 * Keeps handler statistics in fields that many threads may update at once. The counters are
 * atomic, the latest times are volatile, and the properties sit in a concurrent map that callers
 * read live.
 */
package com.melravo.trace.lambda.core.handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Thread-safe {@link ModifiableLambdaHandlerStat}.
 */
public class SimpleLambdaHandlerStat implements ModifiableLambdaHandlerStat {

    private final AtomicLong invocationCount = new AtomicLong();
    /**
     * Each update overwrites the value, so the last writer wins even if it passes an earlier time.
     */
    private volatile long latestInvocationTime;
    private final AtomicLong requestCount = new AtomicLong();
    private volatile long latestRequestTime;
    /**
     * ConcurrentHashMap rejects null names and values, so setProperty throws on them.
     */
    private final Map<String, Object> properties = new ConcurrentHashMap<>();

    @Override
    public long getInvocationCount() {
        return invocationCount.get();
    }

    @Override
    public void increaseInvocationCount() {
        invocationCount.incrementAndGet();
    }

    @Override
    public void increaseInvocationCount(long count) {
        invocationCount.addAndGet(count);
    }

    @Override
    public long getLatestInvocationTime() {
        return latestInvocationTime;
    }

    @Override
    public void updateLatestInvocationTime(long time) {
        latestInvocationTime = time;
    }

    @Override
    public long getRequestCount() {
        return requestCount.get();
    }

    @Override
    public void increaseRequestCount() {
        requestCount.incrementAndGet();
    }

    @Override
    public long getLatestRequestTime() {
        return latestRequestTime;
    }

    @Override
    public void updateLatestRequestTime(long time) {
        latestRequestTime = time;
    }

    @Override
    public Map<String, Object> getProperties() {
        // Returns the map itself, not a copy, so changes made through it or through setProperty
        // show in every view.
        return properties;
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }
}
