package com.melravo.trace.core.span;

/**
 * A representation of a point-in-time log held in the span
 * @param <V> value type
 */
public interface MelravoSpanLog<V> {

    /**
     * @return log name
     */
    String name();

    /**
     * @return log value
     */
    V value();

    /**
     * @return log timestamp
     */
    long timestamp();

}
