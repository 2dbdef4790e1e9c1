package com.melravo.trace.common.instance;

/**
 * Scope of the instances created from class names in properties.
 */
public enum InstanceScope {

    /**
     * One instance per class, shared by every caller.
     */
    GLOBAL
}
