package com.melravo.trace.common.entity;

/**
 * Represents an entity that can be ordered among its peers. The lower order comes first.
 */
public interface Ordered {

    /**
     * Gets the order of this entity.
     *
     * @return the order of this entity, 0 by default
     */
    default int order() {
        // Instances with equal order keep their discovery order, since the sort is stable.
        return 0;
    }
}
