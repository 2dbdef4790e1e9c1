package com.melravo.trace.common.terminate;

import com.melravo.trace.common.entity.Ordered;

/**
 * Work to be done when the environment (the JVM) terminates. Terminators run by ascending {@link #order()}.
 */
public interface EnvironmentTerminator extends Ordered {

    /**
     * Runs on the shutdown thread. A throw is logged, not propagated.
     */
    void terminate();
}
