package com.melravo.trace.common.property;

/**
 * Gives access to properties by their names.
 */
public interface PropertyAccessor {

    /**
     * Gets the value of the property with the given name.
     *
     * @param propName the name of the property
     * @return the value of the property, or null if it is not set
     */
    String getProperty(String propName);
}
