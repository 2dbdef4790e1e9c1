/*
 * String keys for the invocation context and its auto-managed, manual-managed and propagated
 * markers, all with the same prefix.
 */
package com.melravo.trace.invocation;

public interface InvocationProperties {
    public static final String INVOCATION_CONTEXT = "MELRAVO::INVOCATION_CONTEXT";
    public static final String INVOCATION_IS_AUTO_MANAGED = "MELRAVO::INVOCATION_IS_AUTO_MANAGED";
    public static final String INVOCATION_IS_MANUAL_MANAGED = "MELRAVO::INVOCATION_IS_MANUAL_MANAGED";
    public static final String INVOCATION_IS_PROPAGATED = "MELRAVO::INVOCATION_IS_PROPAGATED";
}
