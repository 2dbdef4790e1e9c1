/*
 * Defines the tag and property operations that InvocationAPI forwards to, with typed tag setters
 * plus an Object fallback.
 */
package com.melravo.trace.api.invocation.annotations;

public interface InvocationAPIService {

    
    void setTag(String name, Boolean value);

    void setTag(String name, Number value);

    void setTag(String name, String value);

    <T> T getTag(String name);

    void setTag(String name, Object value);

    <T> T setTagIfAbsent(String name, T value);

    /**
     * A property whose stored value is null counts as absent.
     */
    default boolean hasProperty(String name){
        return getProperty(name) != null;
    }

    <T> T getProperty(String name);

    void putProperty(String name, Object value);

    <T> T putPropertyIfAbsent(String name, T value);

    <T> T removeProperty(String name);
}
