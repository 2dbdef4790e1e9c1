package com.melravo.trace.common.entity;

/**
 * An entity that can tell about its own content.
 */
public interface SelfAware {

    /**
     * @return true if the entity carries no content
     */
    boolean isEmpty();
}
