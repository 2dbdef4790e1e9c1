package com.melravo.trace.common;

import com.melravo.trace.common.app.ApplicationInfo;
import com.melravo.trace.common.app.ApplicationInfoProvider;
import com.melravo.trace.common.app.impl.PropertyAwareApplicationInfoProvider;
import com.melravo.trace.common.report.MonitoringDataReporter;
import com.melravo.trace.common.report.impl.DelegatedMonitoringDataReporter;
import com.melravo.trace.common.report.impl.NoOpMonitoringDataReporter;
import com.melravo.trace.common.util.PropertyUtils;

/**
 * Global access point of the monitoring environment: the application information and the reporter that the
 * monitoring data goes to by default.
 */
public final class MonitoringSupport {

    private static volatile ApplicationInfoProvider applicationInfoProvider = new PropertyAwareApplicationInfoProvider();

    /**
     * Handed out once to the supports that report, so a reporter set later still reaches them.
     */
    @SuppressWarnings("unchecked")
    private static final DelegatedMonitoringDataReporter MONITORING_DATA_REPORTER =
            new DelegatedMonitoringDataReporter(new NoOpMonitoringDataReporter());

    private MonitoringSupport() {
    }

    public static boolean isDebugEnable() {
        return PropertyUtils.getBooleanProperty("melravo.debug.enable", false);
    }

    public static ApplicationInfo getApplicationInfo() {
        return applicationInfoProvider.getApplicationInfo();
    }

    public static MonitoringDataReporter getMonitoringDataReporter() {
        return MONITORING_DATA_REPORTER;
    }
}
