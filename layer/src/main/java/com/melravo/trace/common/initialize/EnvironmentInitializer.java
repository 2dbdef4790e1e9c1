package com.melravo.trace.common.initialize;

/**
 * Initializes a part of the monitoring environment. Implementations are listed for discovery and run once by the
 * {@link EnvironmentInitializerManager}.
 */
public interface EnvironmentInitializer {

    /**
     * An exception thrown here reaches the manager's caller and skips the initializers after it.
     */
    void initialize();
}
