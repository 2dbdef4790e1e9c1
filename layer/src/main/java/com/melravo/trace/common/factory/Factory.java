package com.melravo.trace.common.factory;

/**
 * Creates new instances of a type.
 *
 * @param <T> the type of the created instances
 */
@FunctionalInterface
public interface Factory<T> {

    /**
     * Creates a new instance.
     *
     * @return the created instance
     */
    T create();
}
