/*
 * Each log is an immutable value of name, value and timestamp. Equals and hashCode use the same
 * three fields, so equal logs always hash alike and can be used as map keys or set members.
 */
package com.melravo.trace.core.span.impl;

import com.melravo.trace.core.span.MelravoSpanLog;

import java.util.Objects;

/**
 * The {@link MelravoSpanLog} standard implementation. Two logs with the same name, value and timestamp are equal.
 *
 * @param <V> value type
 */
public class StandardMelravoSpanLog<V> implements MelravoSpanLog<V> {

    private final String name;
    private final V value;
    private final long timestamp;

    public StandardMelravoSpanLog(String name, V value, long timestamp) {
        this.name = name;
        this.value = value;
        this.timestamp = timestamp;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public V value() {
        return value;
    }

    @Override
    public long timestamp() {
        return timestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StandardMelravoSpanLog)) {
            return false;
        }
        StandardMelravoSpanLog<?> that = (StandardMelravoSpanLog<?>) o;
        // Objects.equals treats two null names, or two null values, as equal, so logs with null
        // fields still compare by content.
        return timestamp == that.timestamp && Objects.equals(name, that.name) && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value, timestamp);
    }
}
