package com.melravo.trace.common;

import com.melravo.trace.common.util.PropertyUtils;

/**
 * Global access point of the monitoring environment.
 */
public final class MonitoringSupport {

    private MonitoringSupport() {
    }

    public static boolean isDebugEnable() {
        return PropertyUtils.getBooleanProperty("melravo.debug.enable", false);
    }
}
