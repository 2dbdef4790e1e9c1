package com.melravo.trace.common.property;

import java.util.Map;

/**
 * A {@link PropertyAccessor} whose properties can be set.
 */
public interface MutablePropertyAccessor extends PropertyAccessor {

    /**
     * @return every property that this accessor gives
     */
    Map<String, String> getProperties();

    default boolean hasProperty(String propName) {
        // True for any non-null value, blank ones included.
        return getProperty(propName) != null;
    }

    default boolean getBooleanProperty(String propName, boolean defaultValue) {
        String propValue = getProperty(propName);
        // Trimmed, then parsed ignoring case: " TRUE " gives true, while any other set value, even
        // "yes", gives false rather than the default.
        return propValue != null ? Boolean.parseBoolean(propValue.trim()) : defaultValue;
    }

    void putProperty(String propName, String propValue);

    void putPropertyIfAbsent(String propName, String propValue);
}
