package com.melravo.trace.common.app;

/**
 * Provides the information of the current application.
 */
public interface ApplicationInfoProvider {

    /**
     * Gets the information of the current application, as each implementation builds it.
     */
    ApplicationInfo getApplicationInfo();
}
