package com.melravo.trace.common.logger;

import org.slf4j.Logger;

/**
 * Single point to get the loggers of the agent.
 */
public final class LoggerFactory {

    private LoggerFactory() {
    }

    public static Logger getLogger(Class<?> clazz) {
        // Delegates to SLF4J, so the bound logging backend decides the output.
        return org.slf4j.LoggerFactory.getLogger(clazz);
    }
}
